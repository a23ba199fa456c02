/*
 * Workflow step for barcodes, parcelled as the shared base fields from writeStep followed by the
 * accepted formats' enum names. CREATOR first reads the base fields into a StepParcel, then the
 * private constructor reads the names and maps each back with BarcodeFormat.valueOf. An empty list
 * is written as an empty list and read back empty.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcel
import com.google.zxing.BarcodeFormat
import net.doo.snap.lib.detector.PageAspectRatio

/** A step that reads barcodes of the [acceptedCodeTypes] (every format when empty). */
class ScanBarCodeWorkflowStep @JvmOverloads constructor(
        title: String = "",
        message: String = "",
        requiredAspectRatios: List<PageAspectRatio> = emptyList(),
        wantsCapturedPage: Boolean = false,
        wantsVideoFramePage: Boolean = false,
        workflowStepValidation: WorkflowStepValidationHandler<*> = AcceptAllValidation,
        val acceptedCodeTypes: List<BarcodeFormat> = emptyList()
) : WorkflowStep(title, message, requiredAspectRatios, wantsCapturedPage, wantsVideoFramePage, workflowStepValidation) {

    /**
     * Runs after StepParcel has used up the base fields, so the parcel stands at the format names;
     * a name with no matching BarcodeFormat makes valueOf throw.
     */
    private constructor(p: StepParcel, parcel: Parcel) : this(p.title, p.message, p.requiredAspectRatios,
            p.wantsCapturedPage, p.wantsVideoFramePage, p.workflowStepValidation,
            parcel.createStringArrayList()!!.map { BarcodeFormat.valueOf(it) })

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStep(this)
        // Must follow writeStep, matching the order in which the private constructor reads.
        dest.writeStringList(acceptedCodeTypes.map { it.name })
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator { ScanBarCodeWorkflowStep(StepParcel(it), it) }
    }
}
