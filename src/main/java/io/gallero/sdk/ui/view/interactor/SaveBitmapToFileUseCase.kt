package io.gallero.sdk.ui.view.interactor

import android.graphics.Bitmap
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import net.doo.snap.util.log.Logger
import net.doo.snap.util.log.LoggerProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class SaveBitmapToFileUseCase {

    private val logger: Logger = LoggerProvider.getLogger()

    /**
     * The file gets a random UUID name with a .jpg suffix in destinationStoragePath. compression
     * is the JPEG quality passed to Bitmap.compress.
     */
    fun save(image: Bitmap, compression: Int, destinationStoragePath: String): Flowable<String> {
        return Flowable.create<String>({
            emitter ->
            val file = File(destinationStoragePath,"${UUID.randomUUID()}.jpg")
            // The outer catch is for IOException from close(). The inner catch logs any error from
            // opening or compressing. Either error ends the stream, so no path is emitted.
            try {
            var out: FileOutputStream? = null
                try {
                    out = FileOutputStream(file)
                    if (!image.compress(Bitmap.CompressFormat.JPEG, compression, out)) throw IOException("Can't compress into $file")
                } catch (e: Exception) {
                    logger.logException(e)
                    emitter.tryOnError(e)
                } finally {
                    out?.close()
                }
            } catch (e: IOException) {
                logger.logException(e)
                emitter.tryOnError(e)
            }

            // Both are ignored after an error.
            emitter.onNext(file.path)
            emitter.onComplete()
        }, BackpressureStrategy.DROP)
    }
}
