/*
 * Extends the finder camera with the card's aspect ratio and runs recognition on each frame,
 * inside the finder rectangle, or on the whole frame when there is no finder. The status text and
 * the result are published on the UI thread through post. The listener set by the presenter
 * receives clicks, camera opening and every result, successful or not. Status texts start from
 * string resources and can be replaced per status.
 */
package io.gallero.sdk.ui.view.hic

import android.content.Context
import io.gallero.hicscanner.HICRecognizer
import io.gallero.hicscanner.model.HealthInsuranceCardDetectionStatus
import io.gallero.sdk.R
import io.gallero.sdk.ui.camera.FinderCameraView
import net.doo.snap.camera.PreviewBuffer
import net.doo.snap.lib.detector.PageAspectRatio
import java.io.File
import java.util.EnumMap

/**
 * The health insurance card camera: each preview frame's finder area goes to [HICRecognizer], and
 * each result to the listener, while the status text shows the text of the result's status.
 */
class HealthInsuranceCardCameraView(context: Context) : FinderCameraView(context, CARD_ASPECT_RATIO),
        IHealthInsuranceCardCameraView {

    /**
     * Starts as the NULL listener, so events before setListener are dropped.
     */
    private var listener = IHealthInsuranceCardCameraView.Listener.NULL
    /**
     * Made on first use, in the first frame, and its folder hic under the app's files directory is
     * created then.
     */
    private val recognizer by lazy { HICRecognizer(File(context.filesDir, "hic").apply { mkdirs() }.path) }
    /**
     * Holds one text per detection status; setStatusText replaces an entry.
     */
    private val statusTexts = EnumMap<HealthInsuranceCardDetectionStatus, String>(HealthInsuranceCardDetectionStatus::class.java).apply {
        put(HealthInsuranceCardDetectionStatus.SUCCESS, context.getString(R.string.status_success))
        put(HealthInsuranceCardDetectionStatus.FAILED_DETECTION, context.getString(R.string.status_failed_detection))
        put(HealthInsuranceCardDetectionStatus.FAILED_VALIDATION, context.getString(R.string.status_failed_validation))
    }

    init {
        finderHint.setText(R.string.finder_hint)
        cancelButton.setOnClickListener { listener.onCancelClicked() }
        flashButton.setOnClickListener { listener.onFlashClicked() }
        enableCameraButton.setOnClickListener { listener.onActivateCameraPermission() }
        camera.addCameraOpenCallback { listener.onCameraOpened() }
    }

    override fun setListener(listener: IHealthInsuranceCardCameraView.Listener) {
        this.listener = listener
    }

    override fun updateState(state: IHealthInsuranceCardCameraView.State) = render(state.cameraPermissionGranted, state.flash)

    fun setStatusText(status: HealthInsuranceCardDetectionStatus, text: String) {
        statusTexts[status] = text
    }

    override fun handleFrame(frame: PreviewBuffer.FrameHandler.Frame): Boolean {
        val finder = finderRect(frame)
        // A null finder means there is no finder area, so the whole frame is searched.
        val result = if (finder == null) {
            recognizer.recognizeFromNV21(frame.frame, frame.width, frame.height, frame.frameOrientation)
        } else {
            recognizer.recognizeInAreaFromNV21(frame.frame, frame.width, frame.height, finder, frame.frameOrientation)
        }
        // The status view and the listener are touched inside post, on the view's UI thread. Every
        // result is reported, including failed ones.
        post {
            status.text = statusTexts[result.status]
            status.visibility = VISIBLE
            listener.healthInsuranceCardScanned(result)
        }
        return false
    }

    private companion object {
        /** ID-1 card: 85.6 mm x 54 mm. */
        val CARD_ASPECT_RATIO = PageAspectRatio(85.6, 54.0)
    }
}
