/*
 * Runs each workflow step type through WorkflowScannersFactory on a synthetic NV21 page frame and
 * on a JPEG photo. It checks the result type for each step, the contour states that aspect ratios
 * and finder rectangles produce, and the finder rectangle worked out for a rotated image.
 * CustomStep, CustomScanner and Reject show that scanners can be added by class, that an
 * unregistered step fails with IOException, and that a rejecting validator ends detection with its
 * error.
 */
package io.gallero.sdk.ui.entity.workflow

import android.content.Context
import android.graphics.*
import android.os.Parcel
import io.gallero.sdk.ui.view.interactor.WorkflowDetectionUseCase
import io.gallero.sdk.ui.view.interactor.WorkflowDetectionUseCase.InvalidDetectionResult
import net.doo.snap.camera.PreviewBuffer.FrameHandler.Frame
import net.doo.snap.lib.detector.DetectionResult.*
import net.doo.snap.lib.detector.PageAspectRatio
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.io.File
import java.io.IOException

/** 640x480 NV21, dark, with a bright page at x 200..440, y 70..410. */
fun pageFrame(orientation: Int = 0, finder: Rect? = null) = Frame(ByteArray(460800) {
    (if (it < 307200 && it % 640 in 200 until 440 && it / 640 in 70 until 410) 240 else 64).toByte()
}, 640, 480, orientation, null, finder, 30, 30)

/**
 * Accepts everything by default; Reject can be passed in to make validation fail.
 */
class CustomStep(v: WorkflowStep.WorkflowStepValidationHandler<*> = AcceptAllValidation) :
        WorkflowStep("", "", emptyList(), false, false, v) {
    // Nothing is written, since these tests never parcel the step.
    override fun writeToParcel(dest: Parcel, flags: Int) {}
    override fun describeContents() = 0
}

/**
 * Gives a basic result for both frames and captured images, so only the registration is being
 * tested.
 */
class CustomScanner(c: Context, s: WorkflowStep) : WorkflowScanner(c, s) {
    override fun scanOnCameraFrame(frame: Frame) = BasicWorkflowStepResult(workflowStep)
    override fun scanOnCapturedImage(capturedImage: ByteArray, imageOrientation: Int, finderRect: RectF?) =
            BasicWorkflowStepResult(workflowStep)
}

object Reject : WorkflowStep.WorkflowStepValidationHandler<WorkflowStepResult> {
    /**
     * Always rejects, with error code 3 and TOAST mode.
     */
    override fun invoke(r: WorkflowStepResult) = WorkflowStepError(3, "No", WorkflowStepError.ShowMode.TOAST)
}

@RunWith(RobolectricTestRunner::class)
class WorkflowScannersFactoryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val jpeg = File("src/test/resources/scenes/page.jpg").readBytes()
    /**
     * A new factory per call, so only the explicit shared factory carries state from one step to
     * the next.
     */
    private fun factory() = WorkflowScannersFactory(ctx, null, null)
    private fun WorkflowScannersFactory.onFrame(s: WorkflowStep, f: Frame = pageFrame()) = scannerForStep(s).scanOnCameraFrame(f)
    private fun WorkflowScannersFactory.onImage(s: WorkflowStep, finder: RectF? = null) =
            scannerForStep(s).scanOnCapturedImage(jpeg, 0, finder)

    /**
     * Runs a document-page step with the given required ratios on the frame and returns only its
     * detection state.
     */
    private fun doc(ratios: List<PageAspectRatio>, f: Frame, factory: WorkflowScannersFactory = factory()) =
            (factory.onFrame(ScanDocumentPageWorkflowStep(requiredAspectRatios = ratios), f) as ContourDetectorWorkflowStepResult).detectionResult

    @Test
    fun documentPageOnFrames() {
        val r = factory().onFrame(ScanDocumentPageWorkflowStep()) as ContourDetectorWorkflowStepResult
        assertEquals(OK, r.detectionResult)
        // 200 / 640 is the left edge of the bright page in pageFrame's luma plane, which is the
        // first 640 * 480 = 307200 of its 460800 bytes.
        assertEquals(200 / 640f, r.polygon[0].x, 0.01f)
        // 240x340 is the page's own size, 440 - 200 by 410 - 70.
        val page = listOf(PageAspectRatio(240.0, 340.0))
        assertEquals(OK, doc(page, pageFrame(0, Rect(200, 70, 440, 410))))
        // This finder is smaller than the page, and the result is OK_OFF_CENTER.
        assertEquals(OK_OFF_CENTER, doc(page, pageFrame(0, Rect(260, 120, 380, 360))))
        // This finder is far larger than the page, and the result is OK_BUT_TOO_SMALL.
        assertEquals(OK_BUT_TOO_SMALL, doc(page, pageFrame(0, Rect(100, 10, 540, 470))))
        // Without required ratios the same large finder gives OK.
        assertEquals(OK, doc(emptyList(), pageFrame(0, Rect(100, 10, 540, 470))))
        val turned = listOf(PageAspectRatio(340.0, 240.0))
        assertEquals(OK_BUT_BAD_ASPECT_RATIO, doc(turned, pageFrame()))
        // At orientation 90 the 340x240 ratio matches, with the finder given as the page rectangle
        // with x and y swapped.
        assertEquals(OK, doc(turned, pageFrame(90, Rect(70, 200, 410, 440))))
        val shared = factory()
        assertEquals(OK_BUT_BAD_ASPECT_RATIO, doc(turned, pageFrame(), shared))
        // The same factory with no ratios gives OK again, so the earlier step's ratios do not
        // stick.
        assertEquals(OK, doc(emptyList(), pageFrame(), shared))
        // On the captured photo the document step is expected to find no polygon.
        assertTrue((factory().onImage(ScanDocumentPageWorkflowStep()) as ContourDetectorWorkflowStepResult).polygon.isEmpty())
    }

    @Test
    fun eachStepType() {
        val f = factory()
        // Without a captured page, these three step types give no result on a camera frame.
        assertNull(f.onFrame(ScanMachineReadableZoneWorkflowStep()))
        assertNull(f.onFrame(ScanDisabilityCertificateWorkflowStep()))
        assertNull(f.onFrame(ScanPayFormWorkflowStep()))
        assertTrue(f.onFrame(ScanBarCodeWorkflowStep()) is BarCodeWorkflowStepResult)
        // With wantsCapturedPage every step type runs contour detection on frames and finds the
        // page.
        listOf(ScanMachineReadableZoneWorkflowStep(wantsCapturedPage = true), ScanBarCodeWorkflowStep(wantsCapturedPage = true),
                ScanDisabilityCertificateWorkflowStep(wantsCapturedPage = true), ScanPayFormWorkflowStep(wantsCapturedPage = true))
                .forEach { assertEquals(OK, (f.onFrame(it) as ContourDetectorWorkflowStepResult).detectionResult) }
        val finder = RectF(0.1f, 0.2f, 0.9f, 0.8f)
        assertTrue(f.onImage(ScanMachineReadableZoneWorkflowStep(), finder) is MachineReadableZoneWorkflowStepResult)
        assertTrue(f.onImage(ScanBarCodeWorkflowStep(), finder) is BarCodeWorkflowStepResult)
        assertTrue(f.onImage(ScanDisabilityCertificateWorkflowStep(), finder) is DisabilityCertificateWorkflowStepResult)
        // The pay form step runs with no finder at all.
        assertTrue(f.onImage(ScanPayFormWorkflowStep()) is PayFormWorkflowStepResult)
        val size = BitmapFactory.Options().apply { outWidth = 640; outHeight = 480 }
        // At 90 degrees the 640x480 image is 480x640 upright, so 0.1 * 480 = 48, 0.2 * 640 = 128,
        // 0.9 * 480 = 432 and 0.8 * 640 = 512.
        assertEquals(Rect(48, 128, 432, 512), f.calculateImageFinderRect(90, size, finder))
    }

    @Test
    fun customScannersAndDetection() {
        val f = factory()
        // The use case holds the same factory, so the scanners added below reach it too.
        val detection = WorkflowDetectionUseCase(f)
        // An unregistered step type fails with IOException, and detect emits the same error.
        assertThrows(IOException::class.java) { f.scannerForStep(CustomStep()) }
        detection.detect(CustomStep(), jpeg, 0, null).test().assertError(IOException::class.java)
        f.addScanners(hashMapOf<Class<out WorkflowStep>, Class<out WorkflowScanner>>(CustomStep::class.java to CustomScanner::class.java))
        assertTrue(f.onFrame(CustomStep()) is BasicWorkflowStepResult)
        // Once registered, detect emits exactly one value and completes.
        detection.detect(CustomStep(), jpeg, 0, null).test().assertValueCount(1).assertComplete()
        // Reject's error reaches the subscriber inside InvalidDetectionResult with its code 3.
        detection.detect(CustomStep(Reject), jpeg, 0, null).test()
                .assertError { it is InvalidDetectionResult && it.workflowStepError.errorWithCode == 3 }
    }
}
