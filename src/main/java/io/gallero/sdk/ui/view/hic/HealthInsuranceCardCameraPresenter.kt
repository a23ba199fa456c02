/*
 * Drives the health insurance card camera screen. On resume it registers itself as the view's
 * listener and seeds the state from the shared DEFAULT when none exists. It then routes each
 * cameraOpened signal through the permission check on the background scheduler, publishing the
 * result to state and navigating to a permission request when it is denied. Scan results become
 * navigation events according to their error code and status. pause signals that the camera
 * closed, disposes the subscriptions and drops the permission use case. Because of the state!!
 * calls, resume must run before the other callbacks.
 */
package io.gallero.sdk.ui.view.hic

import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.gallero.hicscanner.model.HealthInsuranceCardDetectionStatus
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.utils.CrossViewStatePresenter
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.hic.IHealthInsuranceCardCameraView.State
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase

import javax.inject.Inject

class HealthInsuranceCardCameraPresenter @Inject constructor(
    var checkCameraPermissionUseCase: CheckCameraPermissionUseCase?,
    private val navigator: Navigator,
    @BackgroundTaskScheduler private val backgroundTaskScheduler: Scheduler
) :
    CrossViewStatePresenter<State, IHealthInsuranceCardCameraView>(),
    IHealthInsuranceCardCameraView.Listener {

    /**
     * Null leaves flash untouched. The value is pushed only when resume creates the state, so
     * setFlashEnabled must be called before that first resume.
     */
    private var flashConfiguration: Boolean? = null
    private val subscriptions = CompositeDisposable()

    override fun resume(view: IHealthInsuranceCardCameraView) {
        super.resume(view)
        view.setListener(this)
        // The state is seeded only once. Later resumes keep the existing state and do not reapply
        // flashConfiguration.
        if (state == null) {
            updateState(State.DEFAULT)
            flashConfiguration?.let { state!!.flash.onNext(it) }
        }
        // The subscription is held in subscriptions, so pause or cancel disposes it.
        subscriptions.add(state!!.cameraOpened.observeOn(backgroundTaskScheduler).flatMap {
            checkCameraPermissionUseCase?.checkCameraPermission()
        }.subscribe { granted ->
            if (!granted) {
                navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
            }
            state!!.cameraPermissionGranted.onNext(granted)
        })
        // The signal is emitted after subscribing, so this resume's signal starts the permission
        // check.
        state!!.cameraOpened.onNext(Signal.signal())
    }

    override fun pause() {
        super.pause()
        state!!.cameraClosed.onNext(Signal.signal())
        subscriptions.clear()
        // After this, checkCameraPermission does nothing, because of its safe calls.
        checkCameraPermissionUseCase = null
    }

    override fun onCameraOpened() {

    }

    override fun onActivateCameraPermission() {
        navigator.navigate(NAVIGATE_CAMERA_PERMISSION_SETTINGS)
    }

    override fun onCancelClicked() {
        subscriptions.clear()
        navigator.navigate(NAVIGATE_CANCEL_SNAPPING)
    }

    override fun onFlashClicked() {
        // Flips the current flash value. flash must already hold a value, or the !! throws.
        state!!.flash.onNext(!state!!.flash.value!!)
    }

    override fun healthInsuranceCardScanned(recognitionResult: HealthInsuranceCardRecognitionResult) {
        // Only NO_ERROR with SUCCESS status forwards the result. ERROR_LICENSE_INVALID stops work
        // and leaves through the license path. Any other code is ignored.
        if (recognitionResult.errorCode == HealthInsuranceCardRecognitionResult.NO_ERROR && recognitionResult.status == HealthInsuranceCardDetectionStatus.SUCCESS) {
            navigator.navigate(HealthInsuranceCardScanned(recognitionResult))
        } else if (recognitionResult.errorCode == HealthInsuranceCardRecognitionResult.ERROR_LICENSE_INVALID) {
            // Subscriptions are cleared before leaving, so that no permission result fires after
            // navigation.
            subscriptions.clear()
            navigator.navigate(NAVIGATE_CANCEL_LICENSE_INVALID)
        }
    }

    override fun checkCameraPermission() {
        // A null use case yields no subscription. Otherwise the disposable is added, so that pause
        // or cancel disposes it.
        checkCameraPermissionUseCase?.checkCameraPermission()?.subscribe { granted ->
            if (!granted) {
                navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
            }
            state!!.cameraPermissionGranted.onNext(granted)
        }?.let { subscriptions.add(it) }
    }

    fun setFlashEnabled(flashEnabled: Boolean) {
        flashConfiguration = flashEnabled
    }

    data class HealthInsuranceCardScanned(
        val healthInsuranceCardRecognitionResult: HealthInsuranceCardRecognitionResult
    )

    companion object {
        const val NAVIGATE_CAMERA_PERMISSION_SETTINGS = "NAVIGATE_CAMERA_PERMISSION_SETTINGS"
        const val NAVIGATE_REQUEST_CAMERA_PERMISSION = "NAVIGATE_REQUEST_CAMERA_PERMISSION"
        const val NAVIGATE_CANCEL_SNAPPING = "NAVIGATE_CANCEL_SNAPPING"
        const val NAVIGATE_CANCEL_LICENSE_INVALID = "NAVIGATE_CANCEL_LICENSE_INVALID"
    }
}
