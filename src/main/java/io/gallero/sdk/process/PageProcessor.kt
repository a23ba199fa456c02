/*
 * Produces a page's document image from its stored original. It crops to the bounding box of the
 * given polygon, applies quarter turns, writes the JPEG and returns a page carrying that polygon.
 * It reads and writes only through PageFileStorage and fails with IOException when the page has no
 * decodable original.
 */
package io.gallero.sdk.process

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import java.io.IOException
import javax.inject.Inject
import kotlin.math.roundToInt

/**
 * Turns a page's original image into its document image.
 */
class PageProcessor @Inject constructor(private val pageFileStorage: PageFileStorage) {

    /**
     * Crops the page's original image to the bounds of [polygon] (0..1 coordinates), turns it by
     * [rotations] quarter turns (positive: counter-clockwise), stores it as the page's document
     * image and returns the page with that polygon.
     */
    @Throws(IOException::class)
    fun cropAndRotate(page: Page, rotations: Int, polygon: List<PointF>): Page {
        val original = pageFileStorage.getImageFile(page.pageId, PageFileStorage.PageFileType.ORIGINAL)
        val bitmap = BitmapFactory.decodeFile(original.path) ?: throw IOException("Can't decode $original")
        // Fractions are clamped to 0..1 and scaled to pixels. For points with x from 0.1 to 0.9 on
        // a 1000-pixel-wide image, left is 100 and right is 900. The polygon needs at least one
        // point, because minOf throws on an empty list.
        val left = (polygon.minOf { it.x }.coerceIn(0f, 1f) * bitmap.width).roundToInt()
        val top = (polygon.minOf { it.y }.coerceIn(0f, 1f) * bitmap.height).roundToInt()
        val right = (polygon.maxOf { it.x }.coerceIn(0f, 1f) * bitmap.width).roundToInt()
        val bottom = (polygon.maxOf { it.y }.coerceIn(0f, 1f) * bitmap.height).roundToInt()
        // A degenerate polygon, such as all points on one line, still gives a 1-pixel crop instead
        // of a zero size.
        val cropped = Bitmap.createBitmap(bitmap, left, top, maxOf(1, right - left), maxOf(1, bottom - top))
        val document = if (rotations % 4 == 0) cropped else {
            // Android turns clockwise for positive degrees, so the minus sign makes positive
            // counts counter-clockwise: 1 gives -90 and -1 gives 90. Multiples of 4, negatives
            // included, skip this step.
            val matrix = Matrix().apply { setRotate(-90f * rotations) }
            Bitmap.createBitmap(cropped, 0, 0, cropped.width, cropped.height, matrix, true)
        }
        // Any earlier document image of the page is overwritten.
        pageFileStorage.getImageFile(page.pageId, PageFileStorage.PageFileType.DOCUMENT).outputStream().use {
            document.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
        }
        // The returned page is new; the passed page and its old polygon are left unchanged.
        return Page(page.pageId, polygon)
    }

    private companion object {
        const val JPEG_QUALITY = 90
    }
}
