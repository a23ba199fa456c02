package io.gallero.sdk.persistence

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import io.gallero.sdk.persistence.PageStorageProcessor.Configuration.Size
import net.doo.snap.lib.detector.ContourDetector
import net.doo.snap.lib.detector.DetectionResult
import net.doo.snap.lib.detector.PageAspectRatio
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import javax.inject.Inject

/**
 * Stores taken pictures as draft pages.
 */
class DraftPagesRepository @Inject constructor(private val pageFileStorage: PageFileStorage) {

    /**
     * Turns the picture by [imageOrientation], scales it by [imageScale], keeps it within
     * [documentImageSizeLimit], stores it as the original image of a new page, and gives the page
     * the polygon that the contour detector finds in it (none when nothing is detected).
     */
    @Throws(IOException::class)
    fun addTakenPicture(image: ByteArray, imageOrientation: Int, imageScale: Float,
                        requiredAspectRatios: List<PageAspectRatio>, rectOfInterest: RectF,
                        documentImageSizeLimit: Size): Page {
        val picture = BitmapFactory.decodeByteArray(image, 0, image.size)
                ?: throw IOException("The picture can't be decoded")
        val turned = imageOrientation % 180 != 0
        val width = if (turned) picture.height else picture.width
        val height = if (turned) picture.width else picture.height
        var scale = imageScale
        if (documentImageSizeLimit.width > 0) scale = minOf(scale, documentImageSizeLimit.width.toFloat() / width)
        if (documentImageSizeLimit.height > 0) scale = minOf(scale, documentImageSizeLimit.height.toFloat() / height)
        val matrix = Matrix().apply {
            postRotate(imageOrientation.toFloat())
            postScale(scale, scale)
        }
        val stored = Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, matrix, true)
        val jpeg = ByteArrayOutputStream().use {
            stored.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            it.toByteArray()
        }
        val pageId = UUID.randomUUID().toString()
        pageFileStorage.getImageFile(pageId, PageFileStorage.PageFileType.ORIGINAL).writeBytes(jpeg)

        val detector = ContourDetector().apply {
            setRequiredAspectRatios(requiredAspectRatios)
            setRectOfInterest(rectOfInterest)
        }
        val polygon = if (detector.detect(jpeg) == DetectionResult.ERROR_NOTHING_DETECTED) emptyList() else detector.polygonF
        return Page(pageId, polygon)
    }

    private companion object {
        const val JPEG_QUALITY = 90
    }
}
