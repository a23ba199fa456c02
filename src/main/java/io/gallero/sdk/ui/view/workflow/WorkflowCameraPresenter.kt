/*
 * Keeps the current step in the state. setWorkflow or a completed step moves it to
 * steps[stepResults.size], so the number of results is the index of the step in play. Two paths
 * end a step: onNewDetectionResult for scanner results from frames, and pageSnapped for the
 * shutter, which saves the picture when the step asks and runs detection on it. Both set
 * pictureProcessing while saving and clear it when done, and frames are ignored while it or
 * errorProcessing is set. Cancel can first delete every page the steps saved.
 */
package io.gallero.sdk.ui.view.workflow

import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageStorageProcessor
import io.gallero.sdk.ui.camera.CameraScreenPresenter
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.di.UiScheduler
import io.gallero.sdk.ui.entity.workflow.ContourDetectorWorkflowStepResult
import io.gallero.sdk.ui.entity.workflow.Workflow
import io.gallero.sdk.ui.entity.workflow.WorkflowStep
import io.gallero.sdk.ui.entity.workflow.WorkflowStepError
import io.gallero.sdk.ui.entity.workflow.WorkflowStepResult
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.interactor.RemovePageUseCase
import io.gallero.sdk.ui.view.interactor.SaveCameraFrameUseCase
import io.gallero.sdk.ui.view.interactor.SaveTakenPictureUseCase
import io.gallero.sdk.ui.view.interactor.WorkflowDetectionUseCase
import io.gallero.sdk.ui.view.workflow.IWorkflowCameraView.State
import io.gallero.sdk.ui.view.workflow.camera.WorkflowFrameHandler
import io.reactivex.Flowable
import io.reactivex.Scheduler
import javax.inject.Inject

/**
 * Takes the workflow through its steps: a step is done with a result from a camera frame (any but
 * a page search's) or from a captured picture, once the step's validation passes. Each done step
 * beeps; the last one hands the workflow, with every step's result, to the navigator.
 */
class WorkflowCameraPresenter @Inject constructor(
        private val saveTakenPictureUseCase: SaveTakenPictureUseCase,
        private val saveCameraFrameUseCase: SaveCameraFrameUseCase,
        private val workflowDetectionUseCase: WorkflowDetectionUseCase,
        private val removePageUseCase: RemovePageUseCase,
        navigator: Navigator,
        @BackgroundTaskScheduler private val backgroundTaskScheduler: Scheduler,
        @UiScheduler private val uiScheduler: Scheduler
) : CameraScreenPresenter<State, IWorkflowCameraView>(navigator), IWorkflowCameraView.Listener {

    /**
     * Camera events come straight from the state's streams.
     */
    override val cameraOpened get() = state.cameraOpened
    override val cameraClosed get() = state.cameraClosed
    override val cameraPermissionGranted get() = state.cameraPermissionGranted
    private lateinit var workflow: Workflow
    /**
     * Null until setFlashEnabled is called, and applied to the flash only when the state is first
     * made.
     */
    private var flashConfiguration: Boolean? = null
    private var cleanupOnCancel = false
    /**
     * Defaults come from the page storage configuration; the setters change them for saves that
     * start later.
     */
    private var imageScale = PageStorageProcessor.Configuration.DEFAULT().imageScale
    private var documentImageSizeLimit = PageStorageProcessor.Configuration.DEFAULT().documentImageSizeLimit

    /** Starts the workflow at its first step that has no result yet. */
    fun setWorkflow(workflow: Workflow) {
        this.workflow = workflow
        // Makes the state first if resume has not yet, so currentStep exists.
        createState()
        // Example: with 4 steps and 2 results already kept, the workflow resumes at steps[2].
        state.currentStep.onNext(workflow.steps[workflow.stepResults.size])
    }

    private fun createState() {
        // Runs only once; later calls keep the state, so a flash setting made after that is not
        // applied.
        if (state == null) {
            updateState(State.DEFAULT)
            flashConfiguration?.let { state.flash.onNext(it) }
        }
    }

    override fun resume(view: IWorkflowCameraView) {
        super.resume(view)
        // The listener is set before the state exists, and createState covers the case where
        // setWorkflow has not run yet.
        view.setListener(this)
        createState()
        watchCameraPermission()
    }

    override fun onNewDetectionResult(detectedFrameData: WorkflowFrameHandler.DetectedFrameData) {
        val result = detectedFrameData.workflowStepResult
        // A page search's frames only guide the user; its page comes from the snap. Only the
        // current step's results count, one at a time.
        if (result == null || result is ContourDetectorWorkflowStepResult || result.step !== state.currentStep.value
                || state.errorProcessing.value!! || state.pictureProcessing.value!!) return
        // A failed validation shows its error. That also sets errorProcessing, which blocks
        // further frames until the error closes.
        validate(result.step, result)?.let { return showError(it) }
        if (result.step.wantsVideoFramePage) {
            // Set before the save, so frames arriving meanwhile are dropped and the step cannot
            // complete twice. doOnTerminate clears the flag whether the save succeeds or fails.
            state.pictureProcessing.onNext(true)
            subscriptions.add(saveCameraFrameUseCase.saveCameraFrame(detectedFrameData.frame, detectedFrameData.frameWidth,
                    detectedFrameData.frameHeight, detectedFrameData.frameOrientation, imageScale,
                    documentImageSizeLimit = documentImageSizeLimit)
                    .subscribeOn(backgroundTaskScheduler)
                    .observeOn(uiScheduler)
                    .doOnTerminate { state.pictureProcessing.onNext(false) }
                    .subscribe { page ->
                        result.videoFramePage = page
                        // The step completes only after the frame's page is attached to its
                        // result.
                        completeStep(result)
                    })
        } else {
            completeStep(result)
        }
    }

    override fun pageSnapped(image: ByteArray, imageOrientation: Int) {
        // The step is read at snap time, so the detection below runs for this step even if the
        // current step moves on. Only InvalidDetectionResult errors are shown; other errors just
        // end processing.
        val step = state.currentStep.value!!
        state.pictureProcessing.onNext(true)
        // Steps that do not want a captured page skip the save and pass an empty list, so
        // capturedPage ends up null.
        val capturedPages: Flowable<List<Page>> = if (step.wantsCapturedPage) {
            saveTakenPictureUseCase.saveTakenPicture(image, imageOrientation, imageScale,
                    documentImageSizeLimit = documentImageSizeLimit).map { listOf(it) }
        } else {
            Flowable.just(emptyList())
        }
        // Detection runs after the save and gets the raw picture; the first saved page, if there
        // is one, is put on the result.
        subscriptions.add(capturedPages.flatMap { pages ->
            workflowDetectionUseCase.detect(step, image, imageOrientation, null).map { it.apply { capturedPage = pages.firstOrNull() } }
        }
                .subscribeOn(backgroundTaskScheduler)
                .observeOn(uiScheduler)
                .doOnTerminate { state.pictureProcessing.onNext(false) }
                .subscribe({ completeStep(it) }, { error ->
                    if (error is WorkflowDetectionUseCase.InvalidDetectionResult) showError(error.workflowStepError)
                }))
    }

    /**
     * Each step's handler is typed to its own result. The cast calls it with the base type, and
     * null means the result passed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun validate(step: WorkflowStep, result: WorkflowStepResult): WorkflowStepError? =
            (step.workflowStepValidation as WorkflowStep.WorkflowStepValidationHandler<WorkflowStepResult>)(result)

    private fun showError(error: WorkflowStepError) {
        // errorProcessing is set before the error is published, so frames already stop when the
        // view shows it.
        state.errorProcessing.onNext(true)
        state.workflowStepError.onNext(error)
    }

    private fun completeStep(result: WorkflowStepResult) {
        // The result is kept before the count is checked. Example: with 3 steps, the third result
        // makes the size 3 and the whole workflow goes to the navigator; otherwise steps[size]
        // becomes current.
        workflow.stepResults.add(result)
        state.workflowResult.onNext(result)
        navigator.navigate(NAVIGATE_PLAY_BEEP)
        if (workflow.stepResults.size == workflow.steps.size) {
            navigator.navigate(workflow)
        } else {
            state.currentStep.onNext(workflow.steps[workflow.stepResults.size])
        }
    }

    override fun onErrorDialogClosed() {
        // Clears the error so frames are taken again.
        state.errorProcessing.onNext(false)
    }

    override fun onFlashClicked() {
        // Flips the state's current flash value.
        state.flash.onNext(!state.flash.value!!)
    }

    override fun onCancelClicked() {
        // Stops pending saves and detections first, so no step completes during cancel.
        subscriptions.clear()
        if (cleanupOnCancel) {
            // Removes every page any step saved, captured or taken from a frame. The cancel event
            // is sent only when removal completes, not when it fails.
            val pages = workflow.stepResults.flatMap { listOfNotNull(it.capturedPage, it.videoFramePage) }
            subscriptions.add(removePageUseCase.removePages(pages)
                    .subscribeOn(backgroundTaskScheduler)
                    .observeOn(uiScheduler)
                    .subscribe({}, {}, { navigator.navigate(NAVIGATE_CANCEL_SNAPPING) }))
        } else {
            navigator.navigate(NAVIGATE_CANCEL_SNAPPING)
        }
    }

    fun setFlashEnabled(flashEnabled: Boolean) {
        // Only read when the state is first made.
        flashConfiguration = flashEnabled
    }

    fun setImageScale(imageScale: Float) {
        this.imageScale = imageScale
    }

    fun setCleanupOnCancel(cleanupOnCancel: Boolean) {
        this.cleanupOnCancel = cleanupOnCancel
    }

    fun setDocumentImageSizeLimit(documentImageSizeLimit: PageStorageProcessor.Configuration.Size) {
        this.documentImageSizeLimit = documentImageSizeLimit
    }

    companion object {
        const val NAVIGATE_PLAY_BEEP = "NAVIGATE_PLAY_BEEP"
    }
}
