/*
 * Parcelable result that holds only its step and pages; CREATOR reads the step, builds the result,
 * then fills the pages in the order writeToParcel wrote them.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcel

/** A result that carries only its step (and its pages). */
class BasicWorkflowStepResult(step: WorkflowStep) : WorkflowStepResult(step) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(step, flags)
        dest.writePages(this)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator { BasicWorkflowStepResult(it.readStep()).readPages(it) }
    }
}
