/*
 * Injects the health insurance card camera fragment from the shared SDKUIComponent and the
 * fragment's NavigatorModule, with no scope of its own.
 */
package io.gallero.sdk.ui.di.components

import dagger.Component
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.view.hic.HealthInsuranceCardCameraFragment

@Component(dependencies = [SDKUIComponent::class], modules = [NavigatorModule::class])
interface HealthInsuranceCardCameraComponent {
    fun inject(fragment: HealthInsuranceCardCameraFragment)
}
