/*
 * Drives the document scanner screen from the view's listener callbacks. On resume it registers
 * itself as the view's listener, and on first use it creates the state and seeds it with the
 * presets. Each snapped picture is saved off the UI thread and appended to the pages processor;
 * the multi-page flag and the page limit decide whether the screen then closes. Cancel clears
 * pending work and sends the cancel event, and save sends the collected pages.
 */
package io.gallero.sdk.ui.view.camera

import io.gallero.sdk.persistence.PageStorageProcessor
import io.gallero.sdk.ui.camera.CameraScreenPresenter
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.di.UiScheduler
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.camera.ICameraView.State
import io.gallero.sdk.ui.view.interactor.SaveTakenPictureUseCase
import io.reactivex.Scheduler
import javax.inject.Inject

/**
 * The document scanner: snapped pictures are stored as pages; in single-page mode the first page
 * closes the screen, in multi-page mode the page counter (or reaching the page limit) does.
 */
class CameraPresenter @Inject constructor(
        private val saveTakenPictureUseCase: SaveTakenPictureUseCase,
        navigator: Navigator,
        @BackgroundTaskScheduler private val backgroundTaskScheduler: Scheduler,
        @UiScheduler private val uiScheduler: Scheduler
) : CameraScreenPresenter<State, ICameraView>(navigator), ICameraView.Listener {

    /**
     * These getters read the current state on every call, so they always reflect the state the
     * presenter holds now.
     */
    override val cameraOpened get() = state.cameraOpened
    override val cameraClosed get() = state.cameraClosed
    override val cameraPermissionGranted get() = state.cameraPermissionGranted

    // Presets, pushed into the state when the first resume creates it.
    private var flashConfiguration: Boolean? = null
    private var autoSnappingConfiguration: Boolean? = null
    private var multiPageConfiguration: Boolean? = null

    /** 0 leaves the number of pages free. */
    private var maxNumberOfPages = 0
    private var imageScale = PageStorageProcessor.Configuration.DEFAULT().imageScale
    private var documentImageSizeLimit = PageStorageProcessor.Configuration.DEFAULT().documentImageSizeLimit

    override fun resume(view: ICameraView) {
        super.resume(view)
        view.setListener(this)
        // The presets are read only in this branch, so setter calls after the first resume leave
        // flash, auto-snapping and multi-page unchanged.
        if (state == null) {
            updateState(State.DEFAULT)
            flashConfiguration?.let { state.flash.onNext(it) }
            autoSnappingConfiguration?.let { state.autoSnappingEnabled.onNext(it) }
            multiPageConfiguration?.let { state.multiPageEnabled.onNext(it) }
        }
        watchCameraPermission()
    }

    override fun onPictureTaken(image: ByteArray, imageOrientation: Int) {
        // Set before saving and cleared by doOnTerminate on success or error. Because it comes
        // after observeOn, the clearing runs on the UI scheduler.
        state.pictureProcessing.onNext(true)
        subscriptions.add(saveTakenPictureUseCase.saveTakenPicture(image, imageOrientation, imageScale,
                documentImageSizeLimit = documentImageSizeLimit)
                .subscribeOn(backgroundTaskScheduler)
                .observeOn(uiScheduler)
                .doOnTerminate { state.pictureProcessing.onNext(false) }
                .subscribe { page ->
                    val pages = state.pages.value!! + page
                    // A new list with the page appended is emitted; the old list is not changed.
                    state.pages.onNext(pages)
                    // Closes when multi-page is off, or when a limit is set and reached. With
                    // maxNumberOfPages 3, a pages.size of 2 gives 3 in 1..2, which is false, and a
                    // size of 3 gives true. With 0 the range check never holds.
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
        // With no pages yet, save does nothing.
        if (pages.isNotEmpty()) {
            navigator.navigate(CloseSnapping(pages))
        }
    }

    override fun onCancelClicked() {
        // Clearing comes first, which drops the subscriptions, including the picture saves from
        // onPictureTaken, before the cancel event is sent.
        subscriptions.clear()
        navigator.navigate(NAVIGATE_CANCEL_SNAPPING)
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

    /**
     * Scale and size limit are read on each picture, so a change applies from the next snap.
     */
    fun setImageScale(imageScale: Float) {
        this.imageScale = imageScale
    }

    fun setDocumentImageSizeLimit(documentImageSizeLimit: PageStorageProcessor.Configuration.Size) {
        this.documentImageSizeLimit = documentImageSizeLimit
    }
}
