/*
 * Hosts the polygon-editing fragment that crops one page and turns its outcome into an activity
 * result. The page and display settings travel in the intent's configuration extra, and only keys
 * known to CroppingConfigurationParams are handed to the fragment.
 */
package io.gallero.sdk.ui.view.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.gallero.sdk.R
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.di.HasComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.view.base.BaseActivity
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfiguration
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfigurationParams

/**
 * The cropping screen. It ends with RESULT_OK and the cropped page under [PAGE_EXTRA],
 * RESULT_CANCELED, or [RESULT_LICENSE_INVALID].
 */
class CroppingActivity : BaseActivity(), HasComponent<SDKUIComponent> {

    override fun getComponent(): SDKUIComponent = sdkUIComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hic_camera)
        // On recreation nothing is added: the fragment manager restores the fragment, which also
        // retains its instance.
        if (savedInstanceState == null) {
            val fragment = EditPolygonFragment()
            configurationFromIntent(CroppingConfigurationParams.values().map { it.key })?.let { fragment.setConfiguration(it) }
            addFragment(R.id.fragmentContainer, fragment, EditPolygonFragment.TAG)
        }
    }

    /**
     * The fragment's navigator calls these three methods for its finish, cancel and licence
     * events.
     */
    fun finishEdit(page: Page) = finishWithResult(Activity.RESULT_OK, Intent().putExtra(PAGE_EXTRA, page))

    fun cancel() = finishWithResult(Activity.RESULT_CANCELED)

    fun cancelLicenseInvalid() = finishWithResult(RESULT_LICENSE_INVALID)

    companion object {
        const val PAGE_EXTRA = "page"

        /** The configuration's map travels in the intent; it must hold the page to crop. */
        @JvmStatic
        fun newIntent(context: Context, configuration: CroppingConfiguration): Intent =
                Intent(context, CroppingActivity::class.java).putConfiguration(configuration.editPolygonConfiguration)
    }
}
