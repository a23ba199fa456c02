/*
 * Robolectric tests that run WorkflowScannerActivity through a two-step workflow, a document page
 * and then a barcode. The camera view is fed from the image file named by the camera.scene
 * property. setUp and tearDown wrap each test with that property, the camera permission and an io
 * scheduler that runs work at once. One test lets the first preview frame arrive and expects the
 * activity to finish with code 501. The other never lets a frame arrive: it takes one picture per
 * step with the shutter and checks the returned workflow, both as sent and after a trip through a
 * Parcel.
 */
package io.gallero.sdk.ui.view.workflow

import android.Manifest
import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.TextView
import io.gallero.sdk.R
import io.gallero.sdk.ui.entity.workflow.*
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WorkflowScannerActivityTest {
    /**
     * The tests step the main looper by hand: idle runs what is due now, and idleFor also moves
     * the clock forward.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        // Trampoline runs io work on the calling thread as it is scheduled, so its results are in
        // place by the time the looper is idled.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The camera view reads this file once, when it first needs it, and serves it both as
        // every preview frame and as the JPEG of every picture; with the property unset it uses a
        // blank grey image instead.
        System.setProperty("camera.scene", File("src/test/resources/scenes/page.jpg").absolutePath)
    }

    @After
    fun tearDown() {
        // Undone after each test so the trampoline and the scene do not carry over into other
        // tests run in the same JVM.
        RxJavaPlugins.reset()
        System.clearProperty("camera.scene")
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, which
     * attaches the camera view: the view opens at once and schedules its first frame 500 ms later.
     */
    private fun launch(): WorkflowScannerActivity = Robolectric.buildActivity(WorkflowScannerActivity::class.java,
            WorkflowScannerActivity.newIntent(RuntimeEnvironment.getApplication(), Workflow(listOf(
                    ScanDocumentPageWorkflowStep("Document", "Scan the page"), ScanBarCodeWorkflowStep("Barcode", "Scan the code"))),
                    emptyMap(), HashMap())).setup().get()

    @Test
    fun firstFrameEndsWithLicenceInvalid() {
        val activity = launch()
        // idle runs only what is due now, so the first step's finder is shown but no frame has
        // been delivered yet.
        looper.idle()
        assertEquals("Document", activity.findViewById<TextView>(R.id.finder_title).text.toString())
        // 500 ms is exactly the camera view's frame interval, so moving the clock this far
        // delivers the first frame, after which the activity must be finishing with 501.
        looper.idleFor(Duration.ofMillis(500))
        assertTrue(activity.isFinishing)
        assertEquals(501, shadowOf(activity).resultCode)
    }

    @Test
    fun shutterOnEachStepEndsWithTheWorkflow() {
        // Gives every data source a default media info, which Robolectric's media player shadow
        // needs before a player can be set up on that source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val activity = launch()
        // Each click makes the camera view post a picture to the main looper, and idle delivers it
        // so the step completes before the next click. The clock never moves, so no preview frame
        // arrives, unlike in the first test.
        repeat(2) {
            activity.findViewById<View>(R.id.shutterBtn).performClick()
            looper.idle()
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val sent = shadowOf(activity).resultIntent.getParcelableExtra<Workflow>(WorkflowScannerActivity.WORKFLOW_EXTRA)!!
        // Writes the workflow into a Parcel and reads it back to check that it can be parceled;
        // setDataPosition(0) rewinds so the read starts at the written data.
        val workflow = Parcel.obtain().run {
            writeParcelable(sent, 0)
            setDataPosition(0)
            readParcelable<Workflow>(Workflow::class.java.classLoader)!!
        }
        assertEquals(listOf("Document", "Barcode"), workflow.stepResults.map { it.step.title })
        // The page id must come through parceling unchanged.
        assertEquals(sent.stepResults[0].capturedPage!!.pageId, workflow.stepResults[0].capturedPage!!.pageId)
        assertTrue(workflow.stepResults[1] is BarCodeWorkflowStepResult)
        // single() fails unless exactly one player was created over both shots, and that player
        // must be left started.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
    }
}
