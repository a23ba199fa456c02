package io.gallero.sdk.ui.view.workflow

import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor
import io.gallero.sdk.ui.entity.workflow.WorkflowStep
import io.gallero.sdk.ui.entity.workflow.WorkflowStepError
import io.gallero.sdk.ui.entity.workflow.WorkflowStepResult
import io.gallero.sdk.ui.utils.StatelessView
import io.gallero.sdk.ui.utils.events.Signal
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.workflow.camera.WorkflowFrameHandler
import net.doo.snap.camera.CameraPreviewMode

interface IWorkflowCameraView : StatelessView<IWorkflowCameraView.State> {
    /**
     * Changes the [CameraPreviewMode] of the underlying camera view.
     *
     * @param cameraPreviewMode the new [CameraPreviewMode]
     */
    fun setCameraPreviewMode(cameraPreviewMode: CameraPreviewMode)

    /**
     * Changes the [CameraOrientationMode] of the underlying camera.
     *
     * @param cameraOrientationMode the new [CameraOrientationMode]
     */
    fun setCameraOrientationMode(cameraOrientationMode: CameraOrientationMode)

    /**
     * When set to `true` a bad aspect ratio of the detected polygon is ignored.
     *
     * @param ignoreBadAspectRatio `true` to ignore bad aspect ratio of the detected polygon
     */
    fun setIgnoreBadAspectRatio(ignoreBadAspectRatio: Boolean)

    /**
     * Use [Listener] callbacks to get informed about the events of the workflow camera.
     *
     * @param listener The new [Listener].
     */
    fun setListener(listener: Listener?)

    /**
     * Camera view callbacks.
     */
    interface Listener {
        fun onFlashClicked()

        fun onCancelClicked()

        fun pageSnapped(image: ByteArray, imageOrientation: Int)

        fun onErrorDialogClosed()

        fun onNewDetectionResult(detectedFrameData: WorkflowFrameHandler.DetectedFrameData)

        fun onCameraOpened()

        fun checkCameraPermission()

        fun onActivateCameraPermission()

        fun onLicenseInvalid()

        companion object {
            // No-op listener that callers can hold instead of null. Every event passed to it is
            // dropped.
            val NULL: Listener = object: Listener {
                override fun onFlashClicked() { }
                override fun onCancelClicked() { }
                override fun pageSnapped(image: ByteArray, imageOrientation: Int) { }
                override fun onErrorDialogClosed() { }
                override fun onNewDetectionResult(detectedFrameData: WorkflowFrameHandler.DetectedFrameData) { }
                override fun onCameraOpened() { }
                override fun checkCameraPermission() { }
                override fun onActivateCameraPermission() { }
                override fun onLicenseInvalid() { }
            }
        }
    }

    /**
     * Each field is a hot processor. BehaviorProcessor fields replay their latest value to new
     * subscribers: false by default, or nothing for currentStep and workflowResult until their
     * first emission. PublishProcessor fields deliver only to subscribers present at emission
     * time, so earlier signals are lost. As a data class, copy() shares the same processor
     * instances.
     */
    data class State(
            /**
             * Indicator for finishing camera opening.
             */
            val cameraOpened: PublishProcessor<Signal> = PublishProcessor.create(),
            /**
             * Indicator for closing the camera.
             */
            val cameraClosed: PublishProcessor<Signal> = PublishProcessor.create(),
            /**
             * Indicator that the camera permission is granted.
             */
            val cameraPermissionGranted: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            /**
             * Indicator of the flash state.
             */
            val flash: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            /**
             * Indicator of processing shot picture data.
             */
            val pictureProcessing: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false),
            val currentStep: BehaviorProcessor<WorkflowStep> = BehaviorProcessor.create(),
            val workflowResult: BehaviorProcessor<WorkflowStepResult> = BehaviorProcessor.create(),
            val workflowStepError: PublishProcessor<WorkflowStepError> = PublishProcessor.create(),
            val errorProcessing: BehaviorProcessor<Boolean> = BehaviorProcessor.createDefault(false)
    ) {
        companion object {
            /**
             * Mutable and shared by every reader. Emissions into its processors reach all
             * subscribers of this one instance until reset is called.
             */
            var DEFAULT = State()

            /**
             * Replaces DEFAULT with a State holding new processors, so later readers start from
             * the initial values instead of the last ones the old BehaviorProcessors would replay.
             * Anything already holding the old State keeps using it.
             */
            fun reset() {
                DEFAULT = State()
            }
        }
    }
}
