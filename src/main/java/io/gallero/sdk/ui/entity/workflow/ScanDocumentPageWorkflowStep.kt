/*
 * Workflow step for a document page, and among the steps here the only one that asks for the
 * captured page by default. Its parcel form is exactly the base fields: writeStep writes them and
 * CREATOR reads them back through StepParcel and the private constructor.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcel
import net.doo.snap.lib.detector.PageAspectRatio

/** A step that scans a document page. */
class ScanDocumentPageWorkflowStep @JvmOverloads constructor(
        title: String = "",
        message: String = "",
        requiredAspectRatios: List<PageAspectRatio> = emptyList(),
        wantsCapturedPage: Boolean = true,
        wantsVideoFramePage: Boolean = false,
        workflowStepValidation: WorkflowStepValidationHandler<*> = AcceptAllValidation
) : WorkflowStep(title, message, requiredAspectRatios, wantsCapturedPage, wantsVideoFramePage, workflowStepValidation) {

    private constructor(p: StepParcel) : this(p.title, p.message, p.requiredAspectRatios, p.wantsCapturedPage,
            p.wantsVideoFramePage, p.workflowStepValidation)

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStep(this)

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator { ScanDocumentPageWorkflowStep(StepParcel(it)) }
    }
}
