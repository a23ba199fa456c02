/*
 * Turns each workflow step into a scanner that processes either live camera frames or a captured
 * JPEG. scannerForStep matches the step's type to one of five built-in builders, each returning an
 * anonymous WorkflowScanner, and falls back to custom scanner classes registered through
 * addScanners. The built-in scanners share one lazily created contour detector and engines from a
 * single lazily created GalleroSDK, so settings written to them while scanning one step remain for
 * the next. When a step wants a captured page, its camera-frame path runs contour detection and
 * detectOffCenter then checks the polygon against the frame's finder rect; otherwise the step's
 * recognizer runs on the frame.
 */
package io.gallero.sdk.ui.entity.workflow

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import io.gallero.sdk.GalleroSDK
import io.gallero.mrzscanner.MRZRecognizer
import io.gallero.mrzscanner.model.MRZRecognitionResult
import io.gallero.sdk.barcode.GalleroBarcodeDetector
import io.gallero.sdk.utils.PolygonHelper
import net.doo.snap.camera.PreviewBuffer
import net.doo.snap.dcscanner.DCScanner
import net.doo.snap.lib.detector.ContourDetector
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.lib.detector.PageAspectRatio
import net.doo.snap.payformscanner.PayFormScanner
import java.io.IOException
import java.util.HashMap

/**
 * Factory class for creating [WorkflowScanner] objects.
 * It uses different SDK scanners for creating camera frame and captured image scanners.
 * @param context Application context.
 * @param acceptedAngleScore Optional. Minimum accepted angle score for the final document page.
 * @param acceptedSizeScore Optional. Minimum accepted size score for the final document page.
 */
class WorkflowScannersFactory(
        private val context: Context,
        private val acceptedAngleScore: Double?,
        private val acceptedSizeScore: Double?
) {

    /**
     * Built on first access by one of the four engine fields below, and all four engines come from
     * this one instance.
     */
    private val galleroSDK: GalleroSDK by lazy { GalleroSDK(context) }

    /**
     * Main Contour detector.
     */
    internal val contourDetector: ContourDetector by lazy {
        // The scores are applied once, when the detector is first used; a null score leaves the
        // detector's own setting. After that only ratios and rect of interest change, set per
        // frame by the scanners.
        ContourDetector().apply {
            this@WorkflowScannersFactory.acceptedSizeScore?.let {
                setAcceptedSizeScore(it)
            }
            this@WorkflowScannersFactory.acceptedAngleScore?.let {
                setAcceptedAngleScore(it)
            }
        }
    }

    /**
     * MRZ Scanner object for processing MRZ frames and images.
     */
    internal val mrzRecognizer: MRZRecognizer by lazy { galleroSDK.mrzScanner() }

    /**
     * Barcode scanner for processing barcode frames and images.
     */
    internal val barcodeDetector: GalleroBarcodeDetector by lazy { galleroSDK.barcodeDetector() }

    /**
     * DC scanner for processing DC frames and images.
     */
    internal val dcScanner: DCScanner by lazy { galleroSDK.dcScanner() }

    /**
     * PayForm Scanner object for processing PayForm frames and images.
     */
    internal val payFormScanner: PayFormScanner by lazy { galleroSDK.payFormScanner() }

    /**
     * Keeps the custom scanners added via [addScanners], keyed by the step class.
     */
    private var scannersMap: HashMap<Class<out WorkflowStep>, Class<out WorkflowScanner>> = hashMapOf()

    /**
     * Gets the [WorkflowScanner] for a given [step] object.
     */
    fun scannerForStep(step: WorkflowStep): WorkflowScanner {
        // Built-in step types are tested first with is, so their subclasses also get the built-in
        // scanner and a custom mapping for them is never used. Other steps are looked up by their
        // exact runtime class, so a subclass of a registered custom step finds no entry. A missing
        // entry makes the when yield null, and the elvis then throws IOException.
        return when (step) {
            is ScanDocumentPageWorkflowStep -> buildDocumentScanner(step)
            is ScanMachineReadableZoneWorkflowStep -> buildMRZScanner(step)
            is ScanBarCodeWorkflowStep -> buildBarcodeScanner(step)
            is ScanDisabilityCertificateWorkflowStep -> buildDCScanner(step)
            is ScanPayFormWorkflowStep -> buildPayFormScanner(step)
            else -> {
                scannersMap[step::class.java]?.let {
                    // getConstructor needs a public constructor declared with exactly (Context,
                    // WorkflowStep); one typed on a WorkflowStep subclass is not found, and
                    // reflection then throws NoSuchMethodException rather than the IOException
                    // below.
                    val constructor = it.getConstructor(Context::class.java, WorkflowStep::class.java)
                    constructor?.newInstance(context, step)
                }
            }
        } ?: throw IOException("WorkflowScanner is not specified for WorkflowStep.")

    }

    /**
     * For custom typed scanners. Adds mappings from [WorkflowStep] types to [WorkflowScanner] types.
     * @param customScanners Map of WorkflowStep->WorkflowScanner scanners.
     */
    fun addScanners(customScanners: HashMap<Class<out WorkflowStep>, Class<out WorkflowScanner>>) {
        // Entries are merged into the existing map: a step class already present gets the newly
        // given scanner class, and entries for other classes stay.
        scannersMap.putAll(customScanners)
    }

    /**
     * Creates a [WorkflowScanner] for the document detection. Uses [contourDetector] during processing.
     */
    private fun buildDocumentScanner(workflowStep: ScanDocumentPageWorkflowStep) =

            object : WorkflowScanner(context, workflowStep) {
                override fun scanOnCameraFrame(frame: PreviewBuffer.FrameHandler.Frame): WorkflowStepResult {
                    // All steps share this contourDetector, so settings stay on it between calls.
                    // A step without ratios sets an empty list, which clears an earlier step's.
                    fixRequiredAspectRatios(frame.frameOrientation, workflowStep.requiredAspectRatios)?.let {
                        contourDetector.setRequiredAspectRatios(it)
                    }
                    fixRectOfInterest(frame.frameOrientation, frame.visibleRect)?.let {
                        contourDetector.setRectOfInterest(it)
                    }

                    // Ratios and rect of interest must be set before detect because it uses them.
                    // The raw status then passes through detectOffCenter, which may turn it into
                    // OK_OFF_CENTER or OK_BUT_TOO_SMALL.
                    val result = contourDetector.detect(frame.frame, frame.width, frame.height).let {
                        detectOffCenter(workflowStep.requiredAspectRatios, frame, it)
                    }
                    // Polygon and score are read from the detector's state after this detect call,
                    // so no other detect on the shared detector may run in between.
                    val polygon = contourDetector.getPolygonF()
                    val detectionScore = contourDetector.detectionScore
                    return ContourDetectorWorkflowStepResult(
                            workflowStep,
                            polygon = polygon,
                            detectionResult = result,
                            score = detectionScore
                    )
                }

                override fun scanOnCapturedImage(capturedImage: ByteArray, imageOrientation: Int, finderRect: RectF?): WorkflowStepResult {
                    // For camera frame scanning only, return an empty result
                    return ContourDetectorWorkflowStepResult(workflowStep)
                }
            }

    /**
     * Creates a [WorkflowScanner] for the MRZ check. Uses [mrzRecognizer] or [contourDetector] during processing.
     */
    private fun buildMRZScanner(workflowStep: ScanMachineReadableZoneWorkflowStep) =

            object : WorkflowScanner(context, workflowStep) {

                // With wantsCapturedPage the frame path only frames the page, like the document
                // scanner, and MRZ recognition runs only in scanOnCapturedImage.
                override fun scanOnCameraFrame(frame: PreviewBuffer.FrameHandler.Frame): WorkflowStepResult? {
                    return if (workflowStep.wantsCapturedPage) {
                        fixRequiredAspectRatios(frame.frameOrientation, workflowStep.requiredAspectRatios)?.let {
                            contourDetector.setRequiredAspectRatios(it)
                        }
                        fixRectOfInterest(frame.frameOrientation, frame.visibleRect)?.let {
                            contourDetector.setRectOfInterest(it)
                        }

                        val result = contourDetector.detect(frame.frame, frame.width, frame.height).let {
                            detectOffCenter(workflowStep.requiredAspectRatios, frame, it)
                        }
                        val polygon = contourDetector.getPolygonF()
                        val detectionScore = contourDetector.detectionScore
                        ContourDetectorWorkflowStepResult(
                                workflowStep,
                                polygon, result, detectionScore)
                    } else {
                        val finderRect = frame.finderRect
                        // With no finder the whole frame is searched. With one, the area call gets
                        // the frame's finder rect as it stands, unlike the captured-image path,
                        // which first scales it with calculateImageFinderRect.
                        val mrzResult = if (finderRect == null) {
                            mrzRecognizer.recognizeMRZ(frame.frame, frame.width, frame.height, frame.frameOrientation)
                        } else {
                            mrzRecognizer.recognizeInAreaNV21(
                                    frame.frame,
                                    frame.width,
                                    frame.height,
                                    frame.frameOrientation,
                                    finderRect,
                                    true
                            )
                        }
                        mrzResult?.let {
                            // A frame result is produced only when recognition succeeded with error
                            // code -1. Every other outcome, and a null mrzResult, gives null for
                            // this frame.
                            if (it.recognitionSuccessful && it.errorCode == MRZRecognitionResult.NO_ERROR) {
                                MachineReadableZoneWorkflowStepResult(workflowStep, recognizeResult = it)
                            } else null
                        }
                    }
                }

                override fun scanOnCapturedImage(capturedImage: ByteArray, imageOrientation: Int, finderRect: RectF?): WorkflowStepResult {
                    // inJustDecodeBounds makes decodeByteArray read only the JPEG header, filling
                    // outWidth and outHeight without allocating pixels; those sizes are what the
                    // recognizer is given.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(capturedImage, 0, capturedImage.size, options)
                    val result = if (finderRect == null) {
                        mrzRecognizer.recognizeMRZJPEG(capturedImage, options.outWidth, options.outHeight, imageOrientation)
                    } else {
                        // Here the finder is a fraction of the image and is turned into pixels of
                        // the rotated image before the area search.
                        val imageFinderRect = calculateImageFinderRect(imageOrientation, options, finderRect)
                        mrzRecognizer.recognizeMRZInAreaJPEG(
                                capturedImage, options.outWidth, options.outHeight, imageOrientation, imageFinderRect, true
                        )
                    }
                    // Unlike the frame path, the recognizer's result is wrapped as returned, with
                    // no success or error-code check.
                    return MachineReadableZoneWorkflowStepResult(workflowStep, recognizeResult = result)
                }
            }

    /**
     * Creates a [WorkflowScanner] for the Barcode check. Uses [barcodeDetector] or [contourDetector] during processing.
     */
    private fun buildBarcodeScanner(workflowStep: ScanBarCodeWorkflowStep) =

            object : WorkflowScanner(context, workflowStep) {
                override fun scanOnCameraFrame(frame: PreviewBuffer.FrameHandler.Frame): WorkflowStepResult? {
                    return if (workflowStep.wantsCapturedPage) {
                        fixRequiredAspectRatios(frame.frameOrientation, workflowStep.requiredAspectRatios)?.let {
                            contourDetector.setRequiredAspectRatios(it)
                        }
                        fixRectOfInterest(frame.frameOrientation, frame.visibleRect)?.let {
                            contourDetector.setRectOfInterest(it)
                        }

                        val result = contourDetector.detect(frame.frame, frame.width, frame.height).let {
                            detectOffCenter(workflowStep.requiredAspectRatios, frame, it)
                        }
                        val polygon = contourDetector.getPolygonF()
                        val detectionScore = contourDetector.detectionScore
                        ContourDetectorWorkflowStepResult(
                                workflowStep,
                                polygon, result, detectionScore)
                    } else {
                        // The format filter lives on the shared detector, so it is written before
                        // every decode to keep another barcode step's types from applying here.
                        barcodeDetector.barcodeFormatsFilter = workflowStep.acceptedCodeTypes
                        val finderRect = frame.finderRect
                        val res = if (finderRect == null) {
                            barcodeDetector.decodeWithState(frame.frame, frame.width, frame.height, frame.frameOrientation)
                        } else {
                            barcodeDetector.decodeWithState(
                                    frame.frame,
                                    frame.width,
                                    frame.height,
                                    frame.frameOrientation,
                                    finderRect
                            )
                        }
                        // A null decode gives no result for this frame; any non-null decode result
                        // is passed on without a success check.
                        res?.let {
                            BarCodeWorkflowStepResult(workflowStep, recognizeResult = it)
                        }
                    }

                }

                override fun scanOnCapturedImage(capturedImage: ByteArray, imageOrientation: Int, finderRect: RectF?): WorkflowStepResult {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(capturedImage, 0, capturedImage.size, options)
                    // Set again here for the same reason as on the frame path, since a frame from
                    // another step may have run in between.
                    barcodeDetector.barcodeFormatsFilter = workflowStep.acceptedCodeTypes
                    val result = if (finderRect == null) {
                        barcodeDetector.decodeWithState(capturedImage, options.outWidth, options.outHeight, imageOrientation)
                    } else {
                        val imageFinderRect = calculateImageFinderRect(imageOrientation, options, finderRect)
                        barcodeDetector.decodeWithState(capturedImage, options.outWidth, options.outHeight, imageOrientation, imageFinderRect)
                    }
                    return BarCodeWorkflowStepResult(workflowStep, recognizeResult = result)
                }
            }

    /**
     * Creates a [WorkflowScanner] for the DC check. Uses [dcScanner] or [contourDetector] during processing.
     */
    private fun buildDCScanner(workflowStep: WorkflowStep) =

            object : WorkflowScanner(context, workflowStep) {
                override fun scanOnCameraFrame(frame: PreviewBuffer.FrameHandler.Frame): WorkflowStepResult? {
                    return if (workflowStep.wantsCapturedPage) {
                        fixRequiredAspectRatios(frame.frameOrientation, workflowStep.requiredAspectRatios)?.let {
                            contourDetector.setRequiredAspectRatios(it)
                        }
                        fixRectOfInterest(frame.frameOrientation, frame.visibleRect)?.let {
                            contourDetector.setRectOfInterest(it)
                        }

                        val result = contourDetector.detect(frame.frame, frame.width, frame.height).let {
                            detectOffCenter(workflowStep.requiredAspectRatios, frame, it)
                        }
                        val polygon = contourDetector.getPolygonF()
                        val detectionScore = contourDetector.detectionScore
                        ContourDetectorWorkflowStepResult(
                                workflowStep,
                                polygon, result, detectionScore)
                    } else {
                        // Only the full frame is passed; the frame's finder rect is not used on
                        // this path.
                        val dcScanResult = dcScanner.recognizeDC(frame.frame, frame.width, frame.height, frame.frameOrientation)
                        // Null or unsuccessful recognition gives null, so the frame is not
                        // reported.
                        dcScanResult?.takeIf { it.recognitionSuccessful }?.let {
                            DisabilityCertificateWorkflowStepResult(workflowStep, recognizeResult = dcScanResult)
                        }
                    }
                }

                override fun scanOnCapturedImage(capturedImage: ByteArray, imageOrientation: Int, finderRect: RectF?): WorkflowStepResult {
                    // With a finder, the crop polygon is the finder rotated by the image
                    // orientation around its own centre, e.g. finder (0.1, 0.3, 0.9, 0.7) at 90
                    // becomes (0.3, 0.1, 0.7, 0.9). Without one, the contour detector finds the
                    // page in the whole JPEG.
                    val polygon =
                            finderRect?.let { finder ->
                                val croppedRect = RectF(finder)
                                val m = Matrix()
                                m.setRotate(imageOrientation.toFloat(), croppedRect.centerX(), croppedRect.centerY())
                                // mapRect stores the bounding box of the rotated corners, so the
                                // polygon stays axis-aligned for any angle.
                                m.mapRect(croppedRect)
                                // Corner order is top-left, top-right, bottom-right, bottom-left.
                                arrayListOf(
                                        PointF(croppedRect.left, croppedRect.top),
                                        PointF(croppedRect.right, croppedRect.top),
                                        PointF(croppedRect.right, croppedRect.bottom),
                                        PointF(croppedRect.left, croppedRect.bottom)
                                )
                            } ?: run {
                                fixRequiredAspectRatios(imageOrientation, workflowStep.requiredAspectRatios)?.let {
                                    contourDetector.setRequiredAspectRatios(it)
                                }
                                // Only the required ratios are reset here; the rect of interest
                                // last set by a camera frame stays on the shared detector for this
                                // detect.
                                contourDetector.detect(capturedImage)
                                contourDetector.getPolygonF()
                            }
                    // The contour detector crops the image to the polygon. The bitmap is owned
                    // here and recycled right after recognition, so nothing may use it after this
                    // method returns.
                    val croppedImageBitmap = contourDetector.processImageF(capturedImage, polygon, 0)
                    val result = dcScanner.recognizeDCBitmap(croppedImageBitmap, imageOrientation)
                    croppedImageBitmap.recycle()
                    return DisabilityCertificateWorkflowStepResult(workflowStep, recognizeResult = result)
                }

            }

    /**
     * Creates a [WorkflowScanner] for the PayForm check.
     */
    private fun buildPayFormScanner(workflowStep: WorkflowStep) =

            object : WorkflowScanner(context, workflowStep) {
                override fun scanOnCameraFrame(frame: PreviewBuffer.FrameHandler.Frame): WorkflowStepResult? {
                    return if (workflowStep.wantsCapturedPage) {
                        fixRequiredAspectRatios(frame.frameOrientation, workflowStep.requiredAspectRatios)?.let {
                            contourDetector.setRequiredAspectRatios(it)
                        }
                        fixRectOfInterest(frame.frameOrientation, frame.visibleRect)?.let {
                            contourDetector.setRectOfInterest(it)
                        }

                        val result = contourDetector.detect(frame.frame, frame.width, frame.height).let {
                            detectOffCenter(workflowStep.requiredAspectRatios, frame, it)
                        }
                        val polygon = contourDetector.getPolygonF()
                        val detectionScore = contourDetector.detectionScore
                        ContourDetectorWorkflowStepResult(
                                workflowStep,
                                polygon, result, detectionScore)
                    } else {
                        // Pre-verification runs on every frame, while full recognition runs only
                        // when it returned a form marked valid.
                        payFormScanner.preVerifyForm(frame.frame, frame.width, frame.height, frame.frameOrientation).let {
                            val payFormResult = if (it != null && it.form.isValid)
                                payFormScanner.recognizeForm(frame.frame, frame.width, frame.height, frame.frameOrientation) else null
                            // The polygon comes from pre-verification, so it can be reported even
                            // when recognition was skipped.
                            val polygon = it?.form?.polygon

                            // A result is dropped only when there are neither fields nor a
                            // polygon; e.g. a form that failed validation but has a polygon still
                            // gives a result with a null recognizeResult.
                            val invalidResult = payFormResult?.payformFields.isNullOrEmpty() && polygon.isNullOrEmpty()
                            if (!invalidResult) PayFormWorkflowStepResult(workflowStep, recognizeResult = payFormResult, polygon = polygon) else null
                        }
                    }
                }

                override fun scanOnCapturedImage(capturedImage: ByteArray, imageOrientation: Int, finderRect: RectF?): WorkflowStepResult {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(capturedImage, 0, capturedImage.size, options)
                    // No finder rect or contour crop is used; the whole JPEG is recognized at its
                    // decoded size.
                    val result = payFormScanner.recognizeFormJPEG(capturedImage, options.outWidth, options.outHeight, imageOrientation)
                    return PayFormWorkflowStepResult(workflowStep, recognizeResult = result)
                }
            }

    /**
     * Calculates the finder rect based on image orientation.
     */
    internal fun calculateImageFinderRect(imageOrientation: Int, options: BitmapFactory.Options, finderRect: RectF): Rect {
        // For 90 and 270 the decoded width and height are swapped before scaling the fractional
        // finder. E.g. a 4000x3000 JPEG at 90 uses 3000 wide and 4000 high, so finder (0.1, 0.2,
        // 0.9, 0.8) becomes Rect(300, 800, 2700, 3200).
        val imageWidth = if (imageOrientation % 180 == 0) options.outWidth else options.outHeight
        val imageHeight = if (imageOrientation % 180 == 0) options.outHeight else options.outWidth
        return Rect(
                (imageWidth * finderRect.left).toInt(),
                (imageHeight * finderRect.top).toInt(),
                (imageWidth * finderRect.right).toInt(),
                (imageHeight * finderRect.bottom).toInt()
        )
    }

    /**
     * Detects offcenters and adjust the result.
     */
    internal fun detectOffCenter(requiredPageAspectRatios: List<PageAspectRatio>?, frame: PreviewBuffer.FrameHandler.Frame, detectionResult: DetectionResult): DetectionResult {
        // The polygon comes from the detect call that produced detectionResult.
        val polygon = contourDetector.getPolygonF()
        var result = detectionResult

        // The returns inside this inline let leave detectOffCenter itself. The status stays
        // unchanged when the frame has no finder, the finder is empty, or detection did not reach
        // one of the four OK states listed below.
        frame.finderRect?.let { rect ->
            if (rect.isEmpty) return result

            val isDetected = result == DetectionResult.OK
                    || result == DetectionResult.OK_BUT_BAD_ASPECT_RATIO
                    || result == DetectionResult.OK_BUT_TOO_SMALL
                    || result == DetectionResult.OK_BUT_BAD_ANGLES

            if (!isDetected) return result

            // The normalized polygon is rotated by the frame orientation and scaled with the size
            // swapped for 90 and 270; e.g. a 1920x1080 frame at 90 uses 1080 wide and 1920 high,
            // so point (0.1, 0.2) maps to (108, 384). Corners 0 and 2 are taken as the bounding
            // rect's top-left and bottom-right.
            val rotatedPolygon = PolygonHelper.rotatePolygon(polygon, frame.frameOrientation.toFloat())

            val width = if(frame.frameOrientation % 180 == 0) frame.width else frame.height
            val height = if(frame.frameOrientation % 180 == 0) frame.height else frame.width
            val polygonRect = Rect(
                    (rotatedPolygon[0].x * width).toInt(),
                    (rotatedPolygon[0].y * height).toInt(),
                    (rotatedPolygon[2].x * width).toInt(),
                    (rotatedPolygon[2].y * height).toInt())

            // Sticking out past the finder wins over every other status, including bad aspect
            // ratio or bad angles.
            val offCenter = checkOuterThreshold(frame, polygonRect)
            if (offCenter) return DetectionResult.OK_OFF_CENTER

            // The too-small check runs only for steps with required ratios; otherwise the
            // detector's own status stands.
            val hasRequiredAspectRatios = (requiredPageAspectRatios?.isNotEmpty() == true)
            if (!hasRequiredAspectRatios) return result

            val tooSmall = checkInnerThreshold(frame, polygonRect)
            // Too small replaces bad aspect ratio or bad angles here, and OK becomes too small as
            // well.
            if (tooSmall) result = DetectionResult.OK_BUT_TOO_SMALL

        }
        return result
    }

    private fun checkInnerThreshold(frame: PreviewBuffer.FrameHandler.Frame, polygonRect: Rect): Boolean {
        // True when any polygon edge lies more than finderInnerThresholdPx inside the matching
        // finder edge, e.g. finder left 100, polygon left 200 and threshold 50 give 100 > 50. Both
        // rects are compared in the pixel space built in detectOffCenter.
        val l = polygonRect.left - frame.finderRect.left > frame.finderInnerThresholdPx
        val t = polygonRect.top - frame.finderRect.top > frame.finderInnerThresholdPx
        val b = frame.finderRect.bottom - polygonRect.bottom > frame.finderInnerThresholdPx
        val r = frame.finderRect.right - polygonRect.right > frame.finderInnerThresholdPx
        return l || t || b || r
    }

    private fun checkOuterThreshold(frame: PreviewBuffer.FrameHandler.Frame, polygonRect: Rect): Boolean {
        // Mirrors checkInnerThreshold: true when any polygon edge sticks out past the finder by
        // more than finderOuterThresholdPx, e.g. finder top 100, polygon top 60 and threshold 30
        // give 40 > 30.
        val l = frame.finderRect.left - polygonRect.left > frame.finderOuterThresholdPx
        val t = frame.finderRect.top - polygonRect.top > frame.finderOuterThresholdPx
        val b = polygonRect.bottom - frame.finderRect.bottom > frame.finderOuterThresholdPx
        val r = polygonRect.right - frame.finderRect.right > frame.finderOuterThresholdPx

        return l || t || b || r
    }

    /**
     * Fixes the given rect of interest based on the frame orientation.
     */
    internal fun fixRectOfInterest(frameOrientation: Int, visibleRect: RectF?): RectF? {
        return visibleRect?.let {
            // The rect is copied so mapRect does not change the frame's own rect. Rotating about
            // (0.5, 0.5) fits coordinates normalized to 0..1; at 90, (0.1, 0.2, 0.9, 0.6) becomes
            // (0.4, 0.1, 0.8, 0.9).
            val result = RectF(it.left, it.top, it.right, it.bottom)
            val m = Matrix()
            m.setRotate(frameOrientation.toFloat(), 0.5f, 0.5f)
            m.mapRect(result)
            result
        }
    }

    /**
     * Fixes required aspect ratio based on the frame orientation.
     */
    internal fun fixRequiredAspectRatios(frameOrientation: Int, requiredPageAspectRatios: List<PageAspectRatio>?): List<PageAspectRatio>? {
        // A null list gives an empty one, so callers clear the ratios of an earlier step. For 90/270
        // each ratio's width and height are swapped, for example 210x297 becomes 297x210.
        return (requiredPageAspectRatios ?: emptyList()).let { ratios ->
            mutableListOf<PageAspectRatio>().apply {
                // A new list is returned for every input, never null, so the ?.let at each call
                // site always runs. Any multiple of 180 keeps the order, and every other angle
                // swaps it.
                for (ratio in ratios)
                    add(
                            if (frameOrientation % 180 == 0)
                                PageAspectRatio(ratio.width, ratio.height)
                            else
                                PageAspectRatio(ratio.height, ratio.width)
                    )
            }
        }
    }
}
