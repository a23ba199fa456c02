/*
 * Camera view with a square finder. It runs the barcode detector on the finder area of each
 * preview frame, and it forwards button clicks, camera opening and scan results to its listener.
 * Of the state, it renders only the permission and flash parts.
 */
package io.gallero.sdk.ui.view.barcode

import android.content.Context
import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.ui.camera.FinderCameraView
import net.doo.snap.camera.PreviewBuffer
import net.doo.snap.lib.detector.PageAspectRatio

/**
 * The barcode camera: each preview frame's finder area goes to the barcode detector, and each
 * result (barcodes found, or an error) to the listener.
 */
class BarcodeCameraView(context: Context) : FinderCameraView(context, FINDER_ASPECT_RATIO), IBarcodeCameraView {

    override var listener: IBarcodeCameraView.Listener? = null
    private val barcodeDetector = GalleroSDK(context).barcodeDetector()

    init {
        cancelButton.setOnClickListener { listener?.onCancelClicked() }
        flashButton.setOnClickListener { listener?.onFlashClicked() }
        enableCameraButton.setOnClickListener { listener?.onActivateCameraPermission() }
        camera.addCameraOpenCallback { listener?.onCameraOpened() }
    }

    override fun updateState(state: IBarcodeCameraView.State) = render(state.cameraPermissionGranted, state.flash)

    override fun handleFrame(frame: PreviewBuffer.FrameHandler.Frame): Boolean {
        val result = barcodeDetector.decodeWithState(frame.frame, frame.width, frame.height, frame.frameOrientation, finderRect(frame))
        if (result != null) {
            // post hands the result to the UI thread, and the listener is read only there, so a
            // listener cleared in the meantime receives nothing.
            post { listener?.barcodeScanned(result) }
        }
        return false
    }

    private companion object {
        /**
         * A 1:1 ratio gives a square finder.
         */
        val FINDER_ASPECT_RATIO = PageAspectRatio(1.0, 1.0)
    }
}
