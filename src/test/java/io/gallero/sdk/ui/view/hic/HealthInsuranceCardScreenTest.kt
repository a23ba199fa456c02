/*
 * Exercises the health insurance card scanner activity and its camera fragment: the licence check
 * on the first frame, results handed to the presenter, the camera permission flow, flash state
 * across recreation, and configuration keys. start may grant the camera permission, then builds
 * the activity through newIntent and setup and idles 100 ms. The getters look up the fragment by
 * tag, then its root view and the camera view inside it, on every access, so after a recreate they
 * always reach the current instance. The After method destroys the activity and resets RxJava, so
 * tests share no state.
 */
package io.gallero.sdk.ui.view.hic

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.os.Looper
import android.provider.Settings
import android.view.View
import io.gallero.hicscanner.model.HealthInsuranceCardField
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult as Result
import io.gallero.sdk.R
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.hic.configuration.HealthInsuranceCardScannerConfiguration
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import net.doo.snap.camera.GalleroCameraView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HealthInsuranceCardScreenTest {
    /**
     * Set by start; every test must call start first, or the getters and the After method fail.
     */
    private lateinit var c: ActivityController<HealthInsuranceCardScannerActivity>
    private val a get() = c.get()
    private val fragment get() = a.supportFragmentManager.findFragmentByTag("HealthInsuranceCardCameraFragmentTAG") as HealthInsuranceCardCameraFragment
    private val v get() = fragment.view as HealthInsuranceCardCameraView
    private val cam get() = v.findViewById<GalleroCameraView>(R.id.camera)

    /**
     * IO work runs synchronously on the calling thread.
     */
    @Before fun io() { RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() } }

    /**
     * Takes the activity to destroyed before resetting the scheduler hooks.
     */
    @After fun end() { c.pause().stop().destroy(); RxJavaPlugins.reset() }

    /**
     * With grant false the permission stays ungranted, which the permission test depends on.
     */
    private fun start(grant: Boolean = true, conf: HealthInsuranceCardScannerConfiguration = HealthInsuranceCardScannerConfiguration()) {
        if (grant) shadowOf(getApplication()).grantPermissions(CAMERA)
        c = Robolectric.buildActivity(HealthInsuranceCardScannerActivity::class.java,
                HealthInsuranceCardScannerActivity.newIntent(getApplication(), conf)).setup()
        idle(100)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Finishing and result code are checked as one pair, so a failure shows both.
     */
    private fun assertEnd(code: Int) = assertEquals(true to code, a.isFinishing to shadowOf(a).resultCode)

    @Test fun firstFrameEndsWithLicenceInvalid() {
        start()
        assertEquals(View.GONE, v.permissionView.visibility)
        assertEquals(false, a.isFinishing)
        // After 500 ms the first frame has been handled: the status shows the default failed text
        // and the activity finishes with RESULT_LICENSE_INVALID.
        idle(500)
        assertEquals("No card found", v.status.text.toString())
        assertEnd(HealthInsuranceCardScannerActivity.RESULT_LICENSE_INVALID)
    }

    @Test fun resultsBehindLicenceCheck() {
        start()
        val p = fragment.presenter
        val fields = listOf(HealthInsuranceCardField(0, "Muster", 0.9), HealthInsuranceCardField(6, "123", 0.8))
        // A result built with 2 and one built with 0 but errorCode 3 both leave the screen open;
        // only the one built with 0 and no error code finishes it with RESULT_OK.
        p.healthInsuranceCardScanned(Result(fields, 2, null))
        p.healthInsuranceCardScanned(Result(fields, 0, null).apply { errorCode = 3 })
        assertEquals(false, a.isFinishing)
        p.healthInsuranceCardScanned(Result(fields, 0, null))
        assertEnd(RESULT_OK)
        val out = shadowOf(a).resultIntent.getParcelableArrayListExtra<HealthInsuranceCardField>(HealthInsuranceCardScannerActivity.EXTRACTED_FIELDS_EXTRA)!!
        // Fields are compared by type and value only.
        assertEquals(fields.map { it.type to it.value }, out.map { it.type to it.value })
    }

    @Test fun permissionDenied() {
        start(grant = false)
        assertEquals(View.VISIBLE, v.permissionView.visibility)
        // The permission was requested on launch; its request code is reused below.
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(CAMERA), req.requestedPermissions.toList())
        v.enableCameraButton.performClick()
        val settings = shadowOf(a).nextStartedActivity
        // Settings are opened for this app through a package: URI holding its package name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:" + a.packageName, settings.action to settings.dataString)
        shadowOf(getApplication()).grantPermissions(CAMERA)
        // Granting and then reporting a granted result hides the permission view after idling.
        a.onRequestPermissionsResult(req.requestCode, arrayOf(CAMERA), intArrayOf(0))
        idle(50)
        assertEquals(View.GONE, v.permissionView.visibility)
    }

    @Test fun flashAndCancelAcrossRecreation() {
        start()
        // The starting flash state is whatever the default is; the test relies only on it being
        // toggled.
        val f = cam.isFlashEnabled
        v.flashButton.performClick()
        // The flash state must survive recreation in both the camera view and the checked button.
        c.recreate()
        idle(100)
        assertEquals(!f to !f, cam.isFlashEnabled to v.flashButton.isChecked)
        v.flashButton.performClick()
        assertEquals(f to f, cam.isFlashEnabled to v.flashButton.isChecked)
        v.cancelButton.performClick()
        assertEnd(RESULT_CANCELED)
    }

    @Test fun configurationKeys() {
        // Uses the opposite of the view state's default flash value, so the assertion proves the
        // configured value was applied.
        val flash = !IHealthInsuranceCardCameraView.State.DEFAULT.flash.value!!
        start(conf = HealthInsuranceCardScannerConfiguration().apply {
            setFlashEnabled(flash)
            setOrientationLockMode(CameraOrientationMode.LANDSCAPE)
            setTopBarBackgroundColor(1); setTopBarButtonsColor(2); setCameraOverlayColor(3)
            setFinderLineWidth(9); setFinderLineColor(4); setFinderTextHintColor(5)
            setCancelButtonTitle("Back"); setFinderTextHint("Hint"); setEnableCameraExplanationText("Why")
            setEnableCameraButtonTitle("Allow"); setDetectionStatusFailedDetectionText("None")
        })
        assertEquals(flash, cam.isFlashEnabled)
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        val o = v.finderOverlay
        // The configured colors and the finder line width are compared as plain integers with what
        // the views report.
        assertEquals(listOf(1, 2, 3, 9, 4, 5), listOf((v.topBar.background as android.graphics.drawable.ColorDrawable).color,
                v.cancelButton.currentTextColor, o.overlayColor, o.strokeWidth.toInt(), o.strokeColor, v.finderHint.currentTextColor))
        // The top bar button color tints the flash icon with SRC_IN.
        assertEquals(android.graphics.PorterDuffColorFilter(2, android.graphics.PorterDuff.Mode.SRC_IN), v.flashIcon.colorFilter)
        assertEquals(listOf("Back", "Hint", "Why", "Allow"), listOf(v.cancelButton, v.finderHint, v.permissionDescription, v.enableCameraButton).map { it.text.toString() })
        // Once the first frame has been handled, the status shows the configured failed-detection
        // text.
        idle(500)
        assertEquals("None", v.status.text.toString())
    }
}
