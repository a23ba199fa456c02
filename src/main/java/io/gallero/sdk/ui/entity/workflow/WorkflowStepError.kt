/*
 * Error that a step validator reports: a code, a description, and whether it appears as a dialog
 * or a toast.
 */
package io.gallero.sdk.ui.entity.workflow

class WorkflowStepError(
        val errorWithCode: Int,
        val localizedDescription: String,
        val showMode: ShowMode) {

    enum class ShowMode {
        DIALOG, TOAST
    }
}
