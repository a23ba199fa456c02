/*
 * Drives the workflow camera presenter with a real workflow view inflated in the library theme,
 * records every navigation event in a list, and feeds frames straight into the view instead of
 * running a camera. start resets the view's shared state, wires in the scanners factory, the
 * permission use case, cleanup on cancel and the workflow, then resumes the presenter and idles.
 * frame wraps a step result into detected-frame data, and scan first runs the step's real scanner
 * on a frame. The tests follow steps advancing, hints, page files being stored and then removed on
 * cancel, the permission view, and validation errors shown as a toast or a dialog.
 */
package io.gallero.sdk.ui.view.workflow

import android.Manifest
import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import io.gallero.sdk.R
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.persistence.DraftPagesRepository
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.ORIGINAL
import io.gallero.sdk.ui.entity.workflow.*
import io.gallero.sdk.ui.entity.workflow.WorkflowStepError.ShowMode
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.view.interactor.*
import io.gallero.sdk.ui.view.workflow.camera.WorkflowFrameHandler.DetectedFrameData
import io.reactivex.schedulers.Schedulers
import net.doo.snap.camera.PreviewBuffer.FrameHandler.Frame
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.lib.detector.PageAspectRatio
import net.doo.snap.persistence.cleanup.Cleaner
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

/**
 * Validation for the barcode steps: a result with no barcodes gives error 7 with the message No
 * code, shown in the given mode; any barcode passes.
 */
class Needs(private val mode: ShowMode) : WorkflowStep.WorkflowStepValidationHandler<BarCodeWorkflowStepResult> {
    override fun invoke(r: BarCodeWorkflowStepResult) =
            if (r.recognizeResult?.barcodes.isNullOrEmpty()) WorkflowStepError(7, "No code", mode) else null
}

@RunWith(RobolectricTestRunner::class)
class WorkflowCameraPresenterTest {
    /**
     * Every event passed to the navigator, in order, so last() is the newest.
     */
    private val events = mutableListOf<Any>()
    private val activity = Robolectric.setupActivity(Activity::class.java)
    private val storage = PageFileStorage(activity)
    private val factory = WorkflowScannersFactory(activity, null, null)
    /**
     * A themed context is needed to inflate this view.
     */
    private val view = LayoutInflater.from(ContextThemeWrapper(activity, R.style.GalleroTheme))
            .inflate(R.layout.fragment_workflow_camera, null) as WorkflowCameraView
    /**
     * Both save use cases share one repository, and the cleaner removes files from the same
     * storage the test reads.
     */
    private val presenter = DraftPagesRepository(storage).let {
        WorkflowCameraPresenter(SaveTakenPictureUseCase(it), SaveCameraFrameUseCase(it), WorkflowDetectionUseCase(factory),
                RemovePageUseCase(Cleaner(storage)), object : Navigator {
            override fun navigate(event: Any) { events += event }
        }, Schedulers.trampoline(), Schedulers.trampoline())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun v(id: Int) = view.findViewById<View>(id)
    private fun text(id: Int) = (v(id) as TextView).text.toString()

    private fun start(vararg steps: WorkflowStep) = Workflow(steps.toList()).also {
        // State is reset through the type rather than a view instance, so it is shared and must be
        // cleared before each workflow.
        IWorkflowCameraView.State.reset()
        activity.setContentView(view)
        view.setWorkflowScannersFactory(factory)
        presenter.setCheckCameraPermissionUseCase(CheckCameraPermissionUseCase(activity))
        presenter.setCleanupOnCancel(true)
        presenter.setWorkflow(it)
        presenter.resume(view)
        idle()
    }

    /**
     * A result that is not a contour result is sent as ERROR_NOTHING_DETECTED with no polygon;
     * frame bytes and size come from f.
     */
    private fun frame(r: WorkflowStepResult?, f: Frame = pageFrame()) {
        val c = r as? ContourDetectorWorkflowStepResult
        view.handleResult(DetectedFrameData(c?.detectionResult ?: DetectionResult.ERROR_NOTHING_DETECTED, c?.polygon ?: emptyList(),
                f.frame, 0, f.width, f.height, workflowStepResult = r))
        idle()
    }

    /**
     * Runs the step's real scanner on the frame, so the detection is actually computed.
     */
    private fun scan(s: WorkflowStep, f: Frame = pageFrame()) = frame(factory.scannerForStep(s).scanOnCameraFrame(f), f)

    @Test
    fun stepsThenCancelCleansUp() {
        val doc = ScanDocumentPageWorkflowStep("Doc", "Show the page", listOf(PageAspectRatio(240.0, 340.0)))
        val code = ScanBarCodeWorkflowStep("Code", "Show the code", wantsVideoFramePage = true)
        val w = start(doc, code)
        assertEquals("Show the page", text(R.id.finder_message))
        scan(doc)
        // A good detection shows the Don't move hint and a four-point polygon.
        assertEquals("Don't move", text(R.id.hint))
        assertEquals(4, (v(R.id.polygonView) as WorkflowPolygonView).polygon.size)
        // A frame built with Rect(260, 120, 380, 360) gets the Center the document hint and
        // produces no step result.
        scan(doc, pageFrame(0, Rect(260, 120, 380, 360)))
        assertEquals("Center the document", text(R.id.hint))
        assertTrue(w.stepResults.isEmpty())
        // The shutter completes the document step, moves to the code step and sends the beep
        // event.
        v(R.id.shutterBtn).performClick()
        idle()
        assertEquals("Code", text(R.id.finder_title))
        assertEquals("NAVIGATE_PLAY_BEEP", events.last())
        scan(code)
        // The code step is the last one, so its scan ends the workflow and sends the workflow
        // itself as the event.
        assertSame(w, events.last())
        // Each step result has either a captured page or a video frame page, and both files must
        // exist.
        val files = w.stepResults.map { storage.getImageFile((it.capturedPage ?: it.videoFramePage!!).pageId, ORIGINAL) }
        assertTrue(files.size == 2 && files.all { it.exists() })
        v(R.id.cancelBtn).performClick()
        // Because cleanup on cancel is set, cancelling deletes those files and sends the cancel
        // event.
        assertFalse(files.any { it.exists() })
        assertEquals("NAVIGATE_CANCEL_SNAPPING", events.last())
    }

    @Test
    fun permissionAndRejectedResults() {
        val a = ScanBarCodeWorkflowStep("A", workflowStepValidation = Needs(ShowMode.TOAST))
        val b = ScanBarCodeWorkflowStep("B", workflowStepValidation = Needs(ShowMode.DIALOG))
        val w = start(a, b)
        // Without camera permission, resume asks for it, and that request is the only event.
        assertEquals(listOf<Any>("NAVIGATE_REQUEST_CAMERA_PERMISSION"), events)
        assertEquals(View.VISIBLE, v(R.id.cameraPermissionView).visibility)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        presenter.checkCameraPermission()
        assertEquals(View.GONE, v(R.id.cameraPermissionView).visibility)
        val good = BarcodeScanningResult(listOf(BarcodeScanningResult.BarcodeItem("X", BarcodeFormat.QR_CODE)))
        // Snapping qr.jpg fails step A's validation, which shows as a toast in TOAST mode.
        presenter.pageSnapped(File("src/test/resources/scenes/qr.jpg").readBytes(), 0)
        assertEquals("No code", ShadowToast.getTextOfLatestToast())
        // A result with a barcode passes step A and moves on to B.
        frame(BarCodeWorkflowStepResult(a, good))
        assertEquals("B", text(R.id.finder_title))
        frame(BarCodeWorkflowStepResult(b, null))
        // For step B the same error is shown as a dialog with the step's message.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No code", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // While the dialog is open a good result is not stored, so only step A's result is kept.
        frame(BarCodeWorkflowStepResult(b, good))
        assertEquals(1, w.stepResults.size)
        dialog.dismiss()
        idle()
        // After the dialog is dismissed, the same result is accepted and ends the workflow.
        frame(BarCodeWorkflowStepResult(b, good))
        assertSame(w, events.last())
    }
}
