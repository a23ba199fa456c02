/*
 * Reports, as a one-item stream, whether the app currently holds the camera permission. It only
 * checks and never requests the permission.
 */
package io.gallero.sdk.ui.view.interactor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import javax.inject.Inject

class CheckCameraPermissionUseCase @Inject constructor(private val context: Context) {

    fun checkCameraPermission(): Flowable<Boolean> {
        // The check runs at each subscription, not when the Flowable is built, so subscribing
        // again gives a fresh answer. One Boolean is emitted and then the stream completes.
        return Flowable.create<Boolean>({
            emitter ->
            emitter.onNext(ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            emitter.onComplete()
        }, BackpressureStrategy.DROP)
    }
}
