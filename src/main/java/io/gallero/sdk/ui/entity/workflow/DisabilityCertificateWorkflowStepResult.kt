/*
 * Parcelable result of a disability certificate step; the recognition result travels as a
 * Serializable, so a null result is written and read back as null.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcel
import net.doo.snap.dcscanner.DCScanner

/** The disability certificate read by its step. */
class DisabilityCertificateWorkflowStepResult(step: WorkflowStep, val recognizeResult: DCScanner.Result?) : WorkflowStepResult(step) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(step, flags)
        dest.writeSerializable(recognizeResult)
        dest.writePages(this)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator { DisabilityCertificateWorkflowStepResult(it.readStep(), it.readSerializable() as DCScanner.Result?).readPages(it) }
    }
}
