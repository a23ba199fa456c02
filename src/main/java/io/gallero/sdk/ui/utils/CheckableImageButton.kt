/*
 * Image button that is Checkable in the same way as CheckableFrameLayout, reusing that class's
 * checked state array. It also tints its image from an optional colour state list. When a list is
 * set, and whenever the drawable state changes, applyColor picks the colour for the current state
 * and applies it as a SRC_IN colour filter.
 */
package io.gallero.sdk.ui.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.ImageButton

/** An image button that can be checked and tints its image by a colour state list. */
class CheckableImageButton(context: Context, attrs: AttributeSet? = null) : ImageButton(context, attrs), Checkable {
    private var checked = false
    private var colorStateList: ColorStateList? = null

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

    /**
     * Overload of ImageView's setColorFilter that keeps the list, so later state changes tint the
     * image again.
     */
    fun setColorFilter(colorStateList: ColorStateList) {
        this.colorStateList = colorStateList
        applyColor()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) View.mergeDrawableStates(state, CheckableFrameLayout.CHECKED_STATE)
        return state
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        applyColor()
    }

    private fun applyColor() {
        // Falls back to the list's default colour when no entry matches the state; with no list
        // set it does nothing.
        colorStateList?.let { setColorFilter(it.getColorForState(drawableState, it.defaultColor), PorterDuff.Mode.SRC_IN) }
    }
}
