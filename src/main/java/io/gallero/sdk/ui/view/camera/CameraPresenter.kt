package io.gallero.sdk.ui.view.camera

import io.gallero.sdk.persistence.PageStorageProcessor
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.di.UiScheduler
import io.gallero.sdk.ui.utils.CrossViewStatePresenter
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.camera.ICameraView.State
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase
import io.gallero.sdk.ui.view.interactor.SaveTakenPictureUseCase
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * The document scanner: snapped pictures are stored as pages; in single-page mode the first page
 * closes the screen, in multi-page mode the page counter (or reaching the page limit) does.
 */
class CameraPresenter @Inject constructor(
        private val saveTakenPictureUseCase: SaveTakenPictureUseCase,
        private val navigator: Navigator,
        @BackgroundTaskScheduler private val backgroundTaskScheduler: Scheduler,
        @UiScheduler private val uiScheduler: Scheduler
) : CrossViewStatePresenter<State, ICameraView>(), ICameraView.Listener {

    private var checkCameraPermissionUseCase: CheckCameraPermissionUseCase? = null
    private val subscriptions = CompositeDisposable()

    // Presets, pushed into the state when the first resume creates it.
    private var flashConfiguration: Boolean? = null
    private var autoSnappingConfiguration: Boolean? = null
    private var multiPageConfiguration: Boolean? = null

    /** 0 leaves the number of pages free. */
    private var maxNumberOfPages = 0
    private var imageScale = PageStorageProcessor.Configuration.DEFAULT().imageScale
    private var documentImageSizeLimit = PageStorageProcessor.Configuration.DEFAULT().documentImageSizeLimit

    fun setCheckCameraPermissionUseCase(checkCameraPermissionUseCase: CheckCameraPermissionUseCase) {
        this.checkCameraPermissionUseCase = checkCameraPermissionUseCase
    }

    override fun resume(view: ICameraView) {
        super.resume(view)
        view.setListener(this)
        if (state == null) {
            updateState(State.DEFAULT)
            flashConfiguration?.let { state.flash.onNext(it) }
            autoSnappingConfiguration?.let { state.autoSnappingEnabled.onNext(it) }
            multiPageConfiguration?.let { state.multiPageEnabled.onNext(it) }
        }
        subscriptions.add(state.cameraOpened.flatMap {
            checkCameraPermissionUseCase?.checkCameraPermission()
        }.subscribe { granted -> onPermissionChecked(granted) })
        state.cameraOpened.onNext(Signal.signal())
    }

    override fun pause() {
        super.pause()
        state.cameraClosed.onNext(Signal.signal())
        subscriptions.clear()
        checkCameraPermissionUseCase = null
    }

    override fun onCameraOpened() {
    }

    override fun onPictureTaken(image: ByteArray, imageOrientation: Int) {
        state.pictureProcessing.onNext(true)
        subscriptions.add(saveTakenPictureUseCase.saveTakenPicture(image, imageOrientation, imageScale,
                documentImageSizeLimit = documentImageSizeLimit)
                .subscribeOn(backgroundTaskScheduler)
                .observeOn(uiScheduler)
                .doOnTerminate { state.pictureProcessing.onNext(false) }
                .subscribe { page ->
                    val pages = state.pages.value!! + page
                    state.pages.onNext(pages)
                    if (!state.multiPageEnabled.value!! || (maxNumberOfPages in 1..pages.size)) {
                        navigator.navigate(CloseSnapping(pages))
                    }
                })
    }

    override fun onFlashClicked() {
        state.flash.onNext(!state.flash.value!!)
    }

    override fun onAutoSnappingClicked() {
        state.autoSnappingEnabled.onNext(!state.autoSnappingEnabled.value!!)
    }

    override fun onMultiPageClicked() {
        state.multiPageEnabled.onNext(!state.multiPageEnabled.value!!)
    }

    override fun onSaveClicked() {
        val pages = state.pages.value!!
        if (pages.isNotEmpty()) {
            navigator.navigate(CloseSnapping(pages))
        }
    }

    override fun onCancelClicked() {
        subscriptions.clear()
        navigator.navigate(NAVIGATE_CANCEL_SNAPPING)
    }

    override fun onActivateCameraPermission() {
        navigator.navigate(NAVIGATE_CAMERA_PERMISSION_SETTINGS)
    }

    override fun checkCameraPermission() {
        checkCameraPermissionUseCase?.checkCameraPermission()?.subscribe { granted -> onPermissionChecked(granted) }
                ?.let { subscriptions.add(it) }
    }

    override fun onLicenseInvalid() {
        subscriptions.clear()
        navigator.navigate(NAVIGATE_CANCEL_LICENSE_INVALID)
    }

    private fun onPermissionChecked(granted: Boolean) {
        if (!granted) {
            navigator.navigate(NAVIGATE_REQUEST_CAMERA_PERMISSION)
        }
        state.cameraPermissionGranted.onNext(granted)
    }

    fun setFlashEnabled(flashEnabled: Boolean) {
        flashConfiguration = flashEnabled
    }

    fun setAutoSnappingEnabled(autoSnappingEnabled: Boolean) {
        autoSnappingConfiguration = autoSnappingEnabled
    }

    fun setMultiPageEnabled(multiPageEnabled: Boolean) {
        multiPageConfiguration = multiPageEnabled
    }

    fun setMaxNumberOfPages(maxNumberOfPages: Int) {
        this.maxNumberOfPages = maxNumberOfPages
    }

    fun setImageScale(imageScale: Float) {
        this.imageScale = imageScale
    }

    fun setDocumentImageSizeLimit(documentImageSizeLimit: PageStorageProcessor.Configuration.Size) {
        this.documentImageSizeLimit = documentImageSizeLimit
    }

    companion object {
        const val NAVIGATE_CAMERA_PERMISSION_SETTINGS = "NAVIGATE_CAMERA_PERMISSION_SETTINGS"
        const val NAVIGATE_REQUEST_CAMERA_PERMISSION = "NAVIGATE_REQUEST_CAMERA_PERMISSION"
        const val NAVIGATE_CANCEL_SNAPPING = "NAVIGATE_CANCEL_SNAPPING"
        const val NAVIGATE_CANCEL_LICENSE_INVALID = "NAVIGATE_CANCEL_LICENSE_INVALID"
    }
}
