/*
 * Drives the document scanner activity under Robolectric against a fixed scene image and checks
 * what it shows and returns. Each test launches the activity with configuration pairs, clicks
 * views by id while advancing the main looper, and reads back the result code and the list of
 * pages in the result intent. Stored page images are decoded from page file storage to check their
 * pixel size. Polygon corners are compared as fractions of the 640x480 scene. Order matters in
 * setUp: the scene property, the trampoline IO scheduler and the camera permission must all be in
 * place before any launch.
 */
package io.gallero.sdk.ui.view.camera

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import io.gallero.sdk.R
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.ORIGINAL
import io.gallero.sdk.persistence.PageStorageProcessor.Configuration.Size
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams as P
import io.gallero.sdk.ui.view.workflow.camera.WorkflowFrameHandler.DetectedFrameData
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import net.doo.snap.camera.CameraPreviewMode
import net.doo.snap.camera.GalleroCameraView
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.ui.PolygonView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.Serializable
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DocumentScannerActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // The image named by camera.scene is what every snap here produces; the assertions below
        // expect its 640x480 size and its fixed polygon.
        System.setProperty("camera.scene", File("src/test/resources/scenes/page.jpg").absolutePath)
        // Trampoline runs IO work synchronously on the calling thread, so a click followed by
        // idle() has finished saving before the assertions run.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        shadowOf(app).grantPermissions(CAMERA)
    }

    /**
     * Restores the default schedulers so the IO override does not carry over into other test
     * classes.
     */
    @After fun tearDown() = RxJavaPlugins.reset()

    /**
     * Advances the main looper clock by ms, 50 by default, and runs the posted tasks that fall
     * due, which delayed UI updates need.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * setup() takes the activity through create, start, resume and visible; each pair's enum key
     * becomes an extra name, and associate keeps the last value for a duplicate key.
     */
    private fun launch(vararg c: Pair<P, Serializable>) = Robolectric.buildActivity(DocumentScannerActivity::class.java,
            DocumentScannerActivity.newIntent(app, c.associate { it.first.key to it.second })).setup()
    private fun start(vararg c: Pair<P, Serializable>) = launch(*c).get()
    /**
     * Idles 50 ms after every click so work posted by one click runs before the next click or
     * assertion.
     */
    private fun Activity.click(id: Int, times: Int = 1) = repeat(times) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.checked(id: Int) = findViewById<CheckableFrameLayout>(id).isChecked
    private fun Activity.result() = shadowOf(this).resultCode
    @Suppress("UNCHECKED_CAST")
    private fun Activity.pages() = shadowOf(this).resultIntent.getSerializableExtra(DocumentScannerActivity.SNAPPED_PAGES_EXTRA) as List<Page>
    /**
     * Decodes the page's stored original image and returns width to height, so tests can check
     * scaling.
     */
    private fun Page.size() = BitmapFactory.decodeFile(PageFileStorage(app).getImageFile(pageId, ORIGINAL).path).let { it.width to it.height }
    /**
     * A tolerance of 0.01 is used because polygon points are fractions of the image size, not
     * pixels.
     */
    private fun assertNear(x: Float, y: Float, p: PointF) { assertEquals(x, p.x, .01f); assertEquals(y, p.y, .01f) }

    @Test fun shutterEndsSinglePageScreenWithStoredPage() {
        val a = start()
        a.click(R.id.shutterBtn)
        // In the default single-page mode one shutter click finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, a.result())
        val page = a.pages().single()
        assertEquals(640 to 480, page.size())
        // Corner 0 at pixel (200, 70) of the 640x480 scene is (0.3125, 0.1458) in relative terms;
        // corner 2 at (440, 410) is (0.6875, 0.8542).
        assertNear(200 / 640f, 70 / 480f, page.polygon[0])
        assertNear(440 / 640f, 410 / 480f, page.polygon[2])
    }

    @Test fun multiPageCounterTogglesAndPageLimit() {
        // The controller is kept so the activity can be recreated later; flash starts on, auto
        // snapping off, and images are scaled by 0.25.
        val ac = launch(P.MULTI_PAGE_ENABLED to true, P.FLASH_ENABLED to true, P.AUTO_SNAPPING_ENABLED to false,
                P.IMAGE_SCALE to 0.25f, P.PAGE_COUNTER_BUTTON_TITLE to "Seiten")
        var a = ac.get()
        // The toggle buttons reflect the configuration: flash and multi-page checked, auto snap
        // unchecked.
        assertEquals(listOf(true, false, true), listOf(R.id.flashBtn, R.id.autoSnapBtn, R.id.multiPageBtn).map { a.checked(it) })
        // Each click toggles its button, which turns flash off on the camera view and auto
        // snapping on.
        a.click(R.id.flashBtn); a.click(R.id.autoSnapBtn)
        assertEquals(false, a.findViewById<GalleroCameraView>(R.id.camera).isFlashEnabled)
        assertEquals(true, a.checked(R.id.autoSnapBtn))
        a.click(R.id.shutterBtn, 2)
        // Recreating after two snaps checks that they survive: still one fragment, not finishing,
        // and the save title shows the count in parentheses.
        a = ac.recreate().get()
        assertEquals(1, a.supportFragmentManager.fragments.size)
        assertEquals(false to "Seiten (2)", a.isFinishing to a.text(R.id.saveBtn))
        a.click(R.id.saveBtn)
        // Both pages were scaled by 0.25, so 640x480 becomes 160x120.
        assertEquals(listOf(160 to 120, 160 to 120), a.pages().map { it.size() })

        // Second run: a cap of two pages and a width limit of 320, with multi-page switched on by
        // a click instead of by configuration.
        val b = start(P.MAX_NUMBER_OF_PAGES to 2, P.DOCUMENT_IMAGE_SIZE_LIMIT to Size(320, 0))
        b.click(R.id.multiPageBtn)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.saveBtn).visibility)
        b.click(R.id.shutterBtn)
        // After the first of the two allowed pages the screen stays open; the second snap reaches
        // the cap and ends it with both pages.
        assertEquals(false, b.isFinishing)
        b.click(R.id.shutterBtn)
        // The limited images keep the scene's aspect ratio, so 640x480 shrinks to 320x240.
        assertEquals(listOf(320 to 240, 320 to 240), b.pages().map { it.size() })
    }

    @Test fun cancelLicenceAndPermission() {
        val a = start()
        a.click(R.id.cancelBtn)
        // Cancel finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED to true, a.result() to a.isFinishing)
        val b = start()
        // With no input at all, 600 ms of looper time are enough for the activity to finish by
        // itself with result code 501.
        idle(600)
        assertEquals(501 to true, b.result() to b.isFinishing)

        // Denying the permission before launch makes the screen show the permission view and
        // request the camera permission.
        shadowOf(app).denyPermissions(CAMERA)
        val c = start()
        val permissionView = c.findViewById<View>(R.id.cameraPermissionView)
        assertEquals(View.VISIBLE, permissionView.visibility)
        assertEquals(listOf(CAMERA), shadowOf(c).lastRequestedPermission.requestedPermissions.toList())
        c.click(R.id.enableCameraBtn)
        // The enable button opens the app details settings screen instead of asking again.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(c).nextStartedActivity.action)
        // Granting first and then giving the fragment a granted result (0 is PERMISSION_GRANTED)
        // hides the permission view.
        shadowOf(app).grantPermissions(CAMERA)
        (c.supportFragmentManager.findFragmentByTag(CameraFragment.TAG) as CameraFragment)
                .onRequestPermissionsResult(CameraFragment.PERMISSIONS_REQUEST_CAMERA, arrayOf(CAMERA), intArrayOf(0))
        assertEquals(View.GONE, permissionView.visibility)
    }

    @Test fun configurationTakesEffect() {
        // Colors are given as small integers so the assertions can compare them directly with what
        // the views report.
        val a = start(P.POLYGON_COLOR to 1, P.POLYGON_LINE_WIDTH to 7, P.TOP_BAR_BUTTONS_ACTIVE_COLOR to 2,
                P.BOTTOM_BAR_BUTTONS_COLOR to 3, P.USER_GUIDANCE_BACKGROUND_COLOR to 4, P.USER_GUIDANCE_TEXT_COLOR to 5,
                P.CANCEL_BUTTON_TITLE to "Abbruch", P.FLASH_BUTTON_TITLE to "Blitz", P.TEXT_HINT_TOO_SMALL to "Näher",
                P.FLASH_BUTTON_HIDDEN to true, P.SHUTTER_BUTTON_HIDDEN to true, P.AUTO_SNAPPING_ENABLED to false,
                P.ORIENTATION_LOCK_MODE to CameraOrientationMode.LANDSCAPE, P.CAMERA_PREVIEW_MODE to CameraPreviewMode.FIT_IN,
                P.AUTO_SNAPPING_SENSITIVITY to 0.5f, P.IGNORE_BAD_ASPECT_RATIO to true,
                P.ACCEPTED_ANGLE_SCORE to 50.0, P.ACCEPTED_SIZE_SCORE to 10.0)
        val polygon = listOf(PointF(.1f, .1f), PointF(.9f, .1f), PointF(.9f, .9f), PointF(.1f, .9f))
        // Feeds a too-small detection straight into the camera view, which triggers the matching
        // hint and polygon drawing without a real frame.
        a.findViewById<CameraView>(R.id.cameraView).handleResult(DetectedFrameData(DetectionResult.OK_BUT_TOO_SMALL, polygon))
        // One millisecond of idling runs the posted UI update.
        idle(1)
        val pv = a.findViewById<PolygonView>(R.id.polygonView)
        assertEquals(listOf(polygon, 1, 7f), listOf(pv.polygon, pv.currentStrokeColor, pv.strokeWidth))
        assertEquals(listOf("Abbruch", "Blitz", "Näher"), listOf(R.id.cancelBtn, R.id.flash_text_view, R.id.hint).map { a.text(it) })
        // The hint background is a gradient whose two color stops both carry the guidance
        // background color.
        assertArrayEquals(intArrayOf(4, 4), (a.findViewById<View>(R.id.hint).background as GradientDrawable).colors)
        assertEquals(listOf(3, 5), listOf(R.id.cancelBtn, R.id.hint).map { a.findViewById<TextView>(it).currentTextColor })
        // The active top bar color applies only to the checked state of the flash label.
        assertEquals(2, a.findViewById<TextView>(R.id.flash_text_view).textColors.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
        // Flash and shutter are hidden by their flags; the expected list also has the auto snap
        // button gone, leaving only multi-page visible.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE),
                listOf(R.id.flashBtn, R.id.shutterBtn, R.id.autoSnapBtn, R.id.multiPageBtn).map { a.findViewById<View>(it).visibility })
        // The auto snap toggle is expected to be checked here even though the configuration passed
        // false.
        assertEquals(true, a.checked(R.id.autoSnapBtn))
        assertEquals(CameraPreviewMode.FIT_IN, a.findViewById<GalleroCameraView>(R.id.camera).previewMode)
        // The lock mode reaches the activity as its requested orientation through the mode's
        // screenOrientation value.
        assertEquals(CameraOrientationMode.LANDSCAPE.screenOrientation, a.requestedOrientation)
    }
}
