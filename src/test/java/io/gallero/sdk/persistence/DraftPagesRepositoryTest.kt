/*
 * Stores a 640x480 test photo through DraftPagesRepository.addTakenPicture with various turns,
 * scales, size limits and regions. It reads back the saved ORIGINAL file and the page polygon, and
 * checks the bytes, the pixel size and the page corners the repository found. The page in the
 * photo spans x 200..440 and y 70..410.
 */
package io.gallero.sdk.persistence

import android.graphics.BitmapFactory
import android.graphics.RectF
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.ORIGINAL
import io.gallero.sdk.persistence.PageStorageProcessor.Configuration.Size
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DraftPagesRepositoryTest {
    private val storage = PageFileStorage(RuntimeEnvironment.getApplication())
    private val image = File("src/test/resources/scenes/page.jpg").readBytes()

    private fun add(turn: Int, scale: Float = 1f, limit: Size = Size.NO_LIMIT, roi: RectF = RectF(0f, 0f, 1f, 1f)) =
            DraftPagesRepository(storage).addTakenPicture(image, turn, scale, emptyList(), roi, limit).let { page ->
                val file = storage.getImageFile(page.pageId, ORIGINAL)
                // Returns the polygon as a flat x,y array, the stored bytes and the decoded width
                // and height.
                Triple(page.polygon.flatMap { listOf(it.x, it.y) }.toFloatArray(), file.readBytes(),
                        BitmapFactory.decodeFile(file.path).let { it.width to it.height })
            }

    private fun near(expected: List<Number>, actual: FloatArray) =
            assertArrayEquals(expected.map { it.toFloat() }.toFloatArray(), actual, .01f)

    @Test fun storesTurnedScaledPageWithFoundPolygon() {
        val (polygon, bytes, size) = add(0)
        // With no turn, scale 1 and no limit, the file holds exactly the input bytes.
        assertArrayEquals(image, bytes)
        assertEquals(640 to 480, size)
        val (l, t, r, b) = listOf(200 / 640f, 70 / 480f, 440 / 640f, 410 / 480f)
        // The corners run top-left, top-right, bottom-right, bottom-left, e.g. l = 0.3125 and t ≈
        // 0.146.
        near(listOf(l, t, r, t, r, b, l, b), polygon)

        val turned = add(90)
        assertEquals(480 to 640, turned.third)
        // A 90-degree turn maps (x, y) to (1 - y, x), and the list starts at the corner that is
        // top-left after turning, e.g. (1 - b, l) ≈ (0.146, 0.3125).
        near(listOf(1 - b, l, 1 - t, l, 1 - t, r, 1 - b, r), turned.first)

        assertEquals(320 to 240, add(0, 0.5f).third)
        // The 160-pixel width limit brings the halved 320x240 down to 160x120, keeping the aspect.
        assertEquals(160 to 120, add(0, 0.5f, Size(160, 0)).third)
        // Turned by 270 the image is 480x640, and the 160-pixel height limit brings it to 120x160.
        assertEquals(120 to 160, add(270, 1f, Size(0, 160)).third)

        // The page starts at 200 / 640 = 0.3125, past the 0.25 region edge, so no polygon is
        // found.
        assertEquals(0, add(0, roi = RectF(0f, 0f, .25f, 1f)).first.size)
    }
}
