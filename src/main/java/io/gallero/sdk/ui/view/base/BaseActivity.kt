/*
 * Gives the SDK's screen activities shared plumbing: a lazily built dependency component, fragment
 * adding, finishing with a result, and opening app settings for the camera permission. It also
 * passes a configuration map through the intent. putConfiguration writes the map into one bundle
 * extra, and configurationFromIntent reads it back in the started activity, keeping only the keys
 * that screen asks for.
 */
package io.gallero.sdk.ui.view.base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import io.gallero.sdk.ui.di.components.DaggerSDKUIComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.view.hic.HealthInsuranceCardScannerActivity
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

/**
 * Base of the screens' activities: builds the component that their fragments' components depend
 * on, and carries what the screens share.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Built on first access and then reused. Background work runs on Schedulers.io(), and UI work
     * is posted to a Handler on the main looper, so the UI scheduler's tasks run on the main
     * thread.
     */
    val sdkUIComponent: SDKUIComponent by lazy {
        val mainThread = Handler(Looper.getMainLooper())
        DaggerSDKUIComponent.factory().create(applicationContext, Schedulers.io(), Schedulers.from { mainThread.post(it) })
    }

    fun addFragment(containerViewId: Int, fragment: Fragment, tag: String) {
        // commit() schedules the transaction instead of running it at once, so the fragment is not
        // yet attached when this returns.
        supportFragmentManager.beginTransaction().add(containerViewId, fragment, tag).commit()
    }

    /** Opens the app's settings, where the camera permission can be granted. */
    fun openCameraPermissionSettings() {
        // A package: URI built from this app's packageName makes the settings screen show this
        // app's details.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    fun finishWithResult(resultCode: Int, data: Intent? = null) {
        // setResult comes before finish so the result is in place when the activity ends.
        setResult(resultCode, data)
        finish()
    }

    /** The intent's configuration bundle as a map, with only the given keys; null without one. */
    protected fun configurationFromIntent(keys: List<String>): HashMap<String, Any>? =
            intent.getBundleExtra(CUSTOM_CONFIGURATION)?.let { bundle ->
                HashMap<String, Any>().apply { keys.filter { bundle.containsKey(it) }.forEach { put(it, bundle.get(it)!!) } }
            }

    companion object {
        /**
         * The result of a screen that ended because the licence is not valid, as
         * HealthInsuranceCardScannerActivity returns it.
         */
        const val RESULT_LICENSE_INVALID = HealthInsuranceCardScannerActivity.RESULT_LICENSE_INVALID
        private const val CUSTOM_CONFIGURATION = "CUSTOM_CONFIGURATION"

        /** Puts the configuration into the intent, each value through putSerializable. */
        fun Intent.putConfiguration(configuration: Map<String, Serializable>): Intent =
                putExtra(CUSTOM_CONFIGURATION, Bundle().apply { configuration.forEach { (key, value) -> putSerializable(key, value) } })
    }
}
