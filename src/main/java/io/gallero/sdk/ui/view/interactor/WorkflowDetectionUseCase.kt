/*
 * Runs the scanner that matches a workflow step on a captured image, then checks the result with
 * that step's own validation. It emits either the accepted result or an error. The factory picks
 * the scanner, the step supplies the validator, and the work runs only when subscribed.
 */
package io.gallero.sdk.ui.view.interactor

import android.graphics.RectF
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.gallero.sdk.ui.entity.workflow.WorkflowScannersFactory
import io.gallero.sdk.ui.entity.workflow.WorkflowStep
import io.gallero.sdk.ui.entity.workflow.WorkflowStepError
import io.gallero.sdk.ui.entity.workflow.WorkflowStepResult
import java.io.IOException
import javax.inject.Inject
import net.doo.snap.util.log.LoggerProvider

class WorkflowDetectionUseCase @Inject constructor(private val workflowScannersFactory: WorkflowScannersFactory) {

    /**
     * Wraps a failed validation so subscribers can read the WorkflowStepError. Its message is the
     * error's localized description.
     */
    class InvalidDetectionResult(val workflowStepError: WorkflowStepError)
        : RuntimeException(workflowStepError.localizedDescription)

    fun detect(currentStep: WorkflowStep,
               image: ByteArray,
               imageOrientation: Int,
               finderRectF: RectF?): Flowable<WorkflowStepResult> = Flowable.create({ emitter ->
        try {
            val workflowStepResult = workflowScannersFactory
                    .scannerForStep(currentStep)
                    .scanOnCapturedImage(image, imageOrientation, finderRectF)
            // Unchecked cast. The handler returns null when the result passes.
            val errorHandler = currentStep.workflowStepValidation as WorkflowStep.WorkflowStepValidationHandler<WorkflowStepResult>
            val error = errorHandler(workflowStepResult)
            if (error != null) {
                emitter.onError(InvalidDetectionResult(error))
            } else {
                emitter.onNext(workflowStepResult)
            }
        } catch (e: IOException) {
            LoggerProvider.getLogger().logException(e)
            emitter.onError(e)
        }

        /**
         * After onError the emitter is already terminated, so this call only takes effect on the
         * success path.
         */
        emitter.onComplete()
    }, BackpressureStrategy.DROP)
}
