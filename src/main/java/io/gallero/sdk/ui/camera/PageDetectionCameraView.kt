/*
 * Base view of page-detection camera screens. After inflation it wires a licence-checking frame
 * handler to the camera, registers itself for that handler's results and attaches the
 * auto-snapping controller to the same handler. Each result is then shown on the main thread as a
 * polygon and a hint; a licence error instead stops the handler. render binds permission, flash
 * and processing state together with disposables the subclass adds. The setters pass configuration
 * straight to the camera, the controller or the hint texts.
 */
package io.gallero.sdk.ui.camera

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.gallero.sdk.R
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.workflow.camera.SilentWorkflowFrameHandler
import io.gallero.sdk.ui.view.workflow.camera.WorkflowAutoSnappingController
import io.gallero.sdk.ui.view.workflow.camera.WorkflowFrameHandler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import net.doo.snap.camera.CameraPreviewMode
import net.doo.snap.camera.GalleroCameraView
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.ui.PolygonView

/**
 * A camera view whose preview frames go through a licence-checking frame handler: the detected
 * polygon and a hint show for each frame's result, auto snapping takes the picture once the page
 * holds still, and a licence error stops the frames. Its layout holds the camera, the polygon view,
 * the hint, the progress, the shutter, the flash button and the camera-permission view.
 */
abstract class PageDetectionCameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
        WorkflowFrameHandler.ResultHandler {

    /**
     * All render bindings, the subclass's own included, are cleared together.
     */
    private val subscriptions = CompositeDisposable()
    protected val hints = DetectionHints(context)

    /**
     * These are set in onFinishInflate; using them earlier, for example from a constructor,
     * throws.
     */
    protected lateinit var camera: GalleroCameraView
    protected lateinit var frameHandler: WorkflowFrameHandler
    protected lateinit var autoSnappingController: WorkflowAutoSnappingController
    protected lateinit var polygonView: PolygonView
    protected lateinit var shutterButton: ShutterButton
    protected lateinit var flashButton: CheckableFrameLayout
    private lateinit var hint: TextView
    private lateinit var progressView: ProgressBar
    private lateinit var permissionView: View

    override fun onFinishInflate() {
        super.onFinishInflate()
        camera = findViewById(R.id.camera)
        polygonView = findViewById(R.id.polygonView)
        hint = findViewById(R.id.hint)
        progressView = findViewById(R.id.progressView)
        shutterButton = findViewById(R.id.shutterBtn)
        flashButton = findViewById(R.id.flashBtn)
        permissionView = findViewById(R.id.cameraPermissionView)

        // The handler must exist before this view registers for its results and before the
        // controller is attached to it.
        frameHandler = SilentWorkflowFrameHandler.attach(camera)
        frameHandler.addResultHandler(this)
        autoSnappingController = WorkflowAutoSnappingController.attach(camera, frameHandler)
        // Manual shots go straight to the camera, whatever the auto-snapping state.
        shutterButton.setOnClickListener { camera.takePicture() }
    }

    /** Shows the permission view, the flash and the progress by the state, with the view's own parts. */
    protected fun render(cameraPermissionGranted: BehaviorProcessor<Boolean>, flash: BehaviorProcessor<Boolean>,
                         pictureProcessing: BehaviorProcessor<Boolean>, vararg own: Disposable) {
        // Clearing first lets render run again on each new state without doubling bindings, and
        // the subclass's own disposables are dropped in the same clear.
        subscriptions.clear()
        subscriptions.addAll(
                cameraPermissionGranted.subscribe { permissionView.visibility = if (it) View.GONE else View.VISIBLE },
                flash.subscribe {
                    camera.useFlash(it)
                    flashButton.isChecked = it
                },
                pictureProcessing.subscribe {
                    // While a picture is processed, the progress shows and the shutter is
                    // disabled, so a second shot can't start until processing ends.
                    progressView.visibility = if (it) View.VISIBLE else View.GONE
                    shutterButton.isEnabled = !it
                },
                *own)
    }

    override fun handleResult(detectedFrameData: WorkflowFrameHandler.DetectedFrameData): Boolean {
        // View.post runs the changes on the main thread, whichever thread delivers the result.
        post {
            if (detectedFrameData.errorCode == WorkflowFrameHandler.DetectedFrameData.ERROR_LICENSE_INVALID) {
                // Disabling the handler stops results from later frames; onLicenseInvalid lets the
                // subclass react to the refusal.
                frameHandler.isEnabled = false
                onLicenseInvalid()
            } else {
                polygonView.setPolygon(detectedFrameData.polygon, detectedFrameData.detectionResult == DetectionResult.OK)
                hint.text = hintFor(detectedFrameData)
                // A null or empty hint hides the hint view instead of leaving empty text visible.
                hint.visibility = if (hint.text.isNullOrEmpty()) View.GONE else View.VISIBLE
                // Subclasses react last, after the polygon and hint are shown.
                onDetectionResult(detectedFrameData)
            }
        }
        return false
    }

    /**
     * Subclasses can override this to vary the text by more than the detection result; the default
     * looks it up in hints.
     */
    protected open fun hintFor(detectedFrameData: WorkflowFrameHandler.DetectedFrameData): String? =
            hints[detectedFrameData.detectionResult]

    protected abstract fun onLicenseInvalid()

    /**
     * Optional hook, empty by default, called on the main thread for each result that is not a
     * licence error.
     */
    protected open fun onDetectionResult(detectedFrameData: WorkflowFrameHandler.DetectedFrameData) {
    }

    override fun onDetachedFromWindow() {
        subscriptions.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Forwards to the controller, so this works only after onFinishInflate has run.
     */
    fun setAutosnappingSensitivity(sensitivity: Float) = autoSnappingController.setSensitivity(sensitivity)

    fun setCameraPreviewMode(cameraPreviewMode: CameraPreviewMode) = camera.setPreviewMode(cameraPreviewMode)

    fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode) {
        (context as? Activity)?.requestedOrientation = cameraOrientationMode.screenOrientation
    }

    fun setIgnoreBadAspectRatio(ignoreBadAspectRatio: Boolean) = autoSnappingController.setIgnoreBadAspectRatio(ignoreBadAspectRatio)

    /**
     * The hint setters replace this view's texts; the next result shows the new text.
     */
    fun setHintDontMove(text: String) = hints.set(DetectionResult.OK, text)

    fun setHintTooSmall(text: String) = hints.set(DetectionResult.OK_BUT_TOO_SMALL, text)

    fun setHintBadAngles(text: String) = hints.set(DetectionResult.OK_BUT_BAD_ANGLES, text)

    fun setHintBadAspectRatio(text: String) = hints.set(DetectionResult.OK_BUT_BAD_ASPECT_RATIO, text)

    fun setHintNothingDetected(text: String) = hints.set(DetectionResult.ERROR_NOTHING_DETECTED, text)

    fun setHintTooNoisy(text: String) = hints.set(DetectionResult.ERROR_TOO_NOISY, text)

    fun setHintTooDark(text: String) = hints.set(DetectionResult.ERROR_TOO_DARK, text)
}
