/*
 * Runs the page-cropping screen inside CroppingActivity. onCreate builds its dependency component
 * from the activity's component, injects the presenter and hands it the page from the
 * configuration; onCreateView then inflates the polygon editor and applies the display settings.
 * onStart binds the navigator to the activity before resuming the presenter, and onStop pauses the
 * presenter before unbinding, so the presenter only runs while the navigator is bound. The
 * navigator turns the presenter's cancel, licence and finish events into CroppingActivity calls.
 */
package io.gallero.sdk.ui.view.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fj.F
import fj.data.List
import io.gallero.sdk.R
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.di.components.DaggerEditPolygonComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.utils.navigator.NodeNavigator
import io.gallero.sdk.ui.utils.navigator.Nodes
import io.gallero.sdk.ui.view.base.BaseFragment
import io.gallero.sdk.ui.view.base.configuration.OrientationMode
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfigurationParams
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfigurationParams.*
import javax.inject.Inject

/**
 * The cropping screen's fragment: hands the configured page to the presenter, applies the
 * configuration to its view and joins the view, the presenter and the navigator.
 */
class EditPolygonFragment : BaseFragment(), Navigable {

    /**
     * Set by inject in onCreate and not usable before that.
     */
    @Inject
    lateinit var presenter: EditPolygonPresenter

    private val navigator = EditPolygonNavigator()
    private lateinit var editPolygonView: EditPolygonView
    /**
     * Empty until CroppingActivity calls setConfiguration, which must happen before onCreate reads
     * the page.
     */
    private var configuration: Map<String, Any> = HashMap()

    init {
        // The instance survives activity recreation, so onCreate, the injected presenter and the
        // configuration are kept and not rebuilt.
        retainInstance = true
    }

    override fun getNavigator(): Navigator = navigator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DaggerEditPolygonComponent.builder()
                .sDKUIComponent(getSDKUIComponent(SDKUIComponent::class.java))
                .navigatorModule(NavigatorModule(this))
                .build()
                .inject(this)
        // The presenter was injected just above; a missing page makes this cast fail.
        presenter.setPage(configuration[PAGE.key] as Page)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout's root must be an EditPolygonView for this cast to succeed.
        editPolygonView = inflater.inflate(R.layout.fragment_edit_polygon, container, false) as EditPolygonView
        // Runs on every view creation, so each new view gets the settings again. It must follow
        // the assignment above because it reads editPolygonView.
        applyConfiguration()
        return editPolygonView
    }

    override fun onStart() {
        super.onStart()
        // Bound before resume so that navigation from the presenter reaches the activity; onStop
        // undoes these two steps in reverse order.
        navigator.bind(activity)
        presenter.resume(editPolygonView)
    }

    override fun onStop() {
        super.onStop()
        presenter.pause()
        navigator.unbind()
    }

    /** Must hold the page under [CroppingConfigurationParams.PAGE] before the fragment is created. */
    fun setConfiguration(map: Map<String, Any>) {
        configuration = map
    }

    private fun applyConfiguration() {
        val view = editPolygonView
        for (param in CroppingConfigurationParams.values()) {
            // Settings absent from the map are skipped and keep the layout's values.
            val value = configuration[param.key] ?: continue
            when (param) {
                PAGE -> {} // handed to the presenter in onCreate
                POLYGON_COLOR -> view.setPolygonColor(value as Int)
                POLYGON_COLOR_MAGNETIC -> view.setPolygonColorMagnetic(value as Int)
                POLYGON_LINE_WIDTH -> view.setPolygonLineWidth(value as Int)
                TOP_BAR_BACKGROUND_COLOR -> view.topBar.setBackgroundColor(value as Int)
                TOP_BAR_BUTTONS_COLOR -> {
                    view.cancelButton.setTextColor(value as Int)
                    // value is already smart-cast to Int by the cast above, so one color goes to
                    // both buttons.
                    view.doneButton.setTextColor(value)
                }
                BOTTOM_BAR_BACKGROUND_COLOR -> view.bottomBar.setBackgroundColor(value as Int)
                BOTTOM_BAR_BUTTONS_COLOR -> {
                    view.rotateButton.setTextColor(value as Int)
                    view.detectResetButton.setTextColor(value)
                }
                BACKGROUND_COLOR -> view.setBackgroundColor(value as Int)
                CANCEL_BUTTON_TITLE -> view.cancelButton.text = value as String
                ROTATE_BUTTON_TITLE -> view.rotateButton.text = value as String
                RESET_BUTTON_TITLE -> view.setResetTitle(value as String)
                DETECT_BUTTON_TITLE -> view.setDetectTitle(value as String)
                // INVISIBLE keeps the rotate button's space, while GONE below lets the layout
                // close the gap left by the detect/reset button.
                ROTATE_BUTTON_HIDDEN -> view.rotateButton.visibility = if (value as Boolean) View.INVISIBLE else View.VISIBLE
                DETECT_RESET_BUTTON_HIDDEN -> view.detectResetButton.visibility = if (value as Boolean) View.GONE else View.VISIBLE
                DONE_BUTTON_TITLE -> view.doneButton.text = value as String
                // With no attached activity the lock is skipped. PORTRAIT, for example, sets
                // SCREEN_ORIENTATION_PORTRAIT.
                ORIENTATION_LOCK_MODE -> activity?.requestedOrientation = (value as OrientationMode).screenOrientation
            }
        }
    }

    companion object {
        const val TAG = "EditPolygonFragmentTAG"
    }

    /** Maps the presenter's events to the activity's methods. */
    class EditPolygonNavigator : NodeNavigator<CroppingActivity>(List.list(
            node(Nodes.anyOf(List.list(EditPolygonPresenter.CANCEL))) { activity, _ -> activity.cancel() },
            node(Nodes.anyOf(List.list(EditPolygonPresenter.CANCEL_LICENSE_INVALID))) { activity, _ -> activity.cancelLicenseInvalid() },
            node(F { it is EditPolygonPresenter.FinishEdit }) { activity, event ->
                activity.finishEdit((event as EditPolygonPresenter.FinishEdit).page)
            })) {

        private companion object {
            /**
             * Adapts a Kotlin lambda to Nodes.actionNode, with an F predicate that chooses which
             * events the node handles.
             */
            fun node(predicate: F<Any, Boolean>, action: (CroppingActivity, Any) -> Unit) = Nodes.actionNode(predicate, action)
        }
    }
}
