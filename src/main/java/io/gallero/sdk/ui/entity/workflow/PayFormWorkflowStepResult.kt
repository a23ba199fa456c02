/*
 * Parcelable result of a pay form step, in which both the recognition result and the polygon may
 * be null. Its fields go as the step, the result as a Serializable, the polygon as a typed list,
 * then the pages.
 */
package io.gallero.sdk.ui.entity.workflow

import android.graphics.PointF
import android.os.Parcel
import net.doo.snap.payformscanner.PayFormScanner

/** The pay form read by its step, and the form's polygon in the frame. */
class PayFormWorkflowStepResult(
        step: WorkflowStep,
        val recognizeResult: PayFormScanner.RecognitionResult? = null,
        val polygon: List<PointF>? = null
) : WorkflowStepResult(step) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(step, flags)
        dest.writeSerializable(recognizeResult)
        // writeTypedList marks a null list so that createTypedArrayList reads it back as null,
        // which is why CREATOR makes no non-null assertion here.
        dest.writeTypedList(polygon)
        dest.writePages(this)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator {
            PayFormWorkflowStepResult(it.readStep(), it.readSerializable() as PayFormScanner.RecognitionResult?,
                    it.createTypedArrayList(PointF.CREATOR)).readPages(it)
        }
    }
}
