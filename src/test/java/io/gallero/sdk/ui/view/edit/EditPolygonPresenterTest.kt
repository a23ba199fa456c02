/*
 * Tests the polygon edit presenter against a real edit view laid out at 480x800. A navigator stub
 * records the last event, and trampoline schedulers make loading and saving finish synchronously.
 * start writes the image bytes as the page's original, sets the page and resumes the presenter on
 * the view. The polygon the view then holds comes from the stored page, from contour detection, or
 * is the full polygon when nothing is found. Corner positions are read from circles drawn on a
 * shadow canvas, and touch events move them before save reports a FinishEdit event.
 */
package io.gallero.sdk.ui.view.edit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import io.gallero.sdk.R
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.ORIGINAL
import io.gallero.sdk.process.PageProcessor
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.utils.PolygonHelper
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers.trampoline
import net.doo.snap.lib.detector.ContourDetector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class EditPolygonPresenterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val files = PageFileStorage(ctx)
    private val scene = javaClass.getResource("/scenes/page.jpg")!!.readBytes()
    /**
     * Last event sent through the navigator; it stays null until a save succeeds.
     */
    private var event: Any? = null
    private val view = (LayoutInflater.from(ctx).inflate(R.layout.fragment_edit_polygon, null) as EditPolygonView).apply {
        // A fixed measure and layout give the view a size, which drawing and touch handling need.
        measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY)); layout(0, 0, 480, 800)
    }

    /**
     * Each call builds a new presenter bound to the same view, so every start replaces the polygon
     * shown.
     */
    private fun start(id: String, image: ByteArray, polygon: List<PointF> = emptyList()) = EditPolygonPresenter(PageProcessor(files), files,
            object : Navigator { override fun navigate(e: Any) { event = e } }, trampoline(), trampoline()).apply {
        // The image file must exist before setPage and resume, because resume loads it.
        files.getImageFile(id, ORIGINAL).writeBytes(image); setPage(Page(id, polygon)); resume(view)
    }

    /**
     * Draws the view into a bitmap and returns the first circle drawn, which the tests use as the
     * first corner handle.
     */
    private fun corner() = shadowOf(Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)).also { view.draw(it) }).getDrawnCircle(0)

    /**
     * Event time and meta state are zero; only the action and the position matter to the view.
     */
    private fun touch(action: Int, x: Float, y: Float) = view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun detect() {
        val stored = listOf(PointF(.1f, .1f), PointF(.5f, .1f), PointF(.5f, .5f), PointF(.1f, .5f))
        start("a", scene, stored)
        // A page that already has a polygon shows it unchanged.
        assertEquals(stored, view.polygon)
        start("b", scene)
        // Without a stored polygon, the view shows what ContourDetector finds in the same original
        // image.
        assertEquals(ContourDetector().run { detect(files.getImageFile("b", ORIGINAL).path); polygonF }, view.polygon)
        // A blank 64x48 JPEG gives no contour, so the full polygon is used.
        val blank = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        start("c", blank.toByteArray())
        assertEquals(PolygonHelper.getFulPolygon(), view.polygon)
    }

    @Test
    fun dragAndSave() {
        val p = start("d", scene)
        p.rotate()
        val c = corner()
        // After the rotate, the first circle lies in the right half of the 480-wide view.
        assertTrue(c.centerX > 240)
        touch(MotionEvent.ACTION_DOWN, c.centerX, c.centerY)
        touch(MotionEvent.ACTION_MOVE, c.centerX + 20, c.centerY + 30)
        touch(MotionEvent.ACTION_UP, c.centerX + 20, c.centerY + 30)
        val m = corner()
        // Dragging by (20, 30) must move that corner by the same amount, within half a pixel.
        assertEquals(c.centerX + 20, m.centerX, 0.5f)
        assertEquals(c.centerY + 30, m.centerY, 0.5f)
        p.save()
        // Save sends a FinishEdit event carrying the polygon as edited in the view.
        assertEquals(view.polygon, (event as EditPolygonPresenter.FinishEdit).page.polygon)
    }

    @After
    fun resetErrorHandler() = RxJavaPlugins.reset()

    @Test
    fun unreadableImage() {
        val errors = mutableListOf<Throwable>()
        // Collects errors sent to the global RxJava handler so the test can require that none
        // escaped.
        RxJavaPlugins.setErrorHandler { errors += it }
        // With invalid image data disallowed, the one-byte image cannot be decoded.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val p = start("e", byteArrayOf(1))
        p.reset()
        p.save()
        // Reset and save on an unreadable image send no event.
        assertEquals(null, event)
        // Replacing the file with the scene lets reset and save succeed on the same presenter.
        files.getImageFile("e", ORIGINAL).writeBytes(scene)
        p.reset()
        p.save()
        assertTrue(event is EditPolygonPresenter.FinishEdit)
        // Neither the failure nor the later success may reach the global error handler.
        assertEquals(emptyList<Throwable>(), errors)
    }
}
