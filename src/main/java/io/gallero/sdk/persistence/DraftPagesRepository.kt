/*
 * Stores a freshly taken JPEG as the original image of a new page and returns that page with the
 * detected page polygon. The picture is decoded once to learn its size. It is turned and scaled in
 * one matrix pass only when needed, then written through PageFileStorage. Finally it runs through
 * the contour detector, whose polygon is turned to match the stored image.
 */
package io.gallero.sdk.persistence

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import io.gallero.sdk.persistence.PageStorageProcessor.Configuration.Size
import io.gallero.sdk.utils.PolygonHelper
import net.doo.snap.lib.detector.ContourDetector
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
     * Turns the picture by [imageOrientation] (clockwise degrees), scales it by [imageScale], keeps
     * it within [documentImageSizeLimit], stores it as the original image of a new page, and gives
     * the page the polygon that the contour detector finds in the picture (none when nothing is
     * detected), turned with it.
     */
    @Throws(IOException::class)
    fun addTakenPicture(image: ByteArray, imageOrientation: Int, imageScale: Float,
                        requiredAspectRatios: List<PageAspectRatio>, rectOfInterest: RectF,
                        documentImageSizeLimit: Size): Page {
        // A picture that can't be decoded raises IOException, so the caller always gets either a
        // page or an exception.
        val picture = BitmapFactory.decodeByteArray(image, 0, image.size)
                ?: throw IOException("The picture can't be decoded")
        // Angles of 90 or 270, including -90, swap the sides, so the size limit is checked against
        // the upright dimensions.
        val turned = imageOrientation % 180 != 0
        val width = if (turned) picture.height else picture.width
        val height = if (turned) picture.width else picture.height
        // The limit can only lower the scale. A 4000x3000 picture turned by 90 is 3000 wide, so a
        // width limit of 1500 gives min(1, 1500/3000) = 0.5. A side whose limit is 0 is skipped.
        var scale = imageScale
        if (documentImageSizeLimit.width > 0) scale = minOf(scale, documentImageSizeLimit.width.toFloat() / width)
        if (documentImageSizeLimit.height > 0) scale = minOf(scale, documentImageSizeLimit.height.toFloat() / height)

        // A picture that is neither turned nor scaled is stored as it came.
        val stored = if (imageOrientation % 360 == 0 && scale == 1f) image else {
            // Rotating about the origin is enough, because createBitmap sizes and places the
            // result from the transformed bounds.
            val matrix = Matrix().apply {
                postRotate(imageOrientation.toFloat())
                postScale(scale, scale)
            }
            ByteArrayOutputStream().use {
                Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, matrix, true)
                        .compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
                it.toByteArray()
            }
        }
        // A random id gives each picture a folder of its own, so a new picture does not overwrite
        // another page.
        val pageId = UUID.randomUUID().toString()
        pageFileStorage.getImageFile(pageId, PageFileStorage.PageFileType.ORIGINAL).writeBytes(stored)

        val detector = ContourDetector().apply {
            setRequiredAspectRatios(requiredAspectRatios)
            setRectOfInterest(rectOfInterest)
        }
        // Detection runs on the picture as it came, so its polygon is in that picture's frame and
        // is turned by the same angle below.
        detector.detect(image)
        return Page(pageId, PolygonHelper.rotatePolygon(detector.polygonF, imageOrientation.toFloat()))
    }

    private companion object {
        const val JPEG_QUALITY = 90
    }
}
