/*
 * Activity that hosts BarcodeCameraFragment and gives it the SDKUIComponent through HasComponent.
 * BarcodeNavigator calls its public methods. Each of these either ends the screen with a result
 * code or passes a permission request on to the fragment.
 */
package io.gallero.sdk.ui.view.barcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.gallero.sdk.R
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import io.gallero.sdk.ui.di.HasComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.view.base.BaseActivity

/**
 * The barcode screen. It ends with RESULT_OK and the result under [BARCODE_RESULT_EXTRA],
 * RESULT_CANCELED, or [RESULT_LICENSE_INVALID].
 */
class BarcodeScannerActivity : BaseActivity(), HasComponent<SDKUIComponent> {

    private lateinit var barcodeCameraFragment: BarcodeCameraFragment

    override fun getComponent(): SDKUIComponent = sdkUIComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hic_camera)
        // On the first create the fragment is added; after recreation the retained fragment is
        // looked up by tag instead, so a second one is not added.
        if (savedInstanceState == null) {
            barcodeCameraFragment = BarcodeCameraFragment()
            addFragment(R.id.fragmentContainer, barcodeCameraFragment, BarcodeCameraFragment.TAG)
        } else {
            // The cast assumes that an earlier create added the fragment under this tag.
            barcodeCameraFragment = supportFragmentManager.findFragmentByTag(BarcodeCameraFragment.TAG) as BarcodeCameraFragment
        }
    }

    fun cancelSnapping() = finishWithResult(Activity.RESULT_CANCELED)

    fun cancelSnappingLicenseInvalid() = finishWithResult(RESULT_LICENSE_INVALID)

    fun finishWithBarcodes(result: BarcodeScanningResult) =
            finishWithResult(Activity.RESULT_OK, Intent().putExtra(BARCODE_RESULT_EXTRA, result))

    /**
     * Relies on barcodeCameraFragment having been set in onCreate.
     */
    fun requestCameraPermission() = barcodeCameraFragment.requestCameraPermission()

    companion object {
        const val BARCODE_RESULT_EXTRA = "barcodeResult"

        // Intent that starts this screen; the caller reads the outcome from the activity result.
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, BarcodeScannerActivity::class.java)
    }
}
