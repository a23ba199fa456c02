/*
 * Hosts the health insurance card camera fragment and turns scan outcomes into an activity result.
 * newIntent packs the configuration map into a nested Bundle. On first creation, onCreate copies
 * only the recognised keys from that Bundle into a map, hands it to a new fragment, and only then
 * adds the fragment. After recreation, the fragment restored by the fragment manager is found by
 * its tag instead. The public methods either pass work to that fragment or end the activity with a
 * cancel or license-invalid result code.
 */
package io.gallero.sdk.ui.view.hic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import io.gallero.sdk.R
import io.gallero.sdk.ui.di.HasComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.view.base.BaseActivity
import io.gallero.sdk.ui.view.hic.configuration.HealthInsuranceCardScannerConfiguration
import io.gallero.sdk.ui.view.hic.configuration.HealthInsuranceCardScannerConfigurationParams

import java.util.HashMap

/**
 * Activity class for HIC module
 */
class HealthInsuranceCardScannerActivity : BaseActivity(), HasComponent<SDKUIComponent> {

    /**
     * Set in onCreate in both branches, so calling requestCameraPermission or finishWithResult
     * before onCreate fails on an uninitialised lateinit.
     */
    private lateinit var healthInsuranceCardCameraFragment: HealthInsuranceCardCameraFragment

    override fun getComponent(): SDKUIComponent {
        return sdkUIComponent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hic_camera)

        // A null state means a first launch; otherwise the fragment manager has already restored
        // the fragment, and adding a new one would stack a duplicate in the container.
        when (savedInstanceState) {
            null -> {
                healthInsuranceCardCameraFragment = HealthInsuranceCardCameraFragment()
                if (intent.hasExtra(CUSTOM_CONFIGURATION)) {
                    val bundle = intent.getBundleExtra(CUSTOM_CONFIGURATION)
                    val config = HashMap<String, Any>()

                    // Only keys named by a configuration param are copied, so a bundle holding one
                    // known key and one unknown key gives a one-entry map.
                    HealthInsuranceCardScannerConfigurationParams
                            .values()
                            .filter { bundle!!.containsKey(it.key) }
                            .forEach { config[it.key] = bundle!!.get(it.key)!! }
                    healthInsuranceCardCameraFragment.setConfiguration(config)
                }
                // This tag must match the one used in the else branch, or the lookup after
                // recreation returns null and the cast fails.
                addFragment(R.id.fragmentContainer, healthInsuranceCardCameraFragment, "HealthInsuranceCardCameraFragmentTAG")
            }
            else ->
                healthInsuranceCardCameraFragment = supportFragmentManager.findFragmentByTag("HealthInsuranceCardCameraFragmentTAG") as HealthInsuranceCardCameraFragment
        }
    }

    fun openPermissionSettings() {
        // Open Application Settings to grant the permission:
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(PACKAGE_SCHEME, packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    fun onCancelScanning() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Result code 501 lets the caller tell a license failure apart from a plain cancel, which
     * reports RESULT_CANCELED (0).
     */
    fun onCancelScanninLicenseInvalid() {
        setResult(RESULT_LICENSE_INVALID)
        finish()
    }

    fun requestCameraPermission() {
        healthInsuranceCardCameraFragment.requestCameraPermission()
    }

    /**
     * The fragment, not this activity, decides how the recognition result is delivered and whether
     * the activity finishes.
     */
    fun finishWithResult(healthInsuranceCardRecognitionResult: HealthInsuranceCardRecognitionResult) {
        healthInsuranceCardCameraFragment.finishWithResult(healthInsuranceCardRecognitionResult)
    }

    companion object {

        private const val PACKAGE_SCHEME: String = "package"

        /**
         * Exposed as a plain static field so Java callers can read it without the companion
         * accessor.
         */
        @JvmField
        val EXTRACTED_FIELDS_EXTRA: String = "extractedFields"

        const val RESULT_LICENSE_INVALID: Int = 501

        private const val CUSTOM_CONFIGURATION = "CUSTOM_CONFIGURATION"

        @JvmStatic
        fun newIntent(context: Context, scannerConfiguration: HealthInsuranceCardScannerConfiguration): Intent {
            val intent = Intent(context, HealthInsuranceCardScannerActivity::class.java)
            val bundle = Bundle()
            // Each value goes in through putSerializable, so every value must be Serializable; the
            // whole bundle is then stored under one extra that onCreate reads back.
            scannerConfiguration.hicCameraConfiguration.forEach { (key, value) ->
                bundle.putSerializable(key, value)
            }
            intent.putExtra(CUSTOM_CONFIGURATION, bundle)
            return intent
        }
    }
}
