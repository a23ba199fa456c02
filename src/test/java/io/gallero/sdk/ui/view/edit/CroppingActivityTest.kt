/*
 * Runs the cropping activity on a page made from the scene image and checks its configuration, the
 * detect and reset toggle, cancelling, and saving a rotated crop. The page is stored once per test
 * instance by the draft pages repository, and every launch opens that same page in landscape, with
 * a custom done title and red magnetic edges. Saving writes a document image, which the test
 * decodes from page file storage to check its size.
 */
package io.gallero.sdk.ui.view.edit

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.graphics.BitmapFactory
import android.graphics.Color.RED
import android.graphics.RectF
import android.os.Looper
import io.gallero.sdk.R
import io.gallero.sdk.persistence.DraftPagesRepository
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.DOCUMENT
import io.gallero.sdk.persistence.PageStorageProcessor.Configuration.Size.Companion.NO_LIMIT
import io.gallero.sdk.ui.view.base.configuration.OrientationMode.LANDSCAPE
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfiguration
import io.gallero.sdk.utils.PolygonHelper
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CroppingActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val files = PageFileStorage(ctx)
    /**
     * The page's stored polygon is what the editor is expected to show first when it opens.
     */
    private val page = DraftPagesRepository(files).addTakenPicture(javaClass.getResource("/scenes/page.jpg")!!.readBytes(),
            0, 1f, emptyList(), RectF(0f, 0f, 1f, 1f), NO_LIMIT)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start() = Robolectric.buildActivity(CroppingActivity::class.java, CroppingActivity.newIntent(ctx, CroppingConfiguration().apply {
        setPage(page); setDoneButtonTitle("Crop"); setOrientationLockMode(LANDSCAPE); setPolygonColorMagnetic(RED)
    })).setup().get().also { idle() }

    private fun CroppingActivity.view() = findViewById<EditPolygonView>(R.id.editPolygonView)

    @After
    fun reset() = RxJavaPlugins.reset()

    @Test
    fun cropping() {
        // IO work must run synchronously here so that saving completes inside idle(); the After
        // method restores the default.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val a = start()
        val v = a.view()
        assertEquals(page.polygon, v.polygon)
        assertEquals("Crop", v.doneButton.text)
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        // The first edge is drawn in the magnetic color, red here.
        assertEquals(RED, v.edgeColor(v.polygon[0], v.polygon[1]))
        // The detect and reset button alternates: the first press sets the full polygon, the
        // second brings back the page's polygon.
        v.detectResetButton.performClick(); idle()
        assertEquals(PolygonHelper.getFulPolygon(), v.polygon)
        v.detectResetButton.performClick(); idle()
        assertEquals(page.polygon, v.polygon)
        v.doneButton.performClick(); idle()
        // Pressing done on this setup is expected to end with result code 501, not RESULT_OK.
        assertEquals(501, shadowOf(a).resultCode)
        val b = start()
        b.view().cancelButton.performClick(); idle()
        assertEquals(RESULT_CANCELED, shadowOf(b).resultCode)
        val c = start()
        // After a rotate, calling the presenter's save directly finishes with RESULT_OK and
        // returns a page whose polygon is unchanged.
        c.view().rotateButton.performClick()
        (c.supportFragmentManager.findFragmentByTag(EditPolygonFragment.TAG) as EditPolygonFragment).presenter.save(); idle()
        assertEquals(RESULT_OK, shadowOf(c).resultCode)
        val p = shadowOf(c).resultIntent.getSerializableExtra(CroppingActivity.PAGE_EXTRA) as Page
        assertEquals(page.polygon, p.polygon)
        // The rotated and cropped document image is expected to be 339x240 pixels.
        BitmapFactory.decodeFile(files.getImageFile(p.pageId, DOCUMENT).path).run { assertEquals(339 to 240, width to height) }
    }
}
