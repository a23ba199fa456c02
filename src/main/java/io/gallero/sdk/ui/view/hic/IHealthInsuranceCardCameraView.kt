/*
 * Defines the contract between the card camera view and the code driving it. The view reports user
 * actions and scan results through a Listener given by setListener. Its state is a set of Rx
 * processors, not plain values, so the two sides share data by emitting to and subscribing on the
 * same processors.
 */
package io.gallero.sdk.ui.view.hic

import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode

interface IHealthInsuranceCardCameraView : StatelessView<IHealthInsuranceCardCameraView.State> {
    fun setListener(listener: Listener)

    fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode)

    /**
     * PublishProcessor delivers only to current subscribers, so the camera opened and closed
     * signals act as one-off events; BehaviorProcessor replays its latest value to new
     * subscribers, so permission and flash behave as current state that starts at false.
     */
    data class State(
            val cameraOpened: PublishProcessor<Signal> = PublishProcessor.create<Signal>(),
            val cameraClosed: PublishProcessor<Signal> = PublishProcessor.create<Signal>(),
            val cameraPermissionGranted: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val flash: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false)
    ) {
        companion object {
            /**
             * A single instance, so anyone using DEFAULT shares the same processors and receives
             * each other's emissions.
             */
            val DEFAULT = State()
        }
    }

    interface Listener {

        fun healthInsuranceCardScanned(recognitionResult: HealthInsuranceCardRecognitionResult)

        fun onCameraOpened()

        fun onCancelClicked()

        fun onActivateCameraPermission()

        fun onFlashClicked()

        fun checkCameraPermission()

        companion object {
            // Every method has an empty body, so this can stand in for a listener without null
            // checks.
            val NULL: Listener = object : Listener {
                override fun healthInsuranceCardScanned(recognitionResult: HealthInsuranceCardRecognitionResult) {
                }

                override fun onCameraOpened() {
                }

                override fun onCancelClicked() {
                }

                override fun onActivateCameraPermission() {
                }

                override fun onFlashClicked() {
                }

                override fun checkCameraPermission() {
                }
            }
        }
    }
}
