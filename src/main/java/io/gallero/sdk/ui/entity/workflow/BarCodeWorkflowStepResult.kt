/*
 * Parcelable result of a barcode step: the step, the scanning result (which may be null) and the
 * pages are written in that order, and CREATOR reads them back in the same order.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcel
import io.gallero.sdk.barcode.entity.BarcodeScanningResult

/** The barcodes read by a barcode step. */
class BarCodeWorkflowStepResult(step: WorkflowStep, val recognizeResult: BarcodeScanningResult?) : WorkflowStepResult(step) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(step, flags)
        dest.writeParcelable(recognizeResult, flags)
        // Pages go last because readPages runs after the constructor has read the step and the
        // result.
        dest.writePages(this)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator { BarCodeWorkflowStepResult(it.readStep(), it.readParcelable(BarcodeScanningResult::class.java.classLoader)).readPages(it) }
    }
}
