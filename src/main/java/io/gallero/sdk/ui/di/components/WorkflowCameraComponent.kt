/*
 * Injects the workflow camera fragment; beside the navigator it gets WorkflowModule, whose
 * @PerFragment scanners factory is built once per component and shared by every injection from it.
 */
package io.gallero.sdk.ui.di.components

import dagger.Component
import io.gallero.sdk.ui.di.PerFragment
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.di.modules.WorkflowModule
import io.gallero.sdk.ui.view.workflow.WorkflowCameraFragment

@PerFragment
@Component(dependencies = [SDKUIComponent::class], modules = [WorkflowModule::class, NavigatorModule::class])
interface WorkflowCameraComponent {
    fun inject(workflowCameraFragment: WorkflowCameraFragment)
}
