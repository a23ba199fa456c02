/*
 * Runs a document-scanning camera screen inside a retained fragment. In onCreate it builds a
 * Dagger component that injects the presenter and the permission use case. onCreateView inflates
 * the layout and pushes a caller-supplied key/value map into presenter settings and child views.
 * onStart binds the navigator to the host activity and resumes the presenter with the camera view,
 * and onStop pauses the presenter and then unbinds, in reverse order. The nested CameraNavigator
 * turns navigation events into calls on DocumentScannerActivity. Camera permission requests and
 * their results pass from this fragment to the presenter.
 */
package io.gallero.sdk.ui.view.camera

import android.Manifest
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import fj.F
import fj.data.List

import io.gallero.sdk.R
import io.gallero.sdk.persistence.PageStorageProcessor
import io.gallero.sdk.ui.camera.ShutterButton
import io.gallero.sdk.ui.di.components.CameraComponent
import io.gallero.sdk.ui.di.components.DaggerCameraComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.utils.CheckableImageButton
import io.gallero.sdk.ui.utils.CheckableTextView
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.utils.navigator.NodeNavigator
import io.gallero.sdk.ui.utils.navigator.Nodes
import io.gallero.sdk.ui.view.base.BaseFragment
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.camera.configuration.DocumentScannerConfigurationParams
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase

import javax.inject.Inject

import net.doo.snap.camera.CameraPreviewMode
import net.doo.snap.ui.PolygonView

/**
 * Also acts as the Navigable handed to NavigatorModule, so the injected graph can reach this
 * fragment's navigator through getNavigator.
 */
class CameraFragment : BaseFragment(), Navigable {

    /**
     * Set only by cameraComponent.inject in onCreate, so any use before onCreate throws
     * UninitializedPropertyAccessException; applyConfiguration relies on it already being
     * injected.
     */
    @Inject
    lateinit var cameraPresenter: CameraPresenter

    /**
     * Not used by the fragment itself; onStart hands it to the presenter before every resume.
     */
    @Inject
    lateinit var checkCameraPermissionUseCase: CheckCameraPermissionUseCase

    /**
     * Created once with the fragment and kept across configuration changes by retainInstance; it
     * is bound to an activity only between onStart and onStop.
     */
    private val navigator = CameraNavigator()

    /**
     * Assigned in onCreateView before applyConfiguration runs, and reassigned each time the view
     * is recreated, so it always points at the current layout.
     */
    lateinit var cameraView: CameraView

    private lateinit var cameraComponent: CameraComponent

    /**
     * Empty by default, so applyConfiguration changes nothing but the top-bar button colors when
     * setConfiguration is never called. Values are read with hard casts, so a value of the wrong
     * boxed type, or a null under a present key, throws when applied.
     */
    private var cameraConfiguration: Map<String, Any> = HashMap()

    /**
     * Returns the same retained instance every time, so the node list is built only once.
     */
    override fun getNavigator(): Navigator = navigator

    init {
        // Keeps the fragment instance across configuration changes, so onCreate and its injection
        // run once while onCreateView runs again on each recreation and reapplies
        // cameraConfiguration to the new views.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The SDK UI component is obtained through the base fragment, and NavigatorModule receives
        // this fragment as its Navigable.
        cameraComponent = DaggerCameraComponent.builder()
            .sDKUIComponent(getSDKUIComponent(SDKUIComponent::class.java))
            .navigatorModule(NavigatorModule(this)).build()
        // Injection has to finish before onCreateView, because applyConfiguration calls setters on
        // cameraPresenter.
        cameraComponent.inject(this)

        // Called once per fragment creation, after injection and before any view exists.
        ICameraView.State.reset()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates through the activity's layout inflater instead of the supplied one;
        // attachToRoot is false because the fragment manager adds the returned view to container.
        val view = activity?.layoutInflater?.inflate(R.layout.fragment_camera, container, false)
        cameraView = view!!.findViewById(R.id.cameraView)
        // Runs each time the view is created, so a map given to setConfiguration after this point
        // only takes effect on the next view creation.
        applyConfiguration()

        return view
    }

    override fun onStart() {
        super.onStart()
        // The navigator is bound before the presenter resumes and unbound only after it pauses, so
        // the activity stays attached for the whole time the presenter is active.
        navigator.bind(activity)
        // Set again on every start before resume, so the presenter has the use case whenever it
        // runs.
        cameraPresenter.setCheckCameraPermissionUseCase(checkCameraPermissionUseCase)
        cameraPresenter.resume(cameraView)
    }

    override fun onStop() {
        super.onStop()
        // Pauses the presenter first, then detaches the navigator, mirroring the order in onStart.
        cameraPresenter.pause()
        navigator.unbind()
    }

    /**
     * Only replaces the stored map and applies nothing by itself. Call it before the view is
     * created; a later call waits for the next onCreateView.
     */
    fun setConfiguration(map: Map<String, Any>) {
        this.cameraConfiguration = map
    }

    /**
     * Walks every enum constant in declaration order and handles each key on its own; every branch
     * except the top-bar button colors runs only when its key is present. AUTO_SNAPPING_ENABLED
     * and SHUTTER_BUTTON_HIDDEN both set auto snapping on the presenter, so whichever comes later
     * in enum order decides the final value.
     */
    private fun applyConfiguration() {
        for (param in DocumentScannerConfigurationParams.values()) {
            when (param) {
                DocumentScannerConfigurationParams.AUTO_SNAPPING_ENABLED ->
                    checkIfValuePresented(param) {
                        cameraPresenter.setAutoSnappingEnabled(cameraConfiguration[param.key] as Boolean)
                    }

                DocumentScannerConfigurationParams.FLASH_ENABLED ->
                    checkIfValuePresented(param) {
                        cameraPresenter.setFlashEnabled(cameraConfiguration[param.key] as Boolean)
                    }

                DocumentScannerConfigurationParams.MULTI_PAGE_ENABLED ->
                    checkIfValuePresented(param) {
                        cameraPresenter.setMultiPageEnabled(cameraConfiguration[param.key] as Boolean)
                    }

                DocumentScannerConfigurationParams.MAX_NUMBER_OF_PAGES ->
                    checkIfValuePresented(param) {
                        // The value must be a boxed Int: a Long such as 5L or a Double such as 5.0
                        // fails the cast.
                        cameraPresenter.setMaxNumberOfPages(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.AUTO_SNAPPING_SENSITIVITY ->
                    checkIfValuePresented(param) {
                        // Needs a Float: 0.5f works, but 0.5, which Kotlin reads as a Double,
                        // throws ClassCastException. ACCEPTED_ANGLE_SCORE and ACCEPTED_SIZE_SCORE
                        // below expect Double instead.
                        cameraView.setAutosnappingSensitivity(cameraConfiguration[param.key] as Float)
                    }

                DocumentScannerConfigurationParams.CAMERA_PREVIEW_MODE ->
                    checkIfValuePresented(param) {
                        cameraView.setCameraPreviewMode(
                            cameraConfiguration[param.key] as CameraPreviewMode)
                    }

                DocumentScannerConfigurationParams.ORIENTATION_LOCK_MODE ->
                    checkIfValuePresented(param) {
                        cameraView.setCameraOrientationMode(cameraConfiguration[param.key] as CameraOrientationMode)
                    }

                DocumentScannerConfigurationParams.IGNORE_BAD_ASPECT_RATIO ->
                    checkIfValuePresented(param) {
                        cameraView.setIgnoreBadAspectRatio(cameraConfiguration[param.key] as Boolean)
                    }

                DocumentScannerConfigurationParams.ACCEPTED_ANGLE_SCORE ->
                    checkIfValuePresented(param) {
                        cameraView.setAcceptedAngleScore(cameraConfiguration[param.key] as Double)
                    }

                DocumentScannerConfigurationParams.ACCEPTED_SIZE_SCORE ->
                    checkIfValuePresented(param) {
                        cameraView.setAcceptedSizeScore(cameraConfiguration[param.key] as Double)
                    }

                DocumentScannerConfigurationParams.IMAGE_SCALE ->
                    checkIfValuePresented(param) {
                        cameraPresenter.setImageScale(cameraConfiguration[param.key] as Float)
                    }

                DocumentScannerConfigurationParams.DOCUMENT_IMAGE_SIZE_LIMIT ->
                    checkIfValuePresented(param) {
                        cameraPresenter.setDocumentImageSizeLimit(
                            cameraConfiguration[param.key] as PageStorageProcessor.Configuration.Size)
                    }

                DocumentScannerConfigurationParams.POLYGON_COLOR ->
                    checkIfValuePresented(param) {
                        // Child views are found by id inside cameraView on each branch, so these
                        // ids must exist in the inflated fragment_camera layout.
                        val polygonView = cameraView.findViewById<PolygonView>(R.id.polygonView)
                        polygonView.setStrokeColor(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.POLYGON_COLOR_OK ->
                    checkIfValuePresented(param) {
                        val progressBar = cameraView.findViewById<ProgressBar>(R.id.progressView)
                        // The spinner is tinted with the same OK color as the polygon stroke.
                        // SRC_IN keeps the drawable's shape and replaces its colors.
                        progressBar.indeterminateDrawable.setColorFilter(cameraConfiguration[param.key] as Int, PorterDuff.Mode.SRC_IN)
                        val polygonView = cameraView.findViewById<PolygonView>(R.id.polygonView)
                        polygonView.setStrokeColorOK(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.POLYGON_LINE_WIDTH ->
                    checkIfValuePresented(param) {
                        val polygonView = cameraView.findViewById<PolygonView>(R.id.polygonView)
                        polygonView.setStrokeWidth(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.POLYGON_BACKGROUND_COLOR ->
                    checkIfValuePresented(param) {
                        val polygonView = cameraView.findViewById<PolygonView>(R.id.polygonView)
                        polygonView.setFillColor(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.POLYGON_BACKGROUND_COLOR_OK ->
                    checkIfValuePresented(param) {
                        val polygonView = cameraView.findViewById<PolygonView>(R.id.polygonView)
                        polygonView.setFillColorOK(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.SHUTTER_BUTTON_AUTO_OUTER_COLOR ->
                    checkIfValuePresented(param) {
                        val shutterButton = cameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                        shutterButton.setShutterButtonAutoOuterColor(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.SHUTTER_BUTTON_AUTO_INNER_COLOR ->
                    checkIfValuePresented(param) {
                        val shutterButton = cameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                        shutterButton.setShutterButtonAutoInnerColor(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.SHUTTER_BUTTON_MANUAL_OUTER_COLOR ->
                    checkIfValuePresented(param) {
                        val shutterButton = cameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                        shutterButton.setShutterButtonManualOuterColor(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.SHUTTER_BUTTON_MANUAL_INNER_COLOR ->
                    checkIfValuePresented(param) {
                        val shutterButton = cameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                        shutterButton.setShutterButtonManualInnerColor(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.USER_GUIDANCE_BACKGROUND_COLOR ->
                    checkIfValuePresented(param) {
                        val hint = cameraView.findViewById<TextView>(R.id.hint)
                        // The hint's background must be a GradientDrawable, or this cast throws.
                        val gradientDrawable = hint.background as GradientDrawable

                        val color = cameraConfiguration[param.key] as Int
                        // Two equal stops give a solid fill while keeping the drawable's shape.
                        // mutate() lets the change stay off other views that share the same
                        // drawable state.
                        val colors = intArrayOf(color, color)
                        (gradientDrawable.mutate() as GradientDrawable).setColors(colors)
                    }

                DocumentScannerConfigurationParams.USER_GUIDANCE_TEXT_COLOR ->
                    checkIfValuePresented(param) {
                        val hint = cameraView.findViewById<TextView>(R.id.hint)
                        hint.setTextColor(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.TOP_BAR_BACKGROUND_COLOR ->
                    checkIfValuePresented(param) {
                        val topToolbar = cameraView.findViewById<Toolbar>(R.id.cameraTopToolbar)
                        topToolbar.setBackgroundColor(cameraConfiguration[param.key] as Int)
                    }


                // Both constants share this branch and it does not use checkIfValuePresented, so
                // it runs twice on each pass and runs even when neither key is set. In that case
                // both colors come from resources.
                DocumentScannerConfigurationParams.TOP_BAR_BUTTONS_ACTIVE_COLOR,
                DocumentScannerConfigurationParams.TOP_BAR_BUTTONS_INACTIVE_COLOR -> {

                    // Each color falls back on its own. For example, if only the active color is
                    // given, the inactive color still comes from
                    // camera_tool_button_color_inactive.
                    val activeColor = if (cameraConfiguration.containsKey(
                            DocumentScannerConfigurationParams.TOP_BAR_BUTTONS_ACTIVE_COLOR.key)) {
                        cameraConfiguration[DocumentScannerConfigurationParams.TOP_BAR_BUTTONS_ACTIVE_COLOR.key] as Int
                    } else {
                        // The not-null assertion holds here because the fragment is attached while
                        // its view is being created.
                        ContextCompat.getColor(context!!, R.color.colorAccent)
                    }

                    val inactiveColor = if (cameraConfiguration.containsKey(
                            DocumentScannerConfigurationParams.TOP_BAR_BUTTONS_INACTIVE_COLOR.key)) {
                        cameraConfiguration[DocumentScannerConfigurationParams.TOP_BAR_BUTTONS_INACTIVE_COLOR.key] as Int
                    } else {
                        ContextCompat.getColor(context!!, R.color.camera_tool_button_color_inactive)
                    }

                    // The first matching state set wins. A pressed but unchecked button gets the
                    // active color, a checked one gets active, and any other unchecked one gets
                    // inactive, so every state maps to a color.
                    val colorStateList = ColorStateList(
                        arrayOf(
                            intArrayOf(android.R.attr.state_pressed),
                            intArrayOf(android.R.attr.state_checked),
                            intArrayOf(-android.R.attr.state_checked)
                        ),
                        intArrayOf(
                            activeColor,
                            activeColor,
                            inactiveColor
                        )
                    )

                    // The same list tints the icon and label of all three toggles: flash,
                    // automatic snapping and multi-page.
                    cameraView.findViewById<CheckableImageButton>(R.id.flash_icon)
                        .setColorFilter(colorStateList)
                    cameraView.findViewById<CheckableTextView>(R.id.flash_text_view)
                        .setTextColor(colorStateList)
                    cameraView.findViewById<CheckableImageButton>(R.id.automatic_icon)
                        .setColorFilter(colorStateList)
                    cameraView.findViewById<CheckableTextView>(R.id.automatic_text)
                        .setTextColor(colorStateList)
                    cameraView.findViewById<CheckableImageButton>(R.id.multi_page_icon)
                        .setColorFilter(colorStateList)
                    cameraView.findViewById<CheckableTextView>(R.id.multi_page_text)
                        .setTextColor(colorStateList)
                }

                DocumentScannerConfigurationParams.BOTTOM_BAR_BACKGROUND_COLOR ->
                    checkIfValuePresented(param) {
                        val bottomToolbar = cameraView.findViewById<Toolbar>(R.id.camera_bottom_toolbar)
                        bottomToolbar.setBackgroundColor(cameraConfiguration[param.key] as Int)
                        // The bottom bar color is also used as the background of the camera
                        // permission view.
                        val permission = cameraView.findViewById<LinearLayout>(R.id.cameraPermissionView)
                        permission.setBackgroundColor(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.BOTTOM_BAR_BUTTONS_COLOR ->
                    checkIfValuePresented(param) {
                        val color = cameraConfiguration[param.key] as Int
                        cameraView.findViewById<TextView>(R.id.saveBtn).setTextColor(color)
                        // compoundDrawables has four slots (left, top, right, bottom), and unused
                        // slots are null, so they are filtered out before tinting.
                        cameraView.findViewById<TextView>(R.id.saveBtn).compoundDrawables.filterNotNull().forEach {
                            it.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                        }
                        cameraView.findViewById<TextView>(R.id.cancelBtn).setTextColor(color)
                        // Besides the save and cancel buttons, the permission screen's text,
                        // button and icon take the same color.
                        cameraView.findViewById<TextView>(R.id.camera_permission_description).setTextColor(color)
                        cameraView.findViewById<Button>(R.id.enableCameraBtn).setTextColor(color)
                        cameraView.findViewById<ImageView>(R.id.camera_permission_icon).setColorFilter(color)
                    }

                DocumentScannerConfigurationParams.CAMERA_BACKGROUND_COLOR ->
                    checkIfValuePresented(param) {
                        val view = cameraView.findViewById<RelativeLayout>(R.id.cameraHolder)
                        view.setBackgroundColor(cameraConfiguration[param.key] as Int)
                    }

                DocumentScannerConfigurationParams.MULTI_PAGE_BUTTON_HIDDEN ->
                    checkIfValuePresented(param) {
                        val multiPageBtn = cameraView.findViewById<CheckableFrameLayout>(R.id.multiPageBtn)
                        // True removes the button from the layout with GONE. False sets VISIBLE
                        // explicitly, which overrides whatever visibility the layout declares.
                        multiPageBtn.visibility =
                            if(cameraConfiguration[param.key] as Boolean) View.GONE else View.VISIBLE
                    }

                DocumentScannerConfigurationParams.FLASH_BUTTON_HIDDEN ->
                    checkIfValuePresented(param) {
                        val flashBtn = cameraView.findViewById<CheckableFrameLayout>(R.id.flashBtn)
                        flashBtn.visibility =
                            if(cameraConfiguration[param.key] as Boolean) View.GONE else View.VISIBLE
                    }

                DocumentScannerConfigurationParams.AUTO_SNAPPING_BUTTON_HIDDEN ->
                    checkIfValuePresented(param) {
                        val autoSnapBtn = cameraView.findViewById<CheckableFrameLayout>(R.id.autoSnapBtn)
                        autoSnapBtn.visibility =
                            if(cameraConfiguration[param.key] as Boolean) View.GONE else View.VISIBLE
                    }

                DocumentScannerConfigurationParams.CANCEL_BUTTON_TITLE ->
                    checkIfValuePresented(param) {
                        val cancelBtn = cameraView.findViewById<TextView>(R.id.cancelBtn)
                        cancelBtn.text = cameraConfiguration[param.key] as String
                    }

                DocumentScannerConfigurationParams.PAGE_COUNTER_BUTTON_TITLE ->
                    checkIfValuePresented(param) {
                        // The page counter text goes through cameraView's own setter, not a direct
                        // view lookup.
                        cameraView.setPageText(cameraConfiguration[param.key] as String)
                    }

                DocumentScannerConfigurationParams.TEXT_HINT_OK ->
                    checkIfValuePresented(param) {
                        // The hint texts below are all passed to cameraView setters. TEXT_HINT_OK
                        // is stored through setHintDontMove.
                        cameraView.setHintDontMove(cameraConfiguration[param.key] as String)
                    }

                DocumentScannerConfigurationParams.TEXT_HINT_TOO_SMALL ->
                    checkIfValuePresented(param) {
                        cameraView.setHintTooSmall(cameraConfiguration[param.key] as String)
                    }

                DocumentScannerConfigurationParams.TEXT_HINT_BAD_ANGLES ->
                    checkIfValuePresented(param) {
                        cameraView.setHintBadAngles(cameraConfiguration[param.key] as String)
                    }

                DocumentScannerConfigurationParams.TEXT_HINT_BAD_ASPECT_RATIO ->
                    checkIfValuePresented(param) {
                        cameraView.setHintBadAspectRatio(cameraConfiguration[param.key] as String)
                    }

                DocumentScannerConfigurationParams.TEXT_HINT_NOTHING_DETECTED ->
                    checkIfValuePresented(param) {
                        cameraView.setHintNothingDetected(cameraConfiguration[param.key] as String)
                    }

                DocumentScannerConfigurationParams.TEXT_HINT_TOO_NOISY ->
                    checkIfValuePresented(param) {
                        cameraView.setHintTooNoisy(cameraConfiguration[param.key] as String)
                    }

                DocumentScannerConfigurationParams.TEXT_HINT_TOO_DARK ->
                    checkIfValuePresented(param) {
                        cameraView.setHintTooDark(cameraConfiguration[param.key] as String)
                    }

                DocumentScannerConfigurationParams.MULTI_PAGE_BUTTON_TITLE ->
                    checkIfValuePresented(param) {
                        val textView = cameraView.findViewById<CheckableTextView>(R.id.multi_page_text)
                        textView.text = cameraConfiguration[param.key] as String
                    }

                DocumentScannerConfigurationParams.FLASH_BUTTON_TITLE ->
                    checkIfValuePresented(param) {
                        val textView = cameraView.findViewById<CheckableTextView>(R.id.flash_text_view)
                        textView.text = cameraConfiguration[param.key] as String
                    }

                DocumentScannerConfigurationParams.AUTO_SNAPPING_BUTTON_TITLE ->
                    checkIfValuePresented(param) {
                        val textView = cameraView.findViewById<CheckableTextView>(R.id.automatic_text)
                        textView.text = cameraConfiguration[param.key] as String
                    }

                DocumentScannerConfigurationParams.ENABLE_CAMERA_EXPLANATION_TEXT ->
                    checkIfValuePresented(param) {
                        val textView = cameraView.findViewById<TextView>(R.id.camera_permission_description)
                        textView.text = cameraConfiguration[param.key] as String
                    }

                DocumentScannerConfigurationParams.ENABLE_CAMERA_BUTTON_TITLE ->
                    checkIfValuePresented(param) {
                        val button = cameraView.findViewById<Button>(R.id.enableCameraBtn)
                        button.text = cameraConfiguration[param.key] as String
                    }

                DocumentScannerConfigurationParams.SHUTTER_BUTTON_HIDDEN ->
                    checkIfValuePresented(param) {
                        // Only true acts; false leaves the shutter and the auto-snap toggle as
                        // they are. When hidden, auto snapping is forced on and its toggle is
                        // removed, so the user cannot turn it off.
                        if (cameraConfiguration[param.key] as Boolean) {
                            cameraView.setShutterButtonHidden(true)
                            val autoSnapBtn = cameraView.findViewById<CheckableFrameLayout>(R.id.autoSnapBtn)
                            autoSnapBtn.visibility = View.GONE
                            cameraPresenter.setAutoSnappingEnabled(true)
                        }
                    }

                else -> {
                }
            }

        }
    }

    // Runs the block only if the configuration contains the key; returns true then, null otherwise.
    private fun checkIfValuePresented(value: DocumentScannerConfigurationParams, block: (param: Any) -> Unit): Boolean? {
        // takeIf turns false into null, so the block runs only on true and receives that true as
        // its ignored argument. Every caller discards the returned value. A key present with a
        // null value still counts as present.
        return cameraConfiguration.containsKey(value.key).takeIf { it }?.also { block(it) }
    }

    /**
     * Only this fragment's request code is handled, and grantResults is not read; the presenter
     * rechecks the permission itself. Results with other codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            CameraFragment.PERMISSIONS_REQUEST_CAMERA -> cameraPresenter.checkCameraPermission()
        }
    }

    /**
     * Does nothing when the fragment has no activity, or when the system says a rationale should
     * be shown. Otherwise the request goes through the fragment, so its result comes back to
     * onRequestPermissionsResult above.
     */
    fun requestCameraPermission() {
        activity?.let {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    it, Manifest.permission.CAMERA)) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CameraFragment.PERMISSIONS_REQUEST_CAMERA)
            }
        }
    }

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        const val PERMISSIONS_REQUEST_CAMERA = 2727
        const val TAG = "CameraFragmentTAG"
    }

    /**
     * Each of the five nodes pairs a predicate on an incoming event with an action on
     * DocumentScannerActivity. Four nodes match fixed string events through Nodes.anyOf, and
     * closeSnapping matches on event type.
     */
    class CameraNavigator : NodeNavigator<DocumentScannerActivity>(List.list(
        cancelSnapping(),
        cancelSnappingLicenseInvalid(),
        closeSnapping(),
        activateCameraPermission(),
        requestCameraPermission())) {

        companion object {
            /**
             * Maps the string event NAVIGATE_CANCEL_SNAPPING to the activity's cancelSnapping; the
             * event value itself is ignored.
             */
            private fun cancelSnapping(): NodeNavigator.NavigationNode<DocumentScannerActivity> {
                return Nodes.actionNode<DocumentScannerActivity>(Nodes.anyOf(List.list("NAVIGATE_CANCEL_SNAPPING")),
                    { activity, _ -> activity.cancelSnapping() }
                )
            }

            /**
             * Same shape for NAVIGATE_CANCEL_LICENSE_INVALID, which calls the activity's
             * cancelSnappingLicenseInvalid.
             */
            private fun cancelSnappingLicenseInvalid(): NodeNavigator.NavigationNode<DocumentScannerActivity> {
                return Nodes.actionNode<DocumentScannerActivity>(Nodes.anyOf(List.list("NAVIGATE_CANCEL_LICENSE_INVALID")),
                    { activity, _ -> activity.cancelSnappingLicenseInvalid() }
                )
            }

            private fun closeSnapping(): NodeNavigator.NavigationNode<DocumentScannerActivity> {
                // The predicate is an instance check, so the cast in the action cannot fail for an
                // event this node matched, and the event's data reaches the activity.
                return Nodes.actionNode<DocumentScannerActivity>(F<Any, Boolean> { it is CloseSnapping }) { activity, event ->
                    activity.closeSnapping(event as CloseSnapping)
                }
            }

            /**
             * NAVIGATE_CAMERA_PERMISSION_SETTINGS opens the activity's permission settings screen.
             */
            private fun activateCameraPermission(): NodeNavigator.NavigationNode<DocumentScannerActivity> {
                return Nodes.actionNode<DocumentScannerActivity>(Nodes.anyOf(List.list("NAVIGATE_CAMERA_PERMISSION_SETTINGS")),
                    { activity, _ -> activity.openCameraPermissionSettings() }
                )
            }

            /**
             * Routes NAVIGATE_REQUEST_CAMERA_PERMISSION to the activity's requestCameraPermission,
             * not to the fragment method with the same name.
             */
            private fun requestCameraPermission(): NodeNavigator.NavigationNode<DocumentScannerActivity> {
                return Nodes.actionNode<DocumentScannerActivity>(Nodes.anyOf(List.list("NAVIGATE_REQUEST_CAMERA_PERMISSION")),
                    { activity, _ -> activity.requestCameraPermission() }
                )
            }
        }

    }
}
