/*
 * Presenter for the barcode camera screen. On resume it becomes the view's listener, seeds the
 * state on first use, and chains each cameraOpened signal into a camera permission check. That
 * check pushes its result into the state and asks for permission when it is missing. User actions
 * become navigation keys or state changes: cancel, the permission settings button, a flash toggle
 * and scanned results. Pause signals cameraClosed, disposes every subscription and drops the
 * permission use case reference.
 */
package io.gallero.sdk.ui.view.barcode

import io.reactivex.disposables.CompositeDisposable
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.ui.utils.CrossViewStatePresenter
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.barcode.IBarcodeCameraView.State
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase

import javax.inject.Inject

class BarcodeCameraPresenter @Inject constructor(
    var checkCameraPermissionUseCase: CheckCameraPermissionUseCase?,
    private val navigator: Navigator
) : CrossViewStatePresenter<State, IBarcodeCameraView>(), IBarcodeCameraView.Listener {

    companion object {
        const val NAVIGATE_CAMERA_PERMISSION_SETTINGS = "NAVIGATE_CAMERA_PERMISSION_SETTINGS"
        const val NAVIGATE_REQUEST_CAMERA_PERMISSION = "NAVIGATE_REQUEST_CAMERA_PERMISSION"
        const val NAVIGATE_CANCEL_SNAPPING = "NAVIGATE_CANCEL_SNAPPING"
        const val NAVIGATE_CANCEL_LICENSE_INVALID = "NAVIGATE_CANCEL_LICENSE_INVALID"
    }

    override fun resume(view: IBarcodeCameraView) {
        super.resume(view)
        view.listener = this

        // State is null only before the first resume. So DEFAULT and the flash configuration are
        // applied once, and later resumes keep the existing state.
        if (state == null) {
            updateState(State.DEFAULT)
            // setFlashEnabled only takes effect if it is called before the first resume.
            if (flashConfiguration != null) {
                state.flash.onNext(flashConfiguration!!)
            }
        }

        // Each cameraOpened signal runs a new permission check. A denied result navigates to the
        // permission request before it is published to cameraPermissionGranted.
        subscriptions.add(state.cameraOpened
            .flatMap {
                checkCameraPermissionUseCase?.checkCameraPermission()
            }
            .subscribe { hasCameraPermission ->
                if (!hasCameraPermission) {
                    navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
                }
                state.cameraPermissionGranted.onNext(hasCameraPermission)
            }
        )

        // Emitted after subscribing, so the permission check runs on every resume.
        state.cameraOpened.onNext(Signal.signal())
    }

    override fun onCameraOpened() {
        // Camera opening is handled through the state's cameraOpened stream
    }

    override fun pause() {
        super.pause()
        state.cameraClosed.onNext(Signal.signal())
        // clear disposes the current subscriptions but leaves the composite usable for the next
        // resume.
        subscriptions.clear()
        checkCameraPermissionUseCase = null
    }

    override fun onActivateCameraPermission() {
        navigator.navigate(NAVIGATE_CAMERA_PERMISSION_SETTINGS)
    }

    override fun onCancelClicked() {
        // Disposing first stops pending permission results from navigating after the cancel.
        subscriptions.clear()
        navigator.navigate(NAVIGATE_CANCEL_SNAPPING)
    }

    override fun onFlashClicked() {
        // Toggles the current flash value. It assumes the flash stream already holds one.
        state.flash.onNext(!state.flash.value!!)
    }

    override fun barcodeScanned(recognitionResult: BarcodeScanningResult?) {
        recognitionResult?.let {
            // A null result and any error code other than NO_ERROR or ERROR_LICENSE_INVALID are
            // ignored.
            if (it.errorCode == BarcodeScanningResult.NO_ERROR) {
                navigator.navigate(BarcodeScanned(it))
            } else if (it.errorCode == BarcodeScanningResult.ERROR_LICENSE_INVALID) {
                navigator.navigate(NAVIGATE_CANCEL_LICENSE_INVALID)
            }
        }
    }

    override fun checkCameraPermission() {
        // One-off check outside the cameraOpened stream. It does nothing when the use case
        // reference is null, for example after pause.
        checkCameraPermissionUseCase?.checkCameraPermission()?.subscribe { hasCameraPermission ->
            if (!hasCameraPermission) {
                navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
            }
            state.cameraPermissionGranted.onNext(hasCameraPermission)
        }?.let {
            // Tracked so that pause or cancel disposes a check that is still pending.
            subscriptions.add(it)
        }
    }

    data class BarcodeScanned(val result: BarcodeScanningResult)

    private val subscriptions = CompositeDisposable()

    /**
     * Null means the caller gave no flash preference, and the state's default applies.
     */
    private var flashConfiguration: Boolean? = null
    fun setFlashEnabled(flashEnabled: Boolean) {
        flashConfiguration = flashEnabled
    }
}
