package io.gallero.sdk.ui.entity.workflow

import android.os.Parcel
import android.os.Parcelable

/**
 * The steps that the workflow screen goes through, and the result of each step once it is done.
 */
class Workflow(val steps: List<WorkflowStep>) : Parcelable {

    val stepResults: MutableList<WorkflowStepResult> = ArrayList()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelableList(steps, flags)
        dest.writeParcelableList(stepResults, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator { parcel ->
            val loader = Workflow::class.java.classLoader
            Workflow(parcel.readParcelableList(ArrayList<WorkflowStep>(), loader)).apply {
                parcel.readParcelableList(stepResults, loader)
            }
        }
    }
}
