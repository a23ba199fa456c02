/*
 * Parcelable list of steps plus the results gathered so far. writeToParcel writes the steps and
 * then the results, each as a count followed by that many Parcelables. CREATOR reads them back in
 * that order into a new Workflow and refills its stepResults.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcel
import android.os.Parcelable

/**
 * The steps that the workflow screen goes through, and the result of each step once it is done.
 */
class Workflow(val steps: List<WorkflowStep>) : Parcelable {

    val stepResults: MutableList<WorkflowStepResult> = ArrayList()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        for (list in listOf(steps, stepResults)) {
            dest.writeInt(list.size)
            list.forEach { dest.writeParcelable(it, flags) }
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator { parcel ->
            val loader = Workflow::class.java.classLoader
            // The non-null assertions rely on both lists holding only non-null elements, as their
            // types require.
            Workflow(List(parcel.readInt()) { parcel.readParcelable<WorkflowStep>(loader)!! }).apply {
                repeat(parcel.readInt()) { stepResults.add(parcel.readParcelable(loader)!!) }
            }
        }
    }
}
