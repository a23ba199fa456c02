/*
 * Retained fragment for the barcode screen. onCreate builds its Dagger component from the
 * activity's SDKUIComponent and a NavigatorModule for itself, which injects the presenter and the
 * permission use case. Between onStart and onStop the navigator is bound to the activity and the
 * presenter drives the camera view. The presenter's events reach BarcodeScannerActivity through
 * BarcodeNavigator, and permission results come back here.
 */
package io.gallero.sdk.ui.view.barcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fj.F
import fj.data.List
import io.gallero.sdk.ui.di.components.DaggerBarcodeCameraComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.utils.navigator.NodeNavigator
import io.gallero.sdk.ui.utils.navigator.Nodes
import io.gallero.sdk.ui.view.barcode.BarcodeCameraPresenter.Companion.NAVIGATE_CAMERA_PERMISSION_SETTINGS
import io.gallero.sdk.ui.view.barcode.BarcodeCameraPresenter.Companion.NAVIGATE_CANCEL_LICENSE_INVALID
import io.gallero.sdk.ui.view.barcode.BarcodeCameraPresenter.Companion.NAVIGATE_CANCEL_SNAPPING
import io.gallero.sdk.ui.view.barcode.BarcodeCameraPresenter.Companion.NAVIGATE_REQUEST_CAMERA_PERMISSION
import io.gallero.sdk.ui.view.base.BaseFragment
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase
import javax.inject.Inject

/** The barcode screen's fragment: joins its camera view, the presenter and the navigator. */
class BarcodeCameraFragment : BaseFragment(), Navigable {

    @Inject
    lateinit var presenter: BarcodeCameraPresenter

    @Inject
    lateinit var checkCameraPermissionUseCase: CheckCameraPermissionUseCase

    /**
     * Created together with the fragment, so because the instance is retained, the same navigator
     * survives rotation and only its bound activity changes.
     */
    private val navigator = BarcodeNavigator()
    private lateinit var cameraView: BarcodeCameraView

    /**
     * A retained fragment keeps its fields across configuration changes and does not run onCreate
     * again, so the injection below happens once per instance.
     */
    init {
        retainInstance = true
    }

    override fun getNavigator(): Navigator = navigator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DaggerBarcodeCameraComponent.builder()
                .sDKUIComponent(getSDKUIComponent(SDKUIComponent::class.java))
                .navigatorModule(NavigatorModule(this))
                .build()
                .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Built anew on every onCreateView, including after rotation, so the presenter is resumed
        // with the current view in onStart.
        cameraView = BarcodeCameraView(requireActivity())
        return cameraView
    }

    override fun onStart() {
        super.onStart()
        // Bound before the presenter resumes, so dispatch does not drop an event sent right away
        // on the main thread.
        navigator.bind(activity)
        // The presenter drops the use case in pause, so each start hands it again.
        presenter.checkCameraPermissionUseCase = checkCameraPermissionUseCase
        presenter.resume(cameraView)
    }

    override fun onStop() {
        super.onStop()
        // The presenter is paused before the navigator unbinds; any event still queued for the
        // main thread after that finds no activity and is dropped.
        presenter.pause()
        navigator.unbind()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only this fragment's request code is handled, and the presenter checks the permission
        // again instead of reading grantResults.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) presenter.checkCameraPermission()
    }

    /**
     * Called by the activity when the presenter asks for the camera permission; it passes the code
     * that onRequestPermissionsResult checks.
     */
    fun requestCameraPermission() = requestCameraPermission(PERMISSIONS_REQUEST_CAMERA)

    companion object {
        const val PERMISSIONS_REQUEST_CAMERA = 2727
        // Tag under which the activity adds the fragment and finds it again after recreation.
        const val TAG = "BarcodeCameraFragmentTAG"
    }

    /** Maps the presenter's events to the activity's methods. */
    class BarcodeNavigator : NodeNavigator<BarcodeScannerActivity>(List.list(
            node(Nodes.anyOf(List.list(NAVIGATE_CANCEL_SNAPPING))) { activity, _ -> activity.cancelSnapping() },
            node(Nodes.anyOf(List.list(NAVIGATE_CANCEL_LICENSE_INVALID))) { activity, _ -> activity.cancelSnappingLicenseInvalid() },
            node(Nodes.anyOf(List.list(NAVIGATE_CAMERA_PERMISSION_SETTINGS))) { activity, _ -> activity.openCameraPermissionSettings() },
            node(Nodes.anyOf(List.list(NAVIGATE_REQUEST_CAMERA_PERMISSION))) { activity, _ -> activity.requestCameraPermission() },
            node(F { it is BarcodeCameraPresenter.BarcodeScanned }) { activity, event ->
                activity.finishWithBarcodes((event as BarcodeCameraPresenter.BarcodeScanned).result)
            })) {

        // Fixes the node type to BarcodeScannerActivity, so the action lambdas above get a typed
        // activity parameter.
        private companion object {
            fun node(predicate: F<Any, Boolean>, action: (BarcodeScannerActivity, Any) -> Unit) = Nodes.actionNode(predicate, action)
        }
    }
}
