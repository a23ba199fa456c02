/*
 * Parcelable result of a contour detection step, whose defaults describe the case where nothing
 * was found: an empty polygon, ERROR_NOTHING_DETECTED and a score of 0.0. Its fields travel as the
 * step, the polygon points, the detection result's enum name, the score and then the pages.
 */
package io.gallero.sdk.ui.entity.workflow

import android.graphics.PointF
import android.os.Parcel
import net.doo.snap.lib.detector.DetectionResult

/** The page found by the contour detector: its polygon (0..1), the detection result and its score. */
class ContourDetectorWorkflowStepResult(
        step: WorkflowStep,
        val polygon: List<PointF> = emptyList(),
        val detectionResult: DetectionResult = DetectionResult.ERROR_NOTHING_DETECTED,
        score: Double = 0.0
) : WorkflowStepResult(step) {

    val detectionScore: Double = score

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(step, flags)
        dest.writeTypedList(polygon)
        // Written by name, so on reading valueOf throws for a name that no DetectionResult
        // constant has.
        dest.writeString(detectionResult.name)
        dest.writeDouble(detectionScore)
        dest.writePages(this)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = parcelCreator {
            // Reads in write order; the non-null assertions hold because the polygon and the name
            // were written as non-null values.
            ContourDetectorWorkflowStepResult(it.readStep(), it.createTypedArrayList(PointF.CREATOR)!!,
                    DetectionResult.valueOf(it.readString()!!), it.readDouble()).readPages(it)
        }
    }
}
