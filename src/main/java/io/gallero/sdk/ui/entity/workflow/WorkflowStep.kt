/*
 * Describes one workflow step: the title and message to show, the page aspect ratios it accepts,
 * which pages it wants, and a validator for the step's result.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcelable

import java.io.Serializable

import net.doo.snap.lib.detector.PageAspectRatio

abstract class WorkflowStep(val title: String,
                            val message: String,
                            val requiredAspectRatios: List<PageAspectRatio>,
                            val wantsCapturedPage: Boolean,
                            val wantsVideoFramePage: Boolean,
                            val workflowStepValidation: WorkflowStepValidationHandler<*>) : Parcelable {

    /**
     * The validator is a function that maps a step result to an error, or to null. Being
     * Serializable lets it be stored in the Parcelable step.
     */
    interface WorkflowStepValidationHandler<T : WorkflowStepResult> : (T) -> WorkflowStepError?, Serializable
}
