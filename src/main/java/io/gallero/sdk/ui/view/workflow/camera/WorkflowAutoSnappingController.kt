/*
 * Turns workflow detection results into auto-snap triggers. On construction, an inner
 * DetectionHandler is registered with the given frame handler, so each result from
 * WorkflowFrameHandler.notifyHandlers reaches handleResult. A detection is posted only when four
 * conditions hold: capturing is set, the step wants a captured page, the detection result passes,
 * and more than captureInterval has elapsed since lastCapture.
 */
package io.gallero.sdk.ui.view.workflow.camera

import android.graphics.PointF
import android.os.SystemClock
import net.doo.snap.camera.AutoSnappingController
import net.doo.snap.camera.GalleroCameraView
import net.doo.snap.lib.detector.DetectionResult

class WorkflowAutoSnappingController(cameraView: GalleroCameraView, workflowFrameHandler: WorkflowFrameHandler)
    : AutoSnappingController(cameraView, workflowFrameHandler) {

    init {
        workflowFrameHandler.addResultHandler(DetectionHandler())
    }

    companion object {
        fun attach(
            cameraView: GalleroCameraView,
            workflowFrameHandler: WorkflowFrameHandler
        ): WorkflowAutoSnappingController {
            return WorkflowAutoSnappingController(cameraView, workflowFrameHandler)
        }
    }

    inner class DetectionHandler : WorkflowFrameHandler.ResultHandler {

        override fun handleResult(detectedFrameData: WorkflowFrameHandler.DetectedFrameData): Boolean {
            logger.logMethod()
            val detectionResult = detectedFrameData.detectionResult
            if (capturing.get()) {
                (detectedFrameData.workflowStepResult ?: return false).let { result ->
                    if (result.step.wantsCapturedPage && checkDetectionResult(detectionResult)) {
                        val timeFromLastCapture = SystemClock.elapsedRealtime() - lastCapture
                        if (timeFromLastCapture > captureInterval.get()) {
                            // A lastCapture of 0 means there is no reference time yet, so that
                            // frame only records the time and does not snap. For example, with a
                            // 1000 ms interval and lastCapture at 5000, a qualifying frame at 5800
                            // is skipped and one at 6100 snaps.
                            if (lastCapture != 0L) {
                                postDetectionOK(detectedFrameData.polygon)
                            }
                            lastCapture = SystemClock.elapsedRealtime()
                        }
                    }
                }
            }
            // Always returns false, so this handler never turns the OR computed in notifyHandlers
            // to true.
            return false
        }

        private fun checkDetectionResult(detectionResult: DetectionResult): Boolean {
            // OK_BUT_BAD_ASPECT_RATIO counts as a pass only when ignoreBadAspectRatio is set.
            return (detectionResult == DetectionResult.OK) ||
                    (ignoreBadAspectRatio && (detectionResult == DetectionResult.OK_BUT_BAD_ASPECT_RATIO))
        }

        private fun postDetectionOK(polygon: List<PointF>) {
            // Hands the polygon to onDetectionOK through mainThreadHandler instead of calling it
            // on the thread that delivers frame results.
            mainThreadHandler.post(
                object : Runnable {
                    override fun run() {
                        onDetectionOK(polygon)
                    }
                }
            )
        }
    }
}
