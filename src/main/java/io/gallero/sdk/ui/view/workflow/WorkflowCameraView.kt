/*
 * Extends the page-detection camera. Each step from the state retargets the frame handler, the
 * titles and the finder, and results from the handler go to the listener. Errors show as a dialog
 * or a toast, and both paths tell the listener when the error is over; while an error is open,
 * auto-snapping is off. The finder is recomputed on each step and each size change, and its
 * rectangle is passed to the camera in frame pixels.
 */
package io.gallero.sdk.ui.view.workflow

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import io.gallero.sdk.R
import io.gallero.sdk.ui.camera.PageDetectionCameraView
import io.gallero.sdk.ui.entity.workflow.ContourDetectorWorkflowStepResult
import io.gallero.sdk.ui.entity.workflow.WorkflowScannersFactory
import io.gallero.sdk.ui.entity.workflow.WorkflowStep
import io.gallero.sdk.ui.entity.workflow.WorkflowStepError
import io.gallero.sdk.ui.view.workflow.camera.WorkflowFrameHandler
import net.doo.snap.lib.detector.DetectionResult

/**
 * The workflow camera's view: the camera with the current step's finder, title and message, the
 * detected polygon and a hint, a shutter, flash and cancel, and the camera-permission view.
 * Frames go to the current step's scanner.
 */
class WorkflowCameraView(context: Context, attrs: AttributeSet? = null) : PageDetectionCameraView(context, attrs),
        IWorkflowCameraView {

    private var listener = IWorkflowCameraView.Listener.NULL
    /**
     * Null until the state's first step, and applyFinder does nothing until then.
     */
    private var currentStep: WorkflowStep? = null
    private lateinit var finderOverlay: WorkflowFinderOverlayView
    private lateinit var finderTitle: TextView
    private lateinit var finderMessage: TextView

    override fun onFinishInflate() {
        super.onFinishInflate()
        finderOverlay = findViewById(R.id.finder_overlay)
        finderTitle = findViewById(R.id.finder_title)
        finderMessage = findViewById(R.id.finder_message)
        // Enabled once the first step is known.
        frameHandler.isEnabled = false

        camera.addCameraOpenCallback { listener.onCameraOpened() }
        // Shutter pictures go to the listener with their orientation.
        camera.addPictureCallback { image, imageOrientation -> listener.pageSnapped(image, imageOrientation) }
        flashButton.setOnClickListener { listener.onFlashClicked() }
        findViewById<View>(R.id.cancelBtn).setOnClickListener { listener.onCancelClicked() }
        findViewById<View>(R.id.enableCameraBtn).setOnClickListener { listener.onActivateCameraPermission() }
    }

    fun setWorkflowScannersFactory(workflowScannersFactory: WorkflowScannersFactory) =
            frameHandler.setWorkflowScannersFactory(workflowScannersFactory)

    override fun setListener(listener: IWorkflowCameraView.Listener?) {
        // A null listener is replaced by the NULL listener, so events need no checks.
        this.listener = listener ?: IWorkflowCameraView.Listener.NULL
    }

    /**
     * The three extra subscriptions go to render along with the state's flags. Auto-snapping is
     * paused while an error is open.
     */
    override fun updateState(state: IWorkflowCameraView.State) = render(state.cameraPermissionGranted, state.flash, state.pictureProcessing,
            state.currentStep.subscribe { step ->
                currentStep = step
                // For each new step, the handler is pointed at the step and enabled, the old
                // polygon is cleared and the finder is reshaped for the step.
                frameHandler.workflowStep = step
                frameHandler.isEnabled = true
                finderTitle.text = step.title
                finderMessage.text = step.message
                polygonView.setPolygon(emptyList(), false)
                applyFinder()
            },
            state.workflowStepError.subscribe { showError(it) },
            state.errorProcessing.subscribe { autoSnappingController.setEnabled(!it) })

    private fun showError(error: WorkflowStepError) {
        when (error.showMode) {
            // The dialog ends the error on dismiss, whichever way it closes.
            WorkflowStepError.ShowMode.DIALOG -> AlertDialog.Builder(context)
                    .setMessage(error.localizedDescription)
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener { listener.onErrorDialogClosed() }
                    .show()
            WorkflowStepError.ShowMode.TOAST -> {
                // A toast needs no answer, so the error ends at once and frames are taken again.
                Toast.makeText(context, error.localizedDescription, Toast.LENGTH_LONG).show()
                listener.onErrorDialogClosed()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The finder depends on the view's size, so it is recomputed.
        applyFinder()
    }

    /**
     * Shows the current step's finder, shaped by its first required aspect ratio (none without
     * one), and hands it, in frame pixels, to the camera's frames.
     */
    private fun applyFinder() {
        val step = currentStep ?: return
        finderOverlay.setFinderAspectRatio(step.requiredAspectRatios.firstOrNull(), width, height)
        val finder = finderOverlay.finder
        if (finder == null) {
            // With no finder, the camera's finder is cleared.
            camera.setFinder(null, 0, 0)
        } else {
            // The finder's edges are shares of the view, and multiplying them by the frame size
            // gives frame pixels. Example: edges at 0.1 and 0.9 on a 1920-wide frame give 192 and
            // 1728, a width of 1536, so the thresholds are 230 and 76.
            val frameWidth = camera.frameWidth
            val frameHeight = camera.frameHeight
            val rect = Rect((finder.left * frameWidth).toInt(), (finder.top * frameHeight).toInt(),
                    (finder.right * frameWidth).toInt(), (finder.bottom * frameHeight).toInt())
            camera.setFinder(rect, (rect.width() * INNER_THRESHOLD).toInt(), (rect.width() * OUTER_THRESHOLD).toInt())
        }
    }

    // Only a page search has guidance; the other steps' frames show none.
    override fun hintFor(detectedFrameData: WorkflowFrameHandler.DetectedFrameData): String? =
            if (detectedFrameData.workflowStepResult is ContourDetectorWorkflowStepResult) super.hintFor(detectedFrameData) else null

    override fun onLicenseInvalid() = listener.onLicenseInvalid()

    /**
     * Frame results and licence failures are passed to the listener unchanged.
     */
    override fun onDetectionResult(detectedFrameData: WorkflowFrameHandler.DetectedFrameData) =
            listener.onNewDetectionResult(detectedFrameData)

    /**
     * Replaces the hint shown for a page found off centre.
     */
    fun setHintOffCenter(text: String) = hints.set(DetectionResult.OK_OFF_CENTER, text)

    private companion object {
        /** How far inside the finder a page may end, and how far outside, as shares of its width. */
        const val INNER_THRESHOLD = 0.15f
        const val OUTER_THRESHOLD = 0.05f
    }
}
