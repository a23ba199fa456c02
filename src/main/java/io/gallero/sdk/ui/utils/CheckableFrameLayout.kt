/*
 * Frame layout that implements Checkable by keeping a flag and adding state_checked to its
 * drawable state while the flag is set. setChecked refreshes the drawable state only when the
 * value changes, and toggle goes through setChecked.
 */
package io.gallero.sdk.ui.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout

/** A frame that can be checked; children with duplicateParentState follow its checked state. */
class CheckableFrameLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), Checkable {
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
        // One extra slot is reserved for the checked state, which mergeDrawableStates writes into
        // when the flag is set.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) View.mergeDrawableStates(state, CHECKED_STATE)
        return state
    }

    internal companion object {
        val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)
    }
}
