/*
 * Runs the scanner for the current workflow step on each camera preview frame and passes the
 * outcome to the registered result handlers. handleFrame checks isEnabled and the license, then
 * detect asks workflowScannersFactory for the step's scanner. detect reads the polygon, detection
 * result and score from the result types it recognises and packs them, with the frame geometry,
 * into a DetectedFrameData. notifyHandlers hands that object to each handler in insertion order
 * and ORs their answers. workflowStep and the scanners factory are lateinit and must be set before
 * the first frame is handled.
 */
package io.gallero.sdk.ui.view.workflow.camera

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.ui.entity.workflow.ContourDetectorWorkflowStepResult
import io.gallero.sdk.ui.entity.workflow.PayFormWorkflowStepResult
import io.gallero.sdk.ui.entity.workflow.WorkflowScannersFactory
import io.gallero.sdk.ui.entity.workflow.WorkflowStep
import io.gallero.sdk.ui.entity.workflow.WorkflowStepResult
import java.io.IOException
import net.doo.snap.camera.PreviewBuffer
import net.doo.snap.camera.GalleroCameraView
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.lib.detector.PageAspectRatio
import net.doo.snap.util.log.Logger
import net.doo.snap.util.log.LoggerProvider

open class WorkflowFrameHandler(context: Context) : PreviewBuffer.FrameHandler {
    protected val galleroSDK: GalleroSDK = GalleroSDK(context)

    /**
     * Insertion-ordered set, so a handler added twice is notified once; every access locks on the
     * set itself.
     */
    private val handlers = linkedSetOf<ResultHandler>()
    private val logger: Logger = LoggerProvider.getLogger()
    private lateinit var workflowScannersFactory: WorkflowScannersFactory
    lateinit var workflowStep: WorkflowStep

    /**
     * Set enabled = false if you don't want to process a camera frame.
     */
    var isEnabled = true

    /**
     * Locks on this instance; notifyHandlers then also locks on handlers, so frame handling takes
     * the instance lock first and the set lock second.
     */
    @Synchronized
    override fun handleFrame(previewFrame: PreviewBuffer.FrameHandler.Frame): Boolean {
        logger.logMethod()

        if (!isEnabled) {
            return false
        }

        if (!galleroSDK.isLicenseValid()) {
            // Throws out of handleFrame instead of notifying; SilentWorkflowFrameHandler overrides
            // this to report an error code instead.
            throw RuntimeException("GalleroSDK: ERROR - GalleroSDK license is not valid or expired.")
        }

        return detect(workflowStep, previewFrame)
    }

    private fun detect(workflowStep: WorkflowStep, input: PreviewBuffer.FrameHandler.Frame): Boolean {
        var detectionResult = DetectionResult.ERROR_NOTHING_DETECTED
        var polygon = emptyList<PointF>()
        try {
            val result = workflowScannersFactory
                .scannerForStep(workflowStep)
                .scanOnCameraFrame(input)

            var detectionScore = 0.0

            // A null result or an unrecognised result type keeps the defaults:
            // ERROR_NOTHING_DETECTED, an empty polygon and a score of 0.0. A PayForm result sets
            // only the polygon, so its detectionResult stays ERROR_NOTHING_DETECTED.
            if (result != null) {
                if (result is PayFormWorkflowStepResult) {
                    polygon = result.polygon ?: emptyList()
                } else if (result is ContourDetectorWorkflowStepResult) {
                    detectionResult = result.detectionResult
                    polygon = result.polygon
                    detectionScore = result.detectionScore
                }
            }

            // Raw frame bytes are passed on only when the step wants a video-frame page; otherwise
            // handlers get an empty array.
            val frameData = if (workflowStep.wantsVideoFramePage) {
                input.frame
            } else {
                ByteArray(0)
            }
            val detectedFrameData = DetectedFrameData(
                detectionResult = detectionResult,
                polygon = polygon,
                frame = frameData,
                frameOrientation = input.frameOrientation,
                frameWidth = input.width,
                frameHeight = input.height,
                detectionScore = detectionScore,
                finderRect = input.finderRect,
                rectOfInterest = input.visibleRect,
                requiredAspectRatios = workflowStep.requiredAspectRatios,
                workflowStepResult = result
            )
            return notifyHandlers(detectedFrameData)
        } catch (e: IOException) {
            LoggerProvider.getLogger().logException(e)
        }

        return false
    }

    fun addResultHandler(handler: ResultHandler) {
        synchronized(handlers) {
            handlers.add(handler)
        }
    }

    fun removeResultHandler(handler: ResultHandler) {
        synchronized(handlers) {
            handlers.remove(handler)
        }
    }

    fun setWorkflowScannersFactory(workflowScannersFactory: WorkflowScannersFactory) {
        this.workflowScannersFactory = workflowScannersFactory
    }

    /**
     * Every handler is called even after one returns true, because `or` does not short-circuit.
     * The result is true if any handler returned true, and false when no handlers are registered.
     */
    protected fun notifyHandlers(detectedFrameData: DetectedFrameData): Boolean {
        var result = false
        synchronized(handlers) {
            handlers.forEach {
                result = result or it.handleResult(detectedFrameData)
            }
        }
        return result
    }

    interface ResultHandler {
        fun handleResult(detectedFrameData: DetectedFrameData): Boolean
    }

    /**
     * Carries one frame's outcome. Every field has a default, so error reports can set only
     * errorCode and workflowStepResult.
     */
    class DetectedFrameData(
        val detectionResult: DetectionResult = DetectionResult.ERROR_NOTHING_DETECTED,
        val polygon: List<PointF> = emptyList(),
        val frame: ByteArray = ByteArray(0),
        val frameOrientation: Int = 0,
        val frameWidth: Int = 0,
        val frameHeight: Int = 0,
        val detectionScore: Double = 0.0,
        val errorCode: Int = NO_ERROR,
        val finderRect: Rect? = null,
        val rectOfInterest: RectF? = null,
        val requiredAspectRatios: List<PageAspectRatio> = emptyList(),
        val workflowStepResult: WorkflowStepResult? = null
    ) {

        companion object {
            val NO_ERROR = -1
            val ERROR_LICENSE_INVALID = 1
        }
    }

    companion object {
        /**
         * Registers a plain handler with the preview buffer. Set workflowStep and the scanners
         * factory on the returned object before frames arrive, or handleFrame fails on the
         * uninitialised lateinit properties.
         */
        fun attach(cameraView: GalleroCameraView): WorkflowFrameHandler {
            val workflowHandler = WorkflowFrameHandler(cameraView.context)
            cameraView.previewBuffer.addFrameHandler(workflowHandler)
            return workflowHandler
        }
    }
}
