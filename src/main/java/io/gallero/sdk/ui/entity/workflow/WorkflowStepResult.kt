/*
 * Result of one workflow step, tied to that step. Its captured and video-frame pages are mutable
 * and null until they are set.
 */
package io.gallero.sdk.ui.entity.workflow

import android.os.Parcelable

import io.gallero.sdk.persistence.Page

abstract class WorkflowStepResult(
        val step: WorkflowStep,
        var capturedPage: Page? = null,
        var videoFramePage: Page? = null) : Parcelable
