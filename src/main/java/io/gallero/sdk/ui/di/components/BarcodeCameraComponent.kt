/*
 * Builds the barcode fragment's injections from the activity-wide SDKUIComponent plus a
 * NavigatorModule for that fragment.
 */
package io.gallero.sdk.ui.di.components

import dagger.Component
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.view.barcode.BarcodeCameraFragment

@Component(dependencies = [SDKUIComponent::class], modules = [NavigatorModule::class])
interface BarcodeCameraComponent {
    fun inject(fragment: BarcodeCameraFragment)
}
