/*
 * Text view that is Checkable: the checked flag adds state_checked, from CheckableFrameLayout's
 * array, to the drawable state, so text colours and backgrounds given as state lists follow it.
 * The drawable state is refreshed only when the flag actually changes.
 */
package io.gallero.sdk.ui.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatTextView

/** A text view that can be checked, so that its colour state list follows the checked state. */
class CheckableTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs), Checkable {
    private var checked = false

    override fun isChecked() = checked

    override fun setChecked(checked: Boolean) {
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // The extra slot holds the checked state merged below.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) View.mergeDrawableStates(state, CheckableFrameLayout.CHECKED_STATE)
        return state
    }
}
