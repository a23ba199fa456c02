/*
 * Parcelable result of an MRZ step: the step, then the recognition result as a Serializable (null
 * allowed and read back as null), then the pages, in the order CREATOR reads them.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcel
import io.gallero.mrzscanner.model.MRZRecognitionResult

/** The machine readable zone read by an MRZ step. */
class MachineReadableZoneWorkflowStepResult(step: WorkflowStep, val recognizeResult: MRZRecognitionResult?) : WorkflowStepResult(step) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(step, flags)
        dest.writeSerializable(recognizeResult)
        dest.writePages(this)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator { MachineReadableZoneWorkflowStepResult(it.readStep(), it.readSerializable() as MRZRecognitionResult?).readPages(it) }
    }
}
