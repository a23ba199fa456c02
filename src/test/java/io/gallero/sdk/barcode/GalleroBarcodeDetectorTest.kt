/*
 * Draws a QR code and an EAN-13 barcode side by side into one 480x240 luminance image, then feeds
 * it to GalleroBarcodeDetector as NV21 and as JPEG. The tests check the licence result, the finder
 * rectangle, the format filter and the 90-degree orientation. found reduces each result to a set
 * of text-format pairs, so the order in which codes are found does not matter.
 */
package io.gallero.sdk.barcode

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.zxing.BarcodeFormat.*
import com.google.zxing.MultiFormatWriter
import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class GalleroBarcodeDetectorTest {
    private val d = GalleroBarcodeDetector(GalleroSDK(RuntimeEnvironment.getApplication()))
    private val qr = "QR-1" to QR_CODE
    private val ean = "5901234123457" to EAN_13

    // 480x240, QR at the left half, EAN-13 at the right half
    private val lum = ByteArray(480 * 240) { -1 }.also { l ->
        listOf(Triple(qr, 0, 240), Triple(ean, 240, 230)).forEach { (c, x0, w) ->
            val m = MultiFormatWriter().encode(c.first, c.second, w, 240)
            // Only dark modules are written; index y * 480 + x0 + x puts the QR at x 0..239 and
            // the EAN at x 240..469.
            for (y in 0 until m.height) for (x in 0 until m.width) if (m[x, y]) l[y * 480 + x0 + x] = 0
        }
    }
    /**
     * For 480x240 luma this adds 57600 bytes, giving the 480 * 240 * 3 / 2 that an NV21 frame
     * holds.
     */
    private fun nv21(l: ByteArray) = l + ByteArray(l.size / 2) { -128 }
    /**
     * Null when the detector returns no result, which is different from an empty set.
     */
    private fun found(r: BarcodeScanningResult?) = r?.barcodes?.map { it.text to it.format }?.toSet()

    @Test
    fun licenceFirst() {
        // decodeWithState reports ERROR_LICENSE_INVALID and no barcodes for the same image that
        // decode reads two codes from.
        val r = d.decodeWithState(nv21(lum), 480, 240, 0)!!
        assertEquals(BarcodeScanningResult.ERROR_LICENSE_INVALID, r.errorCode)
        assertEquals(0, r.barcodes.size)
    }

    @Test
    fun nv21AndJpegWithFinderRectAndFilter() {
        val out = ByteArrayOutputStream()
        // Dark luma becomes one fixed colour and all other pixels -1; quality 100 keeps the JPEG
        // close to the NV21 copy.
        Bitmap.createBitmap(IntArray(lum.size) { if (lum[it] == 0.toByte()) -16777216 else -1 }, 480, 240, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 100, out)
        for (img in listOf(nv21(lum), out.toByteArray())) {
            // The filter is a property kept between calls, so each loop pass resets it before the
            // first assertions.
            d.barcodeFormatsFilter = emptyList()
            assertEquals(setOf(qr, ean), found(d.decode(img, 480, 240, 0, null)))
            assertEquals(setOf(qr), found(d.decode(img, 480, 240, 0, Rect(0, 0, 240, 240))))
            // The right edge 900 lies past the 480-pixel width, and the EAN is still expected to
            // be found.
            assertEquals(setOf(ean), found(d.decode(img, 480, 240, 0, Rect(240, 0, 900, 240))))
            d.barcodeFormatsFilter = listOf(EAN_13)
            assertEquals(setOf(ean), found(d.decode(img, 480, 240, 0, null)))
            d.barcodeFormatsFilter = listOf(CODE_128)
            // A filter that matches neither code gives null, not an empty result.
            assertEquals(null, d.decode(img, 480, 240, 0, null))
        }
    }

    @Test
    fun orientation90() {
        // the sensor frame (240x480) that turned clockwise gives the upright image
        val s = nv21(ByteArray(lum.size) { lum[(479 - it / 240) + (it % 240) * 480] })
        // For the sensor data, index i is column i % 240 and row i / 240, taken from upright (479
        // - row, column); so sensor pixel (0, 0) holds upright (479, 0).
        assertEquals(setOf(qr, ean), found(d.decode(s, 240, 480, 90, null)))
        // Read without rotation, only the QR is expected to decode.
        assertEquals(setOf(qr), found(d.decode(s, 240, 480, 0, null)))
        // The finder is given in upright 480x240 coordinates even though the data is 240x480.
        assertEquals(setOf(ean), found(d.decode(s, 240, 480, 90, Rect(240, 0, 480, 240))))
    }
}
