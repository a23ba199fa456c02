/*
 * Supplies fragments with their host activity's dependency component and with a camera-permission
 * request, whose outcome arrives in the fragment's onRequestPermissionsResult.
 */
package io.gallero.sdk.ui.view.base

import android.Manifest
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import io.gallero.sdk.ui.di.HasComponent

/** Base of the screens' fragments. */
open class BaseFragment : Fragment() {

    /** The component of the hosting activity, which must be a [HasComponent] of that type. */
    fun <C> getSDKUIComponent(componentType: Class<C>): C =
            componentType.cast((activity as HasComponent<*>).getComponent())!!

    /**
     * Asks for the CAMERA permission unless a rationale is due; the answer comes to
     * onRequestPermissionsResult with [requestCode].
     */
    protected fun requestCameraPermission(requestCode: Int) {
        // With no attached activity nothing is requested. When a rationale is due the call also
        // returns without a request, so no result callback comes.
        activity?.let {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA)) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
            }
        }
    }
}
