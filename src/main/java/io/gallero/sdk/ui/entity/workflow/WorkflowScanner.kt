package io.gallero.sdk.ui.entity.workflow

import android.content.Context
import android.graphics.RectF
import net.doo.snap.camera.PreviewBuffer

/**
 * Scans the camera frames and the captured image of one workflow step. A custom scanner, added
 * through [WorkflowScannersFactory.addScanners], needs a public (Context, WorkflowStep) constructor.
 */
abstract class WorkflowScanner(protected val context: Context, protected val workflowStep: WorkflowStep) {

    /** The result for a preview frame, or null when the frame gives none. */
    abstract fun scanOnCameraFrame(frame: PreviewBuffer.FrameHandler.Frame): WorkflowStepResult?

    /**
     * The result for a captured JPEG image.
     * @param finderRect the finder in fractions of the image turned by [imageOrientation], if any.
     */
    abstract fun scanOnCapturedImage(capturedImage: ByteArray, imageOrientation: Int, finderRect: RectF?): WorkflowStepResult
}
