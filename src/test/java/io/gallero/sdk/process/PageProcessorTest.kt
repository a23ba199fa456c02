/*
 * Writes a 40x20 red image whose top-right quarter is blue as page "p", then crops it to that
 * quarter with PageProcessor.cropAndRotate. It checks that the returned page keeps the polygon,
 * and that the DOCUMENT image has the crop's size, is blue at its corners and swaps sides after a
 * quarter turn.
 */
package io.gallero.sdk.process

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.DOCUMENT
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.ORIGINAL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PageProcessorTest {
    @Test
    fun cropAndRotate() {
        val files = PageFileStorage(RuntimeEnvironment.getApplication())
        val image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Blue fills x 20..39 and y 0..9, the quarter the polygon selects.
        for (x in 20 until 40) for (y in 0 until 10) image.setPixel(x, y, Color.BLUE)
        files.getImageFile("p", ORIGINAL).outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // In 0..1 coordinates this is exactly the blue quarter, 20x10 pixels.
        val polygon = listOf(PointF(.5f, 0f), PointF(1f, 0f), PointF(1f, .5f), PointF(.5f, .5f))
        fun document(turns: Int) = PageProcessor(files).cropAndRotate(Page("p"), turns, polygon).let {
            assertEquals(polygon, it.polygon)
            BitmapFactory.decodeFile(files.getImageFile(it.pageId, DOCUMENT).path)
        }
        document(0).run {
            assertEquals(20 to 10, width to height)
            // Both opposite corners must be blue, so only the blue quarter was kept.
            for (c in intArrayOf(getPixel(0, 0), getPixel(19, 9))) assertTrue(Color.red(c) < 50 && Color.blue(c) > 200)
        }
        // -1 turns swaps width and height.
        document(-1).run { assertEquals(10 to 20, width to height) }
    }
}
