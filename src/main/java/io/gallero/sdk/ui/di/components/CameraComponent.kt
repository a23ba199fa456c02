/*
 * Fills the camera fragment's injected fields from the shared SDKUIComponent and the fragment's
 * own NavigatorModule.
 */
package io.gallero.sdk.ui.di.components

import dagger.Component
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.view.camera.CameraFragment

@Component(dependencies = [SDKUIComponent::class], modules = [NavigatorModule::class])
interface CameraComponent {
    fun inject(cameraFragment: CameraFragment)
}
