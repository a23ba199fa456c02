/*
 * Hosts the camera fragment for document scanning and turns its navigation events into activity
 * results. On first creation it builds the fragment with the intent's configuration, keeping only
 * keys known to DocumentScannerConfigurationParams. After recreation it looks the fragment up by
 * tag instead.
 */
package io.gallero.sdk.ui.view.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.gallero.sdk.R
import io.gallero.sdk.ui.di.HasComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.view.base.BaseActivity
import io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams
import java.io.Serializable

/**
 * The document scanner screen. It ends with RESULT_OK and the snapped pages under
 * [SNAPPED_PAGES_EXTRA], RESULT_CANCELED, or [RESULT_LICENSE_INVALID].
 */
class DocumentScannerActivity : BaseActivity(), HasComponent<SDKUIComponent> {

    private lateinit var cameraFragment: CameraFragment

    override fun getComponent(): SDKUIComponent = sdkUIComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hic_camera)
        // On recreation the fragment manager restores the fragment, so the configuration is
        // applied only once.
        if (savedInstanceState == null) {
            cameraFragment = CameraFragment()
            configurationFromIntent(DocumentScannerConfigurationParams.values().map { it.key })?.let {
                cameraFragment.setConfiguration(it)
            }
            addFragment(R.id.fragmentContainer, cameraFragment, CameraFragment.TAG)
        } else {
            cameraFragment = supportFragmentManager.findFragmentByTag(CameraFragment.TAG) as CameraFragment
        }
    }

    fun cancelSnapping() = finishWithResult(Activity.RESULT_CANCELED)

    fun cancelSnappingLicenseInvalid() = finishWithResult(RESULT_LICENSE_INVALID)

    /**
     * The pages are copied into an ArrayList so that putExtra takes them as a Serializable.
     */
    fun closeSnapping(closeSnapping: CloseSnapping) =
            finishWithResult(Activity.RESULT_OK, Intent().putExtra(SNAPPED_PAGES_EXTRA, ArrayList(closeSnapping.pages)))

    /**
     * Valid once onCreate has assigned cameraFragment, which it does in either branch.
     */
    fun requestCameraPermission() = cameraFragment.requestCameraPermission()

    /**
     * Keys outside DocumentScannerConfigurationParams still travel in the intent, but onCreate's
     * filter drops them.
     */
    companion object {
        const val SNAPPED_PAGES_EXTRA = "snappedPages"

        /** @param configuration values keyed by [DocumentScannerConfigurationParams] keys. */
        @JvmStatic
        fun newIntent(context: Context, configuration: Map<String, Serializable>): Intent =
                Intent(context, DocumentScannerActivity::class.java).putConfiguration(configuration)
    }
}
