/*
 * Turns raw camera picture bytes into a Bitmap that is downsampled and rotated, and delivers it as
 * a one-item stream that does the work when subscribed.
 */
package io.gallero.sdk.ui.view.interactor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

class ConvertCameraPictureToBitmapUseCase {

    fun convert(image: ByteArray, imageOrientation: Int, scaleFactor: Int): Flowable<Bitmap> {
        return Flowable.create<Bitmap>({
            emitter ->
            val options = BitmapFactory.Options().apply {
                // An inSampleSize of 2 halves each side, so a 4000x3000 picture decodes to
                // 2000x1500.
                inSampleSize = scaleFactor
            }
            var bitmap= BitmapFactory.decodeByteArray(image, 0, image.size, options)
            // A zero or negative orientation leaves the bitmap as decoded. With 90, the rotation
            // about the centre turns the 2000x1500 bitmap into 1500x2000.
            if (imageOrientation > 0) {
                val matrix = Matrix()
                matrix.setRotate(imageOrientation.toFloat(), bitmap.width / 2f, bitmap.height / 2f)
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            }
            emitter.onNext(bitmap)
            emitter.onComplete()
        }, BackpressureStrategy.DROP)
    }
}
