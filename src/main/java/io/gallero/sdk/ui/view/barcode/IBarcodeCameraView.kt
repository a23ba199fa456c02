/*
 * Declares what a barcode camera view must offer. The view renders a State made of Rx processors
 * and reports user and camera events to the Listener held in its listener property. Listener.NULL
 * is a no-op default, so events that arrive before a real listener is set are dropped and need no
 * null checks.
 */
package io.gallero.sdk.ui.view.barcode

import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor

interface IBarcodeCameraView : StatelessView<IBarcodeCameraView.State> {

    var listener: Listener?

    /**
     * cameraOpened and cameraClosed deliver only signals emitted after subscribing;
     * cameraPermissionGranted and flash replay their latest value, starting at false.
     */
    data class State(
            val cameraOpened: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraClosed: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraPermissionGranted: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val flash: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false)
    ) {
        companion object {
            /** One shared instance. */
            val DEFAULT = State()
        }
    }

    interface Listener {
        fun barcodeScanned(recognitionResult: BarcodeScanningResult?)
        fun onCameraOpened()
        fun onCancelClicked()
        fun onActivateCameraPermission()
        fun onFlashClicked()
        fun checkCameraPermission()

        companion object {
            // Each callback ignores its arguments and returns at once.
            val NULL: Listener = object : Listener {
                override fun barcodeScanned(recognitionResult: BarcodeScanningResult?) {}
                override fun onCameraOpened() {}
                override fun onCancelClicked() {}
                override fun onActivateCameraPermission() {}
                override fun onFlashClicked() {}
                override fun checkCameraPermission() {}
            }
        }
    }
}
