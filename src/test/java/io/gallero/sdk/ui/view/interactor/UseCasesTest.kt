/*
 * Runs the interactor use cases one at a time under Robolectric and checks each through RxJava's
 * test observer. The use cases covered are camera permission checking, turning camera pictures
 * into bitmaps, saving bitmaps as JPEG, finding lines in an image file, removing pages, and
 * turning frames and pictures into stored pages. Test images are either the scene file or
 * solid-color JPEGs made by jpeg(), written to temp files where a use case wants a path.
 */
package io.gallero.sdk.ui.view.interactor

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.gallero.sdk.persistence.DraftPagesRepository
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageFileStorage.PageFileType.ORIGINAL
import net.doo.snap.persistence.cleanup.Cleaner
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class UseCasesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = PageFileStorage(app)
    /**
     * Makes a solid-color JPEG at quality 90; the default color -1 is opaque white.
     */
    private fun jpeg(w: Int, h: Int, color: Int = -1) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    private fun file(bytes: ByteArray) = File.createTempFile("img", ".jpg").apply { writeBytes(bytes) }.path
    private fun scene() = javaClass.getResource("/scenes/page.jpg")!!.readBytes()

    @Test fun permissionIsCheckedOnSubscription() {
        val check = CheckCameraPermissionUseCase(app).checkCameraPermission()
        // The same Single reads the permission on each subscription, so granting it in between
        // changes the second result.
        check.test().assertResult(false)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        check.test().assertResult(true)
    }

    @Test fun pictureIsScaledAndTurnedOnlyForPositiveOrientation() {
        val c = ConvertCameraPictureToBitmapUseCase()
        val p = jpeg(40, 20)
        // Each triple is orientation, third argument and expected size: 0 with 2 halves 40x20 to
        // 20x10, 90 with 1 turns it to 20x40, and -90 with 1 leaves it at 40x20.
        listOf(Triple(0, 2, 20 to 10), Triple(90, 1, 20 to 40), Triple(-90, 1, 40 to 20)).forEach { (o, s, size) ->
            c.convert(p, o, s).test().values().single().run { assertEquals(size, width to height) }
        }
    }

    @Test fun bitmapIsSavedAsJpeg() {
        val dir = File(app.filesDir, "out").apply { mkdirs() }
        // The saved file lands in the given directory and decodes to the bitmap's size.
        val path = SaveBitmapToFileUseCase().save(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), 80, dir.path).test().values().single()
        assertEquals(dir, File(path).parentFile)
        BitmapFactory.decodeFile(path).run { assertEquals(30 to 20, width to height) }
        // A directory that cannot be written to fails with IOException and emits nothing.
        SaveBitmapToFileUseCase().save(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), 80, "/no/dir").test().assertNoValues().assertError(IOException::class.java)
    }

    @Test fun linesOnlyForADetectedPage() {
        val uc = GetBitmapWithLinesUseCase()
        uc.getBitmapWithLinesUsecase(file(scene())).test().values().single().run {
            // The scene yields its 640-wide bitmap, a four-point polygon and both line sets.
            assertEquals(640, bitmap.width); assertEquals(4, polygon.size); assertNotNull(horizontal); assertNotNull(vertical)
        }
        // A uniform gray image yields an empty polygon and null lines, but the bitmap is still
        // returned.
        uc.getBitmapWithLinesUsecase(file(jpeg(64, 48, 0xff808080.toInt()))).test().values().single().run {
            assertEquals(64, bitmap.width); assertTrue(polygon.isEmpty()); assertNull(horizontal); assertNull(vertical)
        }
    }

    @Test fun pagesAreRemovedAndFailuresCompleteSilently() {
        // Three pages, each with a tiny original image in storage.
        val pages = List(3) { Page("p$it").also { p -> storage.getImageFile(p.pageId, ORIGINAL).writeBytes(jpeg(4, 4)) } }
        val uc = RemovePageUseCase(Cleaner(storage))
        uc.removePage(pages[0]).test().assertValueCount(1).assertComplete()
        uc.removePages(pages.drop(1)).test().assertValueCount(1).assertComplete()
        // Removal deletes each page's directory under filesDir/pages.
        pages.forEach { assertFalse(File(app.filesDir, "pages/${it.pageId}").exists()) }
        // A cleaner that throws makes both calls complete with no value and no error.
        val failing = RemovePageUseCase(object : Cleaner(storage) { override fun cleanUpPagesData(p: Array<Page>) = throw IOException() })
        failing.removePage(pages[0]).test().assertResult()
        failing.removePages(pages).test().assertResult()
    }

    @Test fun framesAndPicturesBecomeStoredPages() {
        val repo = DraftPagesRepository(storage)
        // A 64x48 frame in a buffer sized like YUV 4:2:0, 64*48*3/2 = 4608 bytes, all set to 128.
        val frame = ByteArray(64 * 48 * 3 / 2) { 128.toByte() }
        val page = SaveCameraFrameUseCase(repo).saveCameraFrame(frame, 64, 48).test().assertComplete().values().single()
        assertTrue(storage.getImageFile(page.pageId, ORIGINAL).exists())
        val picture = SaveTakenPictureUseCase(repo).saveTakenPicture(scene()).test().values().single()
        // Saving the scene picture detects its four-corner polygon.
        assertEquals(4, picture.polygon.size)
    }
}
