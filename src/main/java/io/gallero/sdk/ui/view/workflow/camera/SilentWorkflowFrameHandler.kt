/*
 * Wraps the workflow frame handler so that an invalid license is reported to the result handlers
 * as a DetectedFrameData carrying ERROR_LICENSE_INVALID rather than thrown. The license is checked
 * before the base detection runs. Any RuntimeException raised by the base handleFrame is reported
 * the same way. Both error paths build a BasicWorkflowStepResult from workflowStep, so that
 * property must be set before frames arrive.
 */
package io.gallero.sdk.ui.view.workflow.camera

import android.content.Context
import io.gallero.sdk.ui.entity.workflow.BasicWorkflowStepResult
import net.doo.snap.camera.PreviewBuffer
import net.doo.snap.camera.GalleroCameraView

class SilentWorkflowFrameHandler(context: Context) : WorkflowFrameHandler(context) {
    // Reports an invalid license to the result handlers instead of throwing.
    @Synchronized
    override fun handleFrame(previewFrame: PreviewBuffer.FrameHandler.Frame): Boolean {
        // A disabled handler skips the license check and notifies no handler.
        if (!isEnabled) {
            return false
        }

        if (!galleroSDK.isLicenseValid()) {
            val result = DetectedFrameData(
                errorCode = DetectedFrameData.ERROR_LICENSE_INVALID,
                workflowStepResult = BasicWorkflowStepResult(workflowStep)
            )
            return notifyHandlers(result)
        }

        return try {
            super.handleFrame(previewFrame)
        } catch (e: RuntimeException) {
            val result = DetectedFrameData(
                errorCode = DetectedFrameData.ERROR_LICENSE_INVALID,
                workflowStepResult = BasicWorkflowStepResult(workflowStep)
            )
            return notifyHandlers(result)
        }
    }

    companion object {
        /**
         * Builds the silent handler and registers it with the camera view's preview buffer, so
         * preview frames start reaching handleFrame.
         */
        fun attach(cameraView: GalleroCameraView): WorkflowFrameHandler {
            val silentFrameHandler = SilentWorkflowFrameHandler(cameraView.context)
            cameraView.previewBuffer.addFrameHandler(silentFrameHandler)
            return silentFrameHandler
        }
    }
}
