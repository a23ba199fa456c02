/*
 * Turns a raw NV21 camera frame into a full-quality JPEG and hands it, with page processing
 * settings, to the draft pages repository, emitting the stored page through a Flowable. Nothing
 * runs until a subscriber arrives. Each omitted setting comes from its own call to
 * Configuration.DEFAULT().
 */
package io.gallero.sdk.ui.view.interactor

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.gallero.sdk.persistence.DraftPagesRepository
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageStorageProcessor
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.inject.Inject
import net.doo.snap.lib.detector.PageAspectRatio
import net.doo.snap.util.log.LoggerProvider

class SaveCameraFrameUseCase @Inject constructor(private val draftSnapRepository: DraftPagesRepository) {

    fun saveCameraFrame(
        nv21Image: ByteArray,
        imageWidth: Int,
        imageHeight: Int,
        imageOrientation: Int = PageStorageProcessor.Configuration.DEFAULT().imageOrientation,
        imageScale: Float = PageStorageProcessor.Configuration.DEFAULT().imageScale,
        requiredAspectRatios: List<PageAspectRatio> = PageStorageProcessor.Configuration.DEFAULT().requiredAspectRatios,
        rectOfInterest: RectF = PageStorageProcessor.Configuration.DEFAULT().rectOfInterest,
        documentImageSizeLimit: PageStorageProcessor.Configuration.Size = PageStorageProcessor.Configuration.DEFAULT().documentImageSizeLimit
    ): Flowable<Page> = Flowable.create({ emitter ->
        try {
            // At most one page is emitted. An IOException is only logged, so the subscriber then
            // sees completion with no item rather than an error.
            emitter.onNext(
                draftSnapRepository.addTakenPicture(
                    convertNV21ToJPEG(nv21Image, imageWidth, imageHeight),
                    imageOrientation,
                    imageScale,
                    requiredAspectRatios,
                    rectOfInterest,
                    documentImageSizeLimit
                )
            )
        } catch (e: IOException) {
            LoggerProvider.getLogger().logException(e)
        }
        // Reached both on success and after a logged IOException, so the stream ends either way.
        // Under DROP, the page is discarded if the subscriber has requested nothing.
        emitter.onComplete()
    }, BackpressureStrategy.DROP)

    /**
     * Compresses the whole frame, from (0, 0) to (imageWidth, imageHeight), at quality 100.
     * Passing null strides lets YuvImage use its default NV21 row layout.
     */
    private fun convertNV21ToJPEG(nv21Image: ByteArray, imageWidth: Int, imageHeight: Int): ByteArray {
        ByteArrayOutputStream().use { outputStream ->
            YuvImage(
                nv21Image,
                ImageFormat.NV21,
                imageWidth,
                imageHeight,
                null
            ).compressToJpeg(Rect(0, 0, imageWidth, imageHeight), 100, outputStream)

            return outputStream.toByteArray()
        }
    }
}
