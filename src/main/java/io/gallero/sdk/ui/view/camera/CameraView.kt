package io.gallero.sdk.ui.view.camera

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.gallero.sdk.R
import io.gallero.sdk.ui.camera.DetectionHints
import io.gallero.sdk.ui.camera.ShutterButton
import io.gallero.sdk.ui.entity.workflow.ScanDocumentPageWorkflowStep
import io.gallero.sdk.ui.entity.workflow.WorkflowScannersFactory
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.workflow.camera.SilentWorkflowFrameHandler
import io.gallero.sdk.ui.view.workflow.camera.WorkflowAutoSnappingController
import io.gallero.sdk.ui.view.workflow.camera.WorkflowFrameHandler
import io.reactivex.disposables.CompositeDisposable
import net.doo.snap.camera.CameraPreviewMode
import net.doo.snap.camera.GalleroCameraView
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.ui.PolygonView

/**
 * The document scanner's view: the camera with the detected page's polygon and a hint, a shutter,
 * a top bar with the flash, auto-snapping and multi-page toggles, a bottom bar with cancel and the
 * page counter, and the camera-permission view. Preview frames go through a licence-checking frame
 * handler that detects the page; auto snapping takes the picture once the page holds still.
 */
class CameraView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), ICameraView,
        WorkflowFrameHandler.ResultHandler {

    private var listener = ICameraView.Listener.NULL
    private val subscriptions = CompositeDisposable()
    private val hints = DetectionHints(context)
    private var pageText = context.getString(R.string.pages)
    private var acceptedAngleScore: Double? = null
    private var acceptedSizeScore: Double? = null

    private lateinit var camera: GalleroCameraView
    private lateinit var frameHandler: WorkflowFrameHandler
    private lateinit var autoSnappingController: WorkflowAutoSnappingController
    private lateinit var polygonView: PolygonView
    private lateinit var hint: TextView
    private lateinit var progressView: ProgressBar
    private lateinit var shutterButton: ShutterButton
    private lateinit var flashButton: CheckableFrameLayout
    private lateinit var autoSnapButton: CheckableFrameLayout
    private lateinit var multiPageButton: CheckableFrameLayout
    private lateinit var saveButton: TextView
    private lateinit var permissionView: View

    override fun onFinishInflate() {
        super.onFinishInflate()
        camera = findViewById(R.id.camera)
        polygonView = findViewById(R.id.polygonView)
        hint = findViewById(R.id.hint)
        progressView = findViewById(R.id.progressView)
        shutterButton = findViewById(R.id.shutterBtn)
        flashButton = findViewById(R.id.flashBtn)
        autoSnapButton = findViewById(R.id.autoSnapBtn)
        multiPageButton = findViewById(R.id.multiPageBtn)
        saveButton = findViewById(R.id.saveBtn)
        permissionView = findViewById(R.id.cameraPermissionView)

        frameHandler = SilentWorkflowFrameHandler.attach(camera)
        frameHandler.workflowStep = ScanDocumentPageWorkflowStep()
        frameHandler.addResultHandler(this)
        updateScannersFactory()
        autoSnappingController = WorkflowAutoSnappingController.attach(camera, frameHandler)

        camera.addCameraOpenCallback { listener.onCameraOpened() }
        camera.addPictureCallback { image, imageOrientation -> listener.onPictureTaken(image, imageOrientation) }
        shutterButton.setOnClickListener { camera.takePicture() }
        flashButton.setOnClickListener { listener.onFlashClicked() }
        autoSnapButton.setOnClickListener { listener.onAutoSnappingClicked() }
        multiPageButton.setOnClickListener { listener.onMultiPageClicked() }
        saveButton.setOnClickListener { listener.onSaveClicked() }
        findViewById<View>(R.id.cancelBtn).setOnClickListener { listener.onCancelClicked() }
        findViewById<View>(R.id.enableCameraBtn).setOnClickListener { listener.onActivateCameraPermission() }
    }

    override fun setListener(listener: ICameraView.Listener) {
        this.listener = listener
    }

    override fun updateState(state: ICameraView.State) {
        subscriptions.clear()
        subscriptions.addAll(
                state.cameraPermissionGranted.subscribe { permissionView.visibility = if (it) View.GONE else View.VISIBLE },
                state.flash.subscribe {
                    camera.useFlash(it)
                    flashButton.isChecked = it
                },
                state.autoSnappingEnabled.subscribe {
                    autoSnappingController.setEnabled(it)
                    autoSnapButton.isChecked = it
                    shutterButton.autoSnapping = it
                },
                state.multiPageEnabled.subscribe {
                    multiPageButton.isChecked = it
                    saveButton.visibility = if (it) View.VISIBLE else View.GONE
                },
                state.pages.subscribe { saveButton.text = context.getString(R.string.page_counter, pageText, it.size) },
                state.pictureProcessing.subscribe {
                    progressView.visibility = if (it) View.VISIBLE else View.GONE
                    shutterButton.isEnabled = !it
                })
    }

    override fun handleResult(detectedFrameData: WorkflowFrameHandler.DetectedFrameData): Boolean {
        post {
            if (detectedFrameData.errorCode == WorkflowFrameHandler.DetectedFrameData.ERROR_LICENSE_INVALID) {
                frameHandler.isEnabled = false
                listener.onLicenseInvalid()
            } else {
                polygonView.setPolygon(detectedFrameData.polygon, detectedFrameData.detectionResult == DetectionResult.OK)
                hint.text = hints[detectedFrameData.detectionResult]
                hint.visibility = if (hint.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }
        return false
    }

    override fun onDetachedFromWindow() {
        subscriptions.clear()
        super.onDetachedFromWindow()
    }

    private fun updateScannersFactory() {
        frameHandler.setWorkflowScannersFactory(WorkflowScannersFactory(context, acceptedAngleScore, acceptedSizeScore))
    }

    fun setAutosnappingSensitivity(sensitivity: Float) = autoSnappingController.setSensitivity(sensitivity)

    fun setCameraPreviewMode(cameraPreviewMode: CameraPreviewMode) = camera.setPreviewMode(cameraPreviewMode)

    fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode) {
        (context as? Activity)?.requestedOrientation = cameraOrientationMode.screenOrientation
    }

    fun setIgnoreBadAspectRatio(ignoreBadAspectRatio: Boolean) = autoSnappingController.setIgnoreBadAspectRatio(ignoreBadAspectRatio)

    fun setAcceptedAngleScore(acceptedAngleScore: Double) {
        this.acceptedAngleScore = acceptedAngleScore
        updateScannersFactory()
    }

    fun setAcceptedSizeScore(acceptedSizeScore: Double) {
        this.acceptedSizeScore = acceptedSizeScore
        updateScannersFactory()
    }

    fun setPageText(pageText: String) {
        this.pageText = pageText
    }

    fun setHintDontMove(text: String) = hints.set(DetectionResult.OK, text)

    fun setHintTooSmall(text: String) = hints.set(DetectionResult.OK_BUT_TOO_SMALL, text)

    fun setHintBadAngles(text: String) = hints.set(DetectionResult.OK_BUT_BAD_ANGLES, text)

    fun setHintBadAspectRatio(text: String) = hints.set(DetectionResult.OK_BUT_BAD_ASPECT_RATIO, text)

    fun setHintNothingDetected(text: String) = hints.set(DetectionResult.ERROR_NOTHING_DETECTED, text)

    fun setHintTooNoisy(text: String) = hints.set(DetectionResult.ERROR_TOO_NOISY, text)

    fun setHintTooDark(text: String) = hints.set(DetectionResult.ERROR_TOO_DARK, text)

    fun setShutterButtonHidden(hidden: Boolean) {
        shutterButton.visibility = if (hidden) View.GONE else View.VISIBLE
    }
}
