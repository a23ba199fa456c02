/*
 * Hosts the workflow camera fragment and turns its outcomes into activity results. newIntent packs
 * the workflow, the custom scanner classes and the configuration into extras. On a first start,
 * onCreate unpacks them into a new fragment; after recreation it picks up the fragment the
 * framework restored. The public methods either pass a result code to finishWithResult or forward
 * a call to the fragment, so they rely on onCreate having run.
 */
package io.gallero.sdk.ui.view.workflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.gallero.sdk.R
import io.gallero.sdk.ui.di.HasComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.entity.workflow.Workflow
import io.gallero.sdk.ui.entity.workflow.WorkflowScanner
import io.gallero.sdk.ui.entity.workflow.WorkflowStep
import io.gallero.sdk.ui.view.base.BaseActivity
import io.gallero.sdk.ui.view.camera.configuration.WorkflowScannerConfigurationParams
import java.io.Serializable

/**
 * The workflow scanner screen. It ends with RESULT_OK and the workflow, with every step's result,
 * under [WORKFLOW_EXTRA], RESULT_CANCELED, or [RESULT_LICENSE_INVALID].
 */
class WorkflowScannerActivity : BaseActivity(), HasComponent<SDKUIComponent> {

    /**
     * Set in both branches of onCreate. The forwarding methods would fail on an unset lateinit if
     * called before it.
     */
    private lateinit var workflowCameraFragment: WorkflowCameraFragment

    override fun getComponent(): SDKUIComponent = sdkUIComponent

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hic_camera)
        // Only a fresh start builds a fragment. After recreation the fragment manager has already
        // restored the old one under TAG, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            workflowCameraFragment = WorkflowCameraFragment().apply {
                // Throws if the intent carries no workflow, so the screen has to be started with
                // an intent built by newIntent.
                workflow = intent.getParcelableExtra(WORKFLOW_EXTRA)!!
                customWorkflowScanners = intent.getSerializableExtra(CUSTOM_SCANNERS_EXTRA)
                        as HashMap<Class<out WorkflowStep>, Class<out WorkflowScanner>>
                // Configuration is looked up under every WorkflowScannerConfigurationParams key
                // and applied only when configurationFromIntent returns a value.
                configurationFromIntent(WorkflowScannerConfigurationParams.values().map { it.key })?.let { setConfiguration(it) }
            }
            addFragment(R.id.fragmentContainer, workflowCameraFragment, WorkflowCameraFragment.TAG)
        } else {
            workflowCameraFragment = supportFragmentManager.findFragmentByTag(WorkflowCameraFragment.TAG) as WorkflowCameraFragment
        }
    }

    fun cancelSnapping() = finishWithResult(Activity.RESULT_CANCELED)

    fun cancelSnappingLicenseInvalid() = finishWithResult(RESULT_LICENSE_INVALID)

    /**
     * The finished workflow goes back under WORKFLOW_EXTRA, the same key the input workflow
     * arrived under.
     */
    fun finishWorkflow(workflow: Workflow) = finishWithResult(Activity.RESULT_OK, Intent().putExtra(WORKFLOW_EXTRA, workflow))

    fun playBeep() = workflowCameraFragment.playBeep()

    fun requestCameraPermission() = workflowCameraFragment.requestCameraPermission()

    @Deprecated("The fragment's onBackPressed cancels the workflow")
    override fun onBackPressed() = workflowCameraFragment.onBackPressed()

    companion object {
        const val WORKFLOW_EXTRA = "workflow"
        // Private, so only newIntent writes this extra and onCreate reads it. The map travels as a
        // Serializable extra, which is why newIntent asks for a HashMap.
        private const val CUSTOM_SCANNERS_EXTRA = "customScanners"

        /**
         * @param configuration values keyed by [WorkflowScannerConfigurationParams] keys.
         * @param customScanners the scanners of custom step types.
         */
        @JvmStatic
        fun newIntent(context: Context, workflow: Workflow, configuration: Map<String, Serializable>,
                      customScanners: HashMap<Class<out WorkflowStep>, Class<out WorkflowScanner>>): Intent =
                Intent(context, WorkflowScannerActivity::class.java)
                        .putExtra(WORKFLOW_EXTRA, workflow)
                        .putExtra(CUSTOM_SCANNERS_EXTRA, customScanners)
                        .putConfiguration(configuration)
    }
}
