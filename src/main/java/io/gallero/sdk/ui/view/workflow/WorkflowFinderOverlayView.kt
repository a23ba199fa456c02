/*
 * Works out a centred finder rectangle from a page aspect ratio and draws it as an outline over a
 * dimmed surround. setFinderAspectRatio stores the finder as fractions of the view size it is
 * given, then invalidates. onDraw scales those fractions by the view's current size, so the drawn
 * shape keeps the ratio only while the view has the size that was passed in. The colour and width
 * setters change the two shared Paint objects and redraw.
 */
package io.gallero.sdk.ui.view.workflow

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import net.doo.snap.lib.detector.PageAspectRatio

/**
 * Dims the camera outside the finder and outlines the finder: a centred rectangle of the given
 * aspect ratio, or none.
 */
class WorkflowFinderOverlayView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = STROKE_WIDTH
        color = Color.WHITE
    }
    /**
     * Half-transparent black, used only for the four rectangles around the finder.
     */
    private val overlayPaint = Paint().apply { color = Color.argb(0x80, 0, 0, 0) }

    /** The finder in 0..1 view coordinates, or null. */
    var finder: RectF? = null
        /**
         * Only setFinderAspectRatio changes it, so the fractions always come from the last ratio
         * and size given there.
         */
        private set

    fun setStrokeColor(color: Int) {
        strokePaint.color = color
        invalidate()
    }

    fun setOverlayColor(color: Int) {
        overlayPaint.color = color
        invalidate()
    }

    val strokeColor get() = strokePaint.color
    val strokeWidth get() = strokePaint.strokeWidth
    val overlayColor get() = overlayPaint.color

    fun setStrokeWidth(width: Int) {
        strokePaint.strokeWidth = width.toFloat()
        invalidate()
    }

    fun setFinderAspectRatio(aspectRatio: PageAspectRatio?, viewWidth: Int, viewHeight: Int) {
        // A null ratio or a zero-sized view leaves no finder, and onDraw then draws nothing at
        // all. invalidate still runs, so clearing the ratio also removes the dimming already
        // drawn.
        finder = aspectRatio?.takeIf { viewWidth > 0 && viewHeight > 0 }?.let { ratio ->
            var width = FINDER_SHARE * viewWidth
            var height = (width * ratio.height / ratio.width).toFloat()
            // Width is fitted first and height second. In a 1000x2000 view, ratio 240x340 gives
            // 800x1133, which fits. In a 2000x1000 view the height 2267 is cut to 800, and the
            // width becomes 565.
            if (height > FINDER_SHARE * viewHeight) {
                height = FINDER_SHARE * viewHeight
                width = (height * ratio.width / ratio.height).toFloat()
            }
            // Each margin is a fraction of its axis, e.g. (1000 - 800) / 2 / 1000 = 0.1, so right
            // = 1 - left keeps the finder centred.
            val left = (viewWidth - width) / 2 / viewWidth
            val top = (viewHeight - height) / 2 / viewHeight
            RectF(left, top, 1 - left, 1 - top)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = finder ?: return
        val l = rect.left * width
        val t = rect.top * height
        val r = rect.right * width
        val b = rect.bottom * height
        // Full-width bands above and below, then side pieces only between t and b, tile the
        // outside without overlap, so the translucent colour is never laid on twice.
        canvas.drawRect(0f, 0f, width.toFloat(), t, overlayPaint)
        canvas.drawRect(0f, b, width.toFloat(), height.toFloat(), overlayPaint)
        canvas.drawRect(0f, t, l, b, overlayPaint)
        canvas.drawRect(r, t, width.toFloat(), b, overlayPaint)
        canvas.drawRect(l, t, r, b, strokePaint)
    }

    private companion object {
        const val FINDER_SHARE = 0.8f
        const val STROKE_WIDTH = 4f
    }
}
