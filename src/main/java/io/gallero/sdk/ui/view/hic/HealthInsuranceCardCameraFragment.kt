/*
 * Builds its camera view in onCreateView, writes the configuration map onto that view and the
 * presenter, and ties the presenter's life to onStart and onStop. The presenter sends navigation
 * events, and the inner navigator, bound to the activity only between start and stop, turns each
 * event into a call on the activity. Dagger fills in the presenter and use case in onCreate, which
 * must run before onCreateView uses the presenter. The camera permission answer comes back through
 * onRequestPermissionsResult, matched by its request code.
 */
package io.gallero.sdk.ui.view.hic

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fj.F
import fj.data.List
import io.gallero.hicscanner.model.HealthInsuranceCardDetectionStatus
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import io.gallero.sdk.ui.di.components.DaggerHealthInsuranceCardCameraComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.utils.navigator.NodeNavigator
import io.gallero.sdk.ui.utils.navigator.Nodes
import io.gallero.sdk.ui.view.base.BaseFragment
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.hic.HealthInsuranceCardCameraPresenter.Companion.NAVIGATE_CAMERA_PERMISSION_SETTINGS
import io.gallero.sdk.ui.view.hic.HealthInsuranceCardCameraPresenter.Companion.NAVIGATE_CANCEL_LICENSE_INVALID
import io.gallero.sdk.ui.view.hic.HealthInsuranceCardCameraPresenter.Companion.NAVIGATE_CANCEL_SNAPPING
import io.gallero.sdk.ui.view.hic.HealthInsuranceCardCameraPresenter.Companion.NAVIGATE_REQUEST_CAMERA_PERMISSION
import io.gallero.sdk.ui.view.hic.configuration.HealthInsuranceCardScannerConfigurationParams
import io.gallero.sdk.ui.view.hic.configuration.HealthInsuranceCardScannerConfigurationParams.*
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase
import javax.inject.Inject

/**
 * The health insurance card screen's fragment: applies the configuration to its camera view and
 * joins the view, the presenter and the navigator to the activity.
 */
class HealthInsuranceCardCameraFragment : BaseFragment(), Navigable {

    @Inject
    lateinit var presenter: HealthInsuranceCardCameraPresenter

    @Inject
    lateinit var checkCameraPermissionUseCase: CheckCameraPermissionUseCase

    /**
     * Made once with the fragment, so it outlives each bind and unbind.
     */
    private val navigator = HealthInsuranceCardNavigator()
    private lateinit var cameraView: HealthInsuranceCardCameraView
    /**
     * Keyed by the configuration params' keys. Until setConfiguration is called the map is empty,
     * so nothing changes the view's defaults.
     */
    private var configuration: Map<String, Any> = HashMap()

    init {
        // The fragment, and with it the injected presenter and navigator, is kept across
        // configuration changes instead of being made anew.
        retainInstance = true
    }

    override fun getNavigator(): Navigator = navigator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injects the presenter and the permission use case; NavigatorModule is given this
        // fragment as its Navigable.
        DaggerHealthInsuranceCardCameraComponent.builder()
                .sDKUIComponent(getSDKUIComponent(SDKUIComponent::class.java))
                .navigatorModule(NavigatorModule(this))
                .build()
                .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Each call makes a new view and applies the configuration to it at once, so a map set
        // after this shows only on the next view.
        cameraView = HealthInsuranceCardCameraView(requireActivity())
        applyConfiguration()
        return cameraView
    }

    override fun onStart() {
        super.onStart()
        // Bound before resume, so navigation events the presenter sends while resuming reach the
        // activity.
        navigator.bind(activity)
        // The presenter drops the use case in pause, so each start hands it again.
        presenter.checkCameraPermissionUseCase = checkCameraPermissionUseCase
        presenter.resume(cameraView)
    }

    override fun onStop() {
        super.onStop()
        // The presenter is paused before unbind, so it stops while its navigator still has the
        // activity.
        presenter.pause()
        navigator.unbind()
    }

    /**
     * Takes effect at the next onCreateView, so it must be called before the view is made.
     */
    fun setConfiguration(map: Map<String, Any>) {
        configuration = map
    }

    private fun applyConfiguration() {
        for (param in HealthInsuranceCardScannerConfigurationParams.values()) {
            // Params missing from the map are skipped, leaving the view's defaults. Each value is
            // cast to the type its param needs, and a wrong type throws ClassCastException.
            val value = configuration[param.key] ?: continue
            when (param) {
                // The flash setting goes to the presenter rather than the view.
                FLASH_ENABLED -> presenter.setFlashEnabled(value as Boolean)
                ORIENTATION_LOCK_MODE -> cameraView.setCameraOrientationMode(value as CameraOrientationMode)
                TOP_BAR_BACKGROUND_COLOR -> cameraView.topBar.setBackgroundColor(value as Int)
                TOP_BAR_BUTTONS_COLOR -> {
                    cameraView.cancelButton.setTextColor(value as Int)
                    // One colour tints the cancel text and, through SRC_IN, the flash icon's drawn
                    // pixels.
                    cameraView.flashIcon.setColorFilter(value, PorterDuff.Mode.SRC_IN)
                }
                CAMERA_OVERLAY_COLOR -> cameraView.finderOverlay.setOverlayColor(value as Int)
                FINDER_LINE_WIDTH -> cameraView.finderOverlay.setStrokeWidth(value as Int)
                FINDER_LINE_COLOR -> cameraView.finderOverlay.setStrokeColor(value as Int)
                FINDER_TEXT_HINT_COLOR -> cameraView.finderHint.setTextColor(value as Int)
                CANCEL_BUTTON_TITLE -> cameraView.cancelButton.text = value as String
                FINDER_TEXT_HINT -> cameraView.finderHint.text = value as String
                ENABLE_CAMERA_EXPLANATION_TEXT -> cameraView.permissionDescription.text = value as String
                ENABLE_CAMERA_BUTTON_TITLE -> cameraView.enableCameraButton.text = value as String
                // Replaces the default text shown for that detection status.
                DETECTION_STATUS_FAILED_DETECTION_TEXT ->
                    cameraView.setStatusText(HealthInsuranceCardDetectionStatus.FAILED_DETECTION, value as String)
                DETECTION_STATUS_FAILED_VALIDATION_TEXT ->
                    cameraView.setStatusText(HealthInsuranceCardDetectionStatus.FAILED_VALIDATION, value as String)
                DETECTION_STATUS_SUCCESS_TEXT ->
                    cameraView.setStatusText(HealthInsuranceCardDetectionStatus.SUCCESS, value as String)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The grant results are not read; the presenter checks the permission again, whatever the
        // user chose.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) presenter.checkCameraPermission()
    }

    /**
     * Uses PERMISSIONS_REQUEST_CAMERA so the answer is matched in onRequestPermissionsResult.
     */
    fun requestCameraPermission() = requestCameraPermission(PERMISSIONS_REQUEST_CAMERA)

    /** Ends the activity with RESULT_OK and the recognized fields. */
    fun finishWithResult(result: HealthInsuranceCardRecognitionResult) {
        // Does nothing once the fragment has no activity. The fields are copied into an ArrayList
        // for the parcelable extra.
        activity?.run {
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(
                    HealthInsuranceCardScannerActivity.EXTRACTED_FIELDS_EXTRA, ArrayList(result.fields)))
            finish()
        }
    }

    companion object {
        /**
         * Compared in onRequestPermissionsResult to tell this request's answer from others.
         */
        const val PERMISSIONS_REQUEST_CAMERA = 2727
    }

    /** Maps the presenter's events to the activity's own methods. */
    class HealthInsuranceCardNavigator : NodeNavigator<HealthInsuranceCardScannerActivity>(List.list(
            node(Nodes.anyOf(List.list(NAVIGATE_CANCEL_SNAPPING))) { activity, _ -> activity.onCancelScanning() },
            node(Nodes.anyOf(List.list(NAVIGATE_CANCEL_LICENSE_INVALID))) { activity, _ -> activity.onCancelScanninLicenseInvalid() },
            node(Nodes.anyOf(List.list(NAVIGATE_CAMERA_PERMISSION_SETTINGS))) { activity, _ -> activity.openPermissionSettings() },
            node(Nodes.anyOf(List.list(NAVIGATE_REQUEST_CAMERA_PERMISSION))) { activity, _ -> activity.requestCameraPermission() },
            node(F { it is HealthInsuranceCardCameraPresenter.HealthInsuranceCardScanned }) { activity, event ->
                activity.finishWithResult((event as HealthInsuranceCardCameraPresenter.HealthInsuranceCardScanned)
                        .healthInsuranceCardRecognitionResult)
            })) {

        // Wraps Nodes.actionNode so each entry pairs a predicate over the event with a Kotlin
        // lambda on the activity. String events match through anyOf; the scanned event matches by
        // its type and is then cast to read its result.
        private companion object {
            fun node(predicate: F<Any, Boolean>, action: (HealthInsuranceCardScannerActivity, Any) -> Unit) =
                    Nodes.actionNode(predicate, action)
        }
    }
}
