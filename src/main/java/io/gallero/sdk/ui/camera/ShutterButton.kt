/*
 * Draws a round shutter as two concentric filled circles, switching between two colour pairs by
 * autoSnapping. Every property change calls invalidate, so the button repaints with the new
 * colours. Click handling is left to listeners set from outside.
 */
package io.gallero.sdk.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The round shutter: an outer ring and an inner disc, in the auto-snapping colours while auto
 * snapping is on and in the manual colours otherwise.
 */
class ShutterButton(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * One paint is reused for both circles; its colour is changed before each draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var autoOuterColor = Color.WHITE
    private var autoInnerColor = Color.rgb(0x1E, 0x88, 0xE5)
    private var manualOuterColor = Color.WHITE
    private var manualInnerColor = Color.LTGRAY

    var autoSnapping = false
        set(value) {
            field = value
            invalidate()
        }

    init {
        // Clickable from the start, so a click listener works without any layout attribute.
        isClickable = true
        contentDescription = "Shutter"
    }

    fun setShutterButtonAutoOuterColor(color: Int) {
        autoOuterColor = color
        invalidate()
    }

    fun setShutterButtonAutoInnerColor(color: Int) {
        autoInnerColor = color
        invalidate()
    }

    fun setShutterButtonManualOuterColor(color: Int) {
        manualOuterColor = color
        invalidate()
    }

    fun setShutterButtonManualInnerColor(color: Int) {
        manualInnerColor = color
        invalidate()
    }

    /**
     * The colours are chosen at draw time, so toggling autoSnapping needs nothing more than a
     * redraw.
     */
    val outerColor get() = if (autoSnapping) autoOuterColor else manualOuterColor
    val innerColor get() = if (autoSnapping) autoInnerColor else manualInnerColor

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The circles fit the shorter side and are centred: a 200x120 view gives radius 60 and an
        // inner radius of 45, leaving a 15-pixel ring.
        val radius = minOf(width, height) / 2f
        paint.color = outerColor
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        paint.color = innerColor
        // The inner disc is painted over the outer one, so only the outer quarter of the radius
        // shows the outer colour.
        canvas.drawCircle(width / 2f, height / 2f, radius * INNER_SHARE, paint)
    }

    private companion object {
        const val INNER_SHARE = 0.75f
    }
}
