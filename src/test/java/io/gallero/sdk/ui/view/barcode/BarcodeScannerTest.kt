/*
 * Starts BarcodeScannerActivity under Robolectric with and without the CAMERA permission and
 * drives its camera view. It covers a scene-fed scan, the flash toggle, a delivered result, cancel
 * and the permission flow. A last test runs BarcodeCameraPresenter directly against the shared
 * State.DEFAULT with a navigator that records events. Every started controller is kept so that
 * @After can stop it.
 */
package io.gallero.sdk.ui.view.barcode

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.google.zxing.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.barcode.entity.BarcodeScanningResult.BarcodeItem
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.barcode.BarcodeCameraPresenter.Companion.NAVIGATE_CANCEL_SNAPPING
import io.gallero.sdk.ui.view.barcode.BarcodeCameraPresenter.Companion.NAVIGATE_REQUEST_CAMERA_PERMISSION
import io.gallero.sdk.ui.view.barcode.BarcodeScannerActivity.Companion.BARCODE_RESULT_EXTRA
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collected by start so stop can pause and stop each activity after the test.
     */
    private val started = mutableListOf<ActivityController<*>>()

    // stopped, so that their presenters leave the shared State.DEFAULT
    @After
    fun stop() = started.forEach { it.pause().stop() }

    /**
     * Permission is granted before setup, so the screen's first check sees it. setup runs the
     * lifecycle up to resume.
     */
    private fun start(grant: Boolean = true): BarcodeScannerActivity {
        if (grant) shadowOf(app).grantPermissions(CAMERA)
        return Robolectric.buildActivity(BarcodeScannerActivity::class.java, BarcodeScannerActivity.newIntent(app)).setup().also { started += it }.get()
    }

    /**
     * The fragment is found by its TAG, and its root view is expected to be a BarcodeCameraView.
     */
    private fun view(a: BarcodeScannerActivity) =
            a.supportFragmentManager.findFragmentByTag(BarcodeCameraFragment.TAG)!!.view as BarcodeCameraView

    @Test
    fun qrCodeSeenEndsLicenceInvalid() {
        // The scene file is set before start and cleared before the asserts, so a failing assert
        // cannot leave it set for later tests.
        System.setProperty("camera.scene", File("src/test/resources/scenes/qr.jpg").absolutePath)
        val a = start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        System.clearProperty("camera.scene")
        assertTrue(a.isFinishing)
        // After 600 ms of looper time the screen is expected to be finishing with result code 501.
        assertEquals(501, shadowOf(a).resultCode)
    }

    @Test
    fun behindTheCheckFlashCancelAndResult() {
        val a = start()
        val v = view(a)
        assertEquals(View.GONE, v.permissionView.visibility)
        val flash = v.flashButton.isChecked
        v.flashButton.performClick()
        assertEquals(!flash, v.flashButton.isChecked)
        // The second click restores the flash to what it was, because State.DEFAULT is shared.
        v.flashButton.performClick()
        // A listener call stands in for a camera detection, and the activity must return the
        // result under BARCODE_RESULT_EXTRA with RESULT_OK.
        v.listener!!.barcodeScanned(BarcodeScanningResult(listOf(BarcodeItem("T", BarcodeFormat.EAN_13))))
        assertEquals(RESULT_OK, shadowOf(a).resultCode)
        val r = shadowOf(a).resultIntent.getParcelableExtra<BarcodeScanningResult>(BARCODE_RESULT_EXTRA)!!
        assertEquals("T", r.barcodes.single().text)
        // A second activity is needed, because the first has already finished with a result.
        val b = start()
        view(b).cancelButton.performClick()
        assertTrue(b.isFinishing)
        assertEquals(RESULT_CANCELED, shadowOf(b).resultCode)
    }

    @Test
    fun permission() {
        // Without the permission the screen shows its permission view and asks for CAMERA.
        val a = start(false)
        val v = view(a)
        assertEquals(View.VISIBLE, v.permissionView.visibility)
        val req = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), req.requestedPermissions)
        v.enableCameraButton.performClick()
        // The enable button opens the app's system settings page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        shadowOf(app).grantPermissions(CAMERA)
        // Grant result 0 is PackageManager.PERMISSION_GRANTED. The permission is also granted on
        // the shadow app so the next check passes, and idle lets the view update.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, v.permissionView.visibility)
    }

    @Test
    fun presenterBranches() {
        val ev = mutableListOf<Any>()
        val p = BarcodeCameraPresenter(CheckCameraPermissionUseCase(app), object : Navigator {
            override fun navigate(event: Any) { ev += event }
        })
        // The same shared State object the presenter writes to, read here to observe it.
        val s = IBarcodeCameraView.State.DEFAULT
        // Set before resume, and the value is expected to show up once the presenter resumes.
        p.setFlashEnabled(true)
        p.resume(object : IBarcodeCameraView {
            override var listener: IBarcodeCameraView.Listener? = null
            override fun updateState(state: IBarcodeCameraView.State) {}
        })
        assertTrue(s.flash.value!!)
        p.onFlashClicked()
        assertFalse(s.flash.value!!)
        // A null result and an empty result with error code 7 both go through barcodeScanned.
        p.barcodeScanned(null)
        p.barcodeScanned(BarcodeScanningResult(emptyList(), 7))
        p.onCancelClicked()
        s.cameraOpened.onNext(Signal.signal())
        p.pause()
        // Called after pause.
        p.checkCameraPermission()
        // The whole sequence must produce exactly these two navigations in this order, so none of
        // the other calls navigates.
        assertEquals(listOf<Any>(NAVIGATE_REQUEST_CAMERA_PERMISSION, NAVIGATE_CANCEL_SNAPPING), ev)
    }
}
