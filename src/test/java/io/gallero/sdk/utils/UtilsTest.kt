/*
 * Robolectric tests for small helpers. They cover the polygon helpers, which work in 0..1
 * coordinates, and ViewUtils saving and restoring a view's transformation. They also cover fitting
 * a bitmap or a rect into a view's padded area at a rotation, the animation listeners, and
 * resolving a theme attribute to a resource id. Each test builds its own View or animator on the
 * test application, so no state passes between tests.
 */
package io.gallero.sdk.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.view.ContextThemeWrapper
import android.view.View
import io.gallero.sdk.R
import io.gallero.sdk.ui.utils.getResourceId
import io.gallero.sdk.utils.PolygonHelper.Companion.approximatePolygonAspectRatio
import io.gallero.sdk.utils.PolygonHelper.Companion.rotatePolygon
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Turns flat x, y values into points, so pts(.1f, .2f) is the single point (.1, .2); an odd
     * count leaves a last chunk of one value, and reading it[1] throws.
     */
    private fun pts(vararg f: Float) = f.toList().chunked(2).map { PointF(it[0], it[1]) }
    /**
     * zip stops at the shorter list, so only the shared prefix is compared, each coordinate to
     * within 1e-5.
     */
    private fun assertPts(e: List<PointF>, a: List<PointF>) = e.zip(a).forEach { (p, q) ->
        assertEquals(p.x, q.x, 1e-5f); assertEquals(p.y, q.y, 1e-5f) }

    @Test fun polygons() {
        // Compared as a set, so the four unit-square corners must all be present but their order
        // is not checked.
        assertEquals(setOf(0f to 0f, 1f to 0f, 1f to 1f, 0f to 1f), PolygonHelper.getFulPolygon().map { it.x to it.y }.toSet())
        val q = pts(.1f, .2f, .5f, .2f, .5f, .6f, .1f, .6f)
        // A 90 degree turn maps (x, y) to (1 - y, x), so (.1, .6) goes to (.4, .1). The expected
        // list starts at that new top-left corner, so the order is checked as well as the
        // positions.
        assertPts(pts(.4f, .1f, .8f, .1f, .8f, .5f, .4f, .5f), rotatePolygon(q, 90f))
        // At 180 degrees (x, y) goes to (1 - x, 1 - y): (.5, .6) becomes (.5, .4), which again
        // comes first.
        assertPts(pts(.5f, .4f, .9f, .4f, .9f, .8f, .5f, .8f), rotatePolygon(q, 180f))
        assertPts(q, rotatePolygon(q))
        // q is .4 by .4 in 0..1 coordinates, which on a 1000 by 500 image is 400 by 200, a ratio
        // of 2; with 270 the sides swap, giving 200 / 400 = .5.
        assertEquals(2f, approximatePolygonAspectRatio(q, 1000, 500, 0), 1e-4f)
        assertEquals(.5f, approximatePolygonAspectRatio(q, 1000, 500, 270), 1e-4f)
        // The full polygon gives back the image's own ratio, 1000 / 500 = 2.
        assertEquals(2f, approximatePolygonAspectRatio(PolygonHelper.getFulPolygon(), 1000, 500, 0), 1e-4f)
    }

    @Test fun transformationIsSavedAndRestored() {
        val v = View(app).apply { translationX = 3f; scaleY = 2f; rotation = 90f; alpha = .5f }
        // Restoring before anything is saved must leave the view as it is; otherwise the save
        // below would record defaults and the final check would fail.
        ViewUtils.restoreViewTransformation(v)
        ViewUtils.saveViewTransformation(v)
        v.apply { translationX = 0f; scaleY = 1f; rotation = 0f; alpha = 1f }
        ViewUtils.restoreViewTransformation(v)
        assertEquals(listOf(3f, 0f, 1f, 2f, 90f, .5f), v.run { listOf(translationX, translationY, scaleX, scaleY, rotation, alpha) })
        // Restore works through the view's tag, so replacing the tag with a plain string makes it
        // throw instead of restoring.
        v.tag = "other"
        assertThrows(IllegalStateException::class.java) { ViewUtils.restoreViewTransformation(v) }
    }

    @Test fun rectIsFittedToTheContentArea() {
        // The padding leaves a content area of 800 by 1000.
        val v = View(app).apply { setPadding(50, 0, 50, 0); layout(0, 0, 900, 1000) }
        val b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // A 400 by 200 bitmap fits at min(800 / 400, 1000 / 200) = 2. Turned 90 degrees it is 200
        // by 400, so the scale is min(4, 2.5) = 2.5. With no bitmap the scale is 1.
        assertEquals(2f, ViewUtils.fitBitmapToView(b, v, 0f), 1e-4f)
        assertEquals(2.5f, ViewUtils.fitBitmapToView(b, v, 90f), 1e-4f)
        assertEquals(1f, ViewUtils.fitBitmapToView(null, v, 90f))
        val r = RectF(0f, 0f, 400f, 200f)
        // Turned 90 degrees, the rect swaps its sides to 200 by 400 and, unlike the bitmap, is not
        // scaled.
        ViewUtils.fitRectToView(v, 90f, r)
        assertEquals(200f to 400f, r.width() to r.height())
    }

    @Test fun animationListenersFinishOncePerStart() {
        val a = ValueAnimator()
        var n = 0
        val l = object : ViewUtils.DefaultAnimationListener() { override fun onAnimationFinished(animator: Animator) { n++ } }
        // A cancel followed by two ends counts as one finish; a new start arms the listener for
        // one more.
        l.onAnimationStart(a); l.onAnimationCancel(a); l.onAnimationEnd(a); l.onAnimationEnd(a)
        assertEquals(1, n)
        l.onAnimationStart(a); l.onAnimationEnd(a)
        assertEquals(2, n)
        // The view starts in software rather than in the NONE a fresh view has, so the checks show
        // that each end puts back the type held before the start; two rounds show it does so every
        // time.
        val v = View(app).apply { setLayerType(View.LAYER_TYPE_SOFTWARE, null) }
        val h = ViewUtils.HardwareLayerAnimationListener(v)
        repeat(2) {
            h.onAnimationStart(a)
            assertEquals(View.LAYER_TYPE_HARDWARE, v.layerType)
            h.onAnimationEnd(a)
            assertEquals(View.LAYER_TYPE_SOFTWARE, v.layerType)
        }
    }

    @Test fun themeAttributeResolvesToItsResource() {
        val t = ContextThemeWrapper(app, R.style.GalleroTheme)
        // The attribute resolves to the id of the color resource, not to its value; an attribute
        // that resolves to no resource gives 0.
        assertEquals(R.color.colorAccent, t.getResourceId(androidx.appcompat.R.attr.colorAccent))
        assertEquals(0, t.getResourceId(android.R.attr.windowSplashScreenAnimatedIcon))
    }
}
