/*
 * Defines what the document scanner view must offer: it renders a State of Rx processors and
 * reports camera and click events through a Listener. The presenter pushes values into the
 * processors and the view subscribes to them, so the two share state only through this State. A
 * fresh State starts with auto-snapping on, with flash, multi-page and processing off, and with no
 * pages.
 */
package io.gallero.sdk.ui.view.camera

import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor

interface ICameraView : StatelessView<ICameraView.State> {

    /**
     * CameraPresenter calls this on every resume, replacing the previous listener.
     */
    fun setListener(listener: Listener)

    /**
     * The document scanner screen's state. The BehaviorProcessors replay their latest value to new
     * subscribers; the PublishProcessors reach only current subscribers.
     */
    data class State(
            val cameraOpened: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraClosed: PublishProcessor<Signal> = PublishProcessor.create(),
            val cameraPermissionGranted: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val flash: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val autoSnappingEnabled: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(true),
            val multiPageEnabled: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val pictureProcessing: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val pages: BehaviorProcessor<List<Page>> = BehaviorProcessor.createDefault(emptyList())
    ) {
        companion object {
            /** Shared by every reader until [reset] replaces it with a fresh State. */
            var DEFAULT = State()

            /**
             * Each State() creates new processors, so later readers of DEFAULT no longer see the
             * old pages and flags. Code that holds the old instance keeps it.
             */
            fun reset() {
                DEFAULT = State()
            }
        }
    }

    interface Listener {
        fun onCameraOpened()
        fun onPictureTaken(image: ByteArray, imageOrientation: Int)
        fun onFlashClicked()
        fun onAutoSnappingClicked()
        fun onMultiPageClicked()
        fun onSaveClicked()
        fun onCancelClicked()
        fun onActivateCameraPermission()
        fun checkCameraPermission()
        fun onLicenseInvalid()

        companion object {
            // No-op callbacks, so a view can call its listener before a real one is set.
            val NULL: Listener = object : Listener {
                override fun onCameraOpened() {}
                override fun onPictureTaken(image: ByteArray, imageOrientation: Int) {}
                override fun onFlashClicked() {}
                override fun onAutoSnappingClicked() {}
                override fun onMultiPageClicked() {}
                override fun onSaveClicked() {}
                override fun onCancelClicked() {}
                override fun onActivateCameraPermission() {}
                override fun checkCameraPermission() {}
                override fun onLicenseInvalid() {}
            }
        }
    }
}
