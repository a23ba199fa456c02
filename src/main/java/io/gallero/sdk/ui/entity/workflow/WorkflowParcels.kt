/*
 * Shared Parcel helpers. writeStep and StepParcel are the write and read halves of a step's base
 * fields, writePages and readPages are those of a result's two pages, and parcelCreator wraps a
 * read lambda as a Parcelable.Creator. Every step and result class writes these pieces in a fixed
 * order, and its CREATOR reads them in the same order, so changing one half without the other
 * shifts every later read.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcel
import android.os.Parcelable
import io.gallero.sdk.persistence.Page
import net.doo.snap.lib.detector.PageAspectRatio

/**
 * Parcel helpers shared by the workflow steps and results: a step's base fields travel in this
 * order, and its validation handler as the Serializable that its interface is.
 */
internal class StepParcel(parcel: Parcel) {
    val title = parcel.readString()!!
    val message = parcel.readString()!!
    /**
     * A count is followed by a width and a height for each ratio; for example, two ratios take one
     * int and four doubles.
     */
    val requiredAspectRatios = List(parcel.readInt()) { PageAspectRatio(parcel.readDouble(), parcel.readDouble()) }
    /**
     * Booleans travel as 1 or 0, and any non-zero value reads as true.
     */
    val wantsCapturedPage = parcel.readInt() != 0
    val wantsVideoFramePage = parcel.readInt() != 0
    val workflowStepValidation = parcel.readSerializable() as WorkflowStep.WorkflowStepValidationHandler<*>
}

internal fun Parcel.writeStep(step: WorkflowStep) {
    writeString(step.title)
    writeString(step.message)
    writeInt(step.requiredAspectRatios.size)
    step.requiredAspectRatios.forEach {
        writeDouble(it.width)
        writeDouble(it.height)
    }
    writeInt(if (step.wantsCapturedPage) 1 else 0)
    writeInt(if (step.wantsVideoFramePage) 1 else 0)
    writeSerializable(step.workflowStepValidation)
}

/** A result's step; the result's own fields follow it, then its pages ([writePages]). */
internal fun Parcel.readStep(): WorkflowStep = readParcelable(WorkflowStep::class.java.classLoader)!!

internal fun Parcel.writePages(result: WorkflowStepResult) {
    writeSerializable(result.capturedPage)
    writeSerializable(result.videoFramePage)
}

/**
 * Runs after the result's constructor, because the pages are set as properties rather than passed
 * to the constructors; returning the receiver lets each CREATOR chain the call.
 */
internal fun <T : WorkflowStepResult> T.readPages(parcel: Parcel): T = apply {
    capturedPage = parcel.readSerializable() as Page?
    videoFramePage = parcel.readSerializable() as Page?
}

/**
 * The reified T lets arrayOfNulls build a correctly typed array for newArray.
 */
internal inline fun <reified T> parcelCreator(crossinline create: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = create(source)
    override fun newArray(size: Int) = arrayOfNulls<T>(size)
}

/** The validation of a step that accepts every result. */
object AcceptAllValidation : WorkflowStep.WorkflowStepValidationHandler<WorkflowStepResult> {
    override fun invoke(result: WorkflowStepResult): WorkflowStepError? = null
    /**
     * Returning the single instance means that deserializing the handler written by writeStep
     * yields AcceptAllValidation itself rather than a second copy.
     */
    private fun readResolve(): Any = AcceptAllValidation
}
