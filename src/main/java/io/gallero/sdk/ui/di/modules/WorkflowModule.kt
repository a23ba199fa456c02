/*
 * Builds the workflow screen's WorkflowScannersFactory from the component's Context and the values
 * handed to the module, then registers the custom step-to-scanner classes on it.
 */
package io.gallero.sdk.ui.di.modules

import android.content.Context
import dagger.Module
import dagger.Provides
import io.gallero.sdk.ui.di.PerFragment
import io.gallero.sdk.ui.entity.workflow.WorkflowScanner
import io.gallero.sdk.ui.entity.workflow.WorkflowScannersFactory
import io.gallero.sdk.ui.entity.workflow.WorkflowStep

/** The workflow screen's scanners factory, with the custom scanners and the accepted scores. */
@Module
class WorkflowModule(
        private val customWorkflowScanners: HashMap<Class<out WorkflowStep>, Class<out WorkflowScanner>>,
        private val acceptedAngleScore: Double?,
        private val acceptedSizeScore: Double?
) {
    @Provides
    @PerFragment
    fun workflowScannersFactory(context: Context): WorkflowScannersFactory =
            WorkflowScannersFactory(context, acceptedAngleScore, acceptedSizeScore).apply {
                addScanners(customWorkflowScanners)
            }
}
