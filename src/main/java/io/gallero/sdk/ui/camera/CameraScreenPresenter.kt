/*
 * Shares the camera-permission flow of camera-screen presenters. Subclasses supply the state's
 * processors. watchCameraPermission ties every cameraOpened signal to a permission check; the
 * answer is published on cameraPermissionGranted and, when denied, triggers a navigation to
 * request the permission. The use case comes through a setter and is dropped in pause together
 * with every subscription. After pause, the setter and watchCameraPermission must be called again
 * before checks run.
 */
package io.gallero.sdk.ui.camera

import io.gallero.sdk.ui.utils.CrossViewStatePresenter
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor

/**
 * What the document and workflow presenters share: the camera permission, checked at each camera
 * opening and on demand (a denied one is requested), and the permission and licence events.
 */
abstract class CameraScreenPresenter<S, V : StatelessView<S>>(protected val navigator: Navigator) :
        CrossViewStatePresenter<S, V>() {

    /**
     * Null until set, and null again after pause; while it is null, checkCameraPermission does
     * nothing.
     */
    private var checkCameraPermissionUseCase: CheckCameraPermissionUseCase? = null
    /**
     * Holds every subscription of this presenter, so pause and onLicenseInvalid can drop them all
     * at once.
     */
    protected val subscriptions = CompositeDisposable()

    /** The state's camera signals and permission. */
    protected abstract val cameraOpened: PublishProcessor<Signal>
    protected abstract val cameraClosed: PublishProcessor<Signal>
    protected abstract val cameraPermissionGranted: BehaviorProcessor<Boolean>

    fun setCheckCameraPermissionUseCase(checkCameraPermissionUseCase: CheckCameraPermissionUseCase) {
        this.checkCameraPermissionUseCase = checkCameraPermissionUseCase
    }

    /** Checks the permission at each camera opening, from the one signalled here on. */
    protected fun watchCameraPermission() {
        // Each opening signal starts a fresh check. flatMap keeps earlier checks running, so all
        // their answers reach onPermissionChecked.
        subscriptions.add(cameraOpened.flatMap {
            checkCameraPermissionUseCase?.checkCameraPermission()
        }.subscribe { granted -> onPermissionChecked(granted) })
        // Sent after subscribing because a PublishProcessor doesn't replay; sent earlier, this
        // first check would be lost.
        cameraOpened.onNext(Signal.signal())
    }

    override fun pause() {
        super.pause()
        cameraClosed.onNext(Signal.signal())
        subscriptions.clear()
        // Forgetting the use case means a check requested after pause does nothing until the use
        // case is set again.
        checkCameraPermissionUseCase = null
    }

    fun onCameraOpened() {
    }

    fun checkCameraPermission() {
        // A one-shot check; its subscription joins the others, so pause cancels it if it is still
        // pending.
        checkCameraPermissionUseCase?.checkCameraPermission()?.subscribe { granted -> onPermissionChecked(granted) }
                ?.let { subscriptions.add(it) }
    }

    fun onActivateCameraPermission() {
        navigator.navigate(NAVIGATE_CAMERA_PERMISSION_SETTINGS)
    }

    fun onLicenseInvalid() {
        // Clearing first stops pending checks from navigating after the licence cancel.
        subscriptions.clear()
        navigator.navigate(NAVIGATE_CANCEL_LICENSE_INVALID)
    }

    private fun onPermissionChecked(granted: Boolean) {
        if (!granted) {
            // A denied answer requests the permission and still publishes false, so views show the
            // permission view meanwhile.
            navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
        }
        // A BehaviorProcessor keeps the latest answer, so a view that subscribes later sees it at
        // once.
        cameraPermissionGranted.onNext(granted)
    }

    companion object {
        const val NAVIGATE_CAMERA_PERMISSION_SETTINGS = "NAVIGATE_CAMERA_PERMISSION_SETTINGS"
        const val NAVIGATE_REQUEST_CAMERA_PERMISSION = "NAVIGATE_REQUEST_CAMERA_PERMISSION"
        const val NAVIGATE_CANCEL_SNAPPING = "NAVIGATE_CANCEL_SNAPPING"
        const val NAVIGATE_CANCEL_LICENSE_INVALID = "NAVIGATE_CANCEL_LICENSE_INVALID"
    }
}
