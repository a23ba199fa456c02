/*
 * Connects a page-detecting camera view to the document scanner's listener and state. After
 * inflation it finds its buttons, sets the document-page workflow step and the scanners factory,
 * and routes camera and click events to the listener. updateState subscribes to the auto-snapping,
 * multi-page and pages processors, then hands those subscriptions to render together with the
 * permission, flash and processing processors. The score setters rebuild the scanners factory each
 * time they change.
 */
package io.gallero.sdk.ui.view.camera

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import io.gallero.sdk.R
import io.gallero.sdk.ui.camera.PageDetectionCameraView
import io.gallero.sdk.ui.entity.workflow.ScanDocumentPageWorkflowStep
import io.gallero.sdk.ui.entity.workflow.WorkflowScannersFactory
import io.gallero.sdk.ui.utils.CheckableFrameLayout

/**
 * The document scanner's view: the camera with the detected page's polygon and a hint, a shutter,
 * a top bar with the flash, auto-snapping and multi-page toggles, a bottom bar with cancel and the
 * page counter, and the camera-permission view. Frames are searched for a document page.
 */
class CameraView(context: Context, attrs: AttributeSet? = null) : PageDetectionCameraView(context, attrs), ICameraView {

    /**
     * Starts as the no-op listener, so events that arrive before setListener reach nothing.
     */
    private var listener = ICameraView.Listener.NULL
    private var pageText = context.getString(R.string.pages)
    /**
     * Null until set; onFinishInflate first builds the factory with both scores null.
     */
    private var acceptedAngleScore: Double? = null
    private var acceptedSizeScore: Double? = null
    private lateinit var autoSnapButton: CheckableFrameLayout
    private lateinit var multiPageButton: CheckableFrameLayout
    private lateinit var saveButton: TextView

    override fun onFinishInflate() {
        super.onFinishInflate()
        autoSnapButton = findViewById(R.id.autoSnapBtn)
        multiPageButton = findViewById(R.id.multiPageBtn)
        saveButton = findViewById(R.id.saveBtn)
        frameHandler.workflowStep = ScanDocumentPageWorkflowStep()
        // Built here so frames are handled even if the score setters are never called; each setter
        // builds the factory again with the new scores.
        updateScannersFactory()

        camera.addCameraOpenCallback { listener.onCameraOpened() }
        camera.addPictureCallback { image, imageOrientation -> listener.onPictureTaken(image, imageOrientation) }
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

    override fun updateState(state: ICameraView.State) = render(state.cameraPermissionGranted, state.flash, state.pictureProcessing,
            state.autoSnappingEnabled.subscribe {
                autoSnappingController.setEnabled(it)
                autoSnapButton.isChecked = it
                shutterButton.autoSnapping = it
            },
            state.multiPageEnabled.subscribe {
                multiPageButton.isChecked = it
                // GONE takes the save button out of the layout while multi-page is off.
                saveButton.visibility = if (it) View.VISIBLE else View.GONE
            },
            state.pages.subscribe { saveButton.text = context.getString(R.string.page_counter, pageText, it.size) })

    override fun onLicenseInvalid() = listener.onLicenseInvalid()

    private fun updateScannersFactory() {
        frameHandler.setWorkflowScannersFactory(WorkflowScannersFactory(context, acceptedAngleScore, acceptedSizeScore))
    }

    fun setAcceptedAngleScore(acceptedAngleScore: Double) {
        this.acceptedAngleScore = acceptedAngleScore
        updateScannersFactory()
    }

    fun setAcceptedSizeScore(acceptedSizeScore: Double) {
        this.acceptedSizeScore = acceptedSizeScore
        updateScannersFactory()
    }

    fun setPageText(pageText: String) {
        // The new text appears only at the next pages emission, because the counter is formatted
        // inside the pages subscription.
        this.pageText = pageText
    }

    fun setShutterButtonHidden(hidden: Boolean) {
        // GONE hides the shutter and frees its space.
        shutterButton.visibility = if (hidden) View.GONE else View.VISIBLE
    }
}
