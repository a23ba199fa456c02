/*
 * Declares what an MRZ camera view exposes: a State of reactive streams for camera events,
 * permission and flash, a Listener for user and scan callbacks, and setters for orientation and
 * the listener.
 */
package io.gallero.sdk.ui.view.mrz

import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode

interface IMRZCameraView : StatelessView<IMRZCameraView.State> {
    /**
     * Open and close events use PublishProcessor, so only current subscribers get them. Permission
     * and flash use BehaviorProcessor, which starts at false and replays the latest value to new
     * subscribers.
     */
    data class State(
            val cameraOpened: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraClosed: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraPermissionGranted: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val flash: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false)
    ) {
        companion object {
            /**
             * Built once, so every user of DEFAULT shares the same processor instances.
             */
            val DEFAULT: IMRZCameraView.State = State()
        }
    }

    interface Listener {
        fun checkCameraPermission()
        fun onFlashClicked()
        fun onCameraOpened()
        fun onCancelClicked()
        fun onActivateCameraPermission()
        fun mrzCodeScanned(recognitionResult: MRZRecognitionResult)

        companion object {
            // No-op listener that can be set instead of null when no callbacks are wanted.
            val NULL = object : Listener {
                override fun checkCameraPermission() {}
                override fun onFlashClicked() {}
                override fun onCameraOpened() {}
                override fun onCancelClicked() {}
                override fun onActivateCameraPermission() {}
                override fun mrzCodeScanned(recognitionResult: MRZRecognitionResult) {}
            }
        }
    }

    fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode)
    fun setListener(listener: IMRZCameraView.Listener)
}
