package io.gallero.sdk.ui.view.workflow

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import io.gallero.sdk.R
import io.gallero.sdk.ui.camera.DetectionHints
import io.gallero.sdk.ui.camera.ShutterButton
import io.gallero.sdk.ui.entity.workflow.ContourDetectorWorkflowStepResult
import io.gallero.sdk.ui.entity.workflow.WorkflowScannersFactory
import io.gallero.sdk.ui.entity.workflow.WorkflowStep
import io.gallero.sdk.ui.entity.workflow.WorkflowStepError
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.workflow.camera.SilentWorkflowFrameHandler
import io.gallero.sdk.ui.view.workflow.camera.WorkflowAutoSnappingController
import io.gallero.sdk.ui.view.workflow.camera.WorkflowFrameHandler
import io.reactivex.disposables.CompositeDisposable
import net.doo.snap.camera.CameraPreviewMode
import net.doo.snap.camera.GalleroCameraView
import net.doo.snap.lib.detector.DetectionResult

/**
 * The workflow camera's view: the camera with the current step's finder, title and message, the
 * detected polygon and a hint, a shutter, flash and cancel, and the camera-permission view.
 * Preview frames go through a licence-checking frame handler to the current step's scanner.
 */
class WorkflowCameraView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), IWorkflowCameraView,
        WorkflowFrameHandler.ResultHandler {

    private var listener = IWorkflowCameraView.Listener.NULL
    private val subscriptions = CompositeDisposable()
    private val hints = DetectionHints(context)
    private var currentStep: WorkflowStep? = null

    private lateinit var camera: GalleroCameraView
    private lateinit var frameHandler: WorkflowFrameHandler
    private lateinit var autoSnappingController: WorkflowAutoSnappingController
    private lateinit var polygonView: WorkflowPolygonView
    private lateinit var finderOverlay: WorkflowFinderOverlayView
    private lateinit var finderTitle: TextView
    private lateinit var finderMessage: TextView
    private lateinit var hint: TextView
    private lateinit var progressView: ProgressBar
    private lateinit var shutterButton: ShutterButton
    private lateinit var flashButton: CheckableFrameLayout
    private lateinit var permissionView: View

    override fun onFinishInflate() {
        super.onFinishInflate()
        camera = findViewById(R.id.camera)
        polygonView = findViewById(R.id.polygonView)
        finderOverlay = findViewById(R.id.finder_overlay)
        finderTitle = findViewById(R.id.finder_title)
        finderMessage = findViewById(R.id.finder_message)
        hint = findViewById(R.id.hint)
        progressView = findViewById(R.id.progressView)
        shutterButton = findViewById(R.id.shutterBtn)
        flashButton = findViewById(R.id.flashBtn)
        permissionView = findViewById(R.id.cameraPermissionView)

        frameHandler = SilentWorkflowFrameHandler.attach(camera)
        // Enabled once the first step is known.
        frameHandler.isEnabled = false
        frameHandler.addResultHandler(this)
        autoSnappingController = WorkflowAutoSnappingController.attach(camera, frameHandler)

        camera.addCameraOpenCallback { listener.onCameraOpened() }
        camera.addPictureCallback { image, imageOrientation -> listener.pageSnapped(image, imageOrientation) }
        shutterButton.setOnClickListener { camera.takePicture() }
        flashButton.setOnClickListener { listener.onFlashClicked() }
        findViewById<View>(R.id.cancelBtn).setOnClickListener { listener.onCancelClicked() }
        findViewById<View>(R.id.enableCameraBtn).setOnClickListener { listener.onActivateCameraPermission() }
    }

    fun setWorkflowScannersFactory(workflowScannersFactory: WorkflowScannersFactory) =
            frameHandler.setWorkflowScannersFactory(workflowScannersFactory)

    override fun setListener(listener: IWorkflowCameraView.Listener?) {
        this.listener = listener ?: IWorkflowCameraView.Listener.NULL
    }

    override fun updateState(state: IWorkflowCameraView.State) {
        subscriptions.clear()
        subscriptions.addAll(
                state.cameraPermissionGranted.subscribe { permissionView.visibility = if (it) View.GONE else View.VISIBLE },
                state.flash.subscribe {
                    camera.useFlash(it)
                    flashButton.isChecked = it
                },
                state.pictureProcessing.subscribe {
                    progressView.visibility = if (it) View.VISIBLE else View.GONE
                    shutterButton.isEnabled = !it
                },
                state.currentStep.subscribe { step ->
                    currentStep = step
                    frameHandler.workflowStep = step
                    frameHandler.isEnabled = true
                    finderTitle.text = step.title
                    finderMessage.text = step.message
                    polygonView.setPolygon(emptyList(), false)
                    applyFinder()
                },
                state.workflowStepError.subscribe { showError(it) },
                state.errorProcessing.subscribe { autoSnappingController.setEnabled(!it) })
    }

    private fun showError(error: WorkflowStepError) {
        when (error.showMode) {
            WorkflowStepError.ShowMode.DIALOG -> AlertDialog.Builder(context)
                    .setMessage(error.localizedDescription)
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener { listener.onErrorDialogClosed() }
                    .show()
            WorkflowStepError.ShowMode.TOAST -> {
                Toast.makeText(context, error.localizedDescription, Toast.LENGTH_LONG).show()
                listener.onErrorDialogClosed()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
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
            camera.setFinder(null, 0, 0)
        } else {
            val frameWidth = camera.frameWidth
            val frameHeight = camera.frameHeight
            val rect = Rect((finder.left * frameWidth).toInt(), (finder.top * frameHeight).toInt(),
                    (finder.right * frameWidth).toInt(), (finder.bottom * frameHeight).toInt())
            camera.setFinder(rect, (rect.width() * INNER_THRESHOLD).toInt(), (rect.width() * OUTER_THRESHOLD).toInt())
        }
    }

    override fun handleResult(detectedFrameData: WorkflowFrameHandler.DetectedFrameData): Boolean {
        post {
            if (detectedFrameData.errorCode == WorkflowFrameHandler.DetectedFrameData.ERROR_LICENSE_INVALID) {
                frameHandler.isEnabled = false
                listener.onLicenseInvalid()
            } else {
                polygonView.setPolygon(detectedFrameData.polygon, detectedFrameData.detectionResult == DetectionResult.OK)
                // Only a page search has guidance; the other steps' frames show none.
                val pageSearch = detectedFrameData.workflowStepResult is ContourDetectorWorkflowStepResult
                hint.text = if (pageSearch) hints[detectedFrameData.detectionResult] else null
                hint.visibility = if (pageSearch) View.VISIBLE else View.GONE
                listener.onNewDetectionResult(detectedFrameData)
            }
        }
        return false
    }

    override fun onDetachedFromWindow() {
        subscriptions.clear()
        super.onDetachedFromWindow()
    }

    fun setAutosnappingSensitivity(sensitivity: Float) = autoSnappingController.setSensitivity(sensitivity)

    override fun setCameraPreviewMode(cameraPreviewMode: CameraPreviewMode) = camera.setPreviewMode(cameraPreviewMode)

    override fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode) {
        (context as? Activity)?.requestedOrientation = cameraOrientationMode.screenOrientation
    }

    override fun setIgnoreBadAspectRatio(ignoreBadAspectRatio: Boolean) =
            autoSnappingController.setIgnoreBadAspectRatio(ignoreBadAspectRatio)

    fun setHintDontMove(text: String) = hints.set(DetectionResult.OK, text)

    fun setHintTooSmall(text: String) = hints.set(DetectionResult.OK_BUT_TOO_SMALL, text)

    fun setHintBadAngles(text: String) = hints.set(DetectionResult.OK_BUT_BAD_ANGLES, text)

    fun setHintBadAspectRatio(text: String) = hints.set(DetectionResult.OK_BUT_BAD_ASPECT_RATIO, text)

    fun setHintOffCenter(text: String) = hints.set(DetectionResult.OK_OFF_CENTER, text)

    fun setHintNothingDetected(text: String) = hints.set(DetectionResult.ERROR_NOTHING_DETECTED, text)

    fun setHintTooNoisy(text: String) = hints.set(DetectionResult.ERROR_TOO_NOISY, text)

    fun setHintTooDark(text: String) = hints.set(DetectionResult.ERROR_TOO_DARK, text)

    private companion object {
        /** How far inside the finder a page may end, and how far outside, as shares of its width. */
        const val INNER_THRESHOLD = 0.15f
        const val OUTER_THRESHOLD = 0.05f
    }
}
