/*
 * Decodes one or more barcodes from either a raw camera frame or a JPEG picture. decodeWithState
 * is the public entry and refuses with a licence error first. decode turns the input into a grey
 * plane, rotates it upright, crops it to the finder and hands it to the ZXing multi-barcode
 * reader. barcodeFormatsFilter is the only state; it is read on every decode, so a change applies
 * from the next call on.
 */
package io.gallero.sdk.barcode

import android.graphics.BitmapFactory
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import io.gallero.sdk.GalleroSDK
import io.gallero.sdk.barcode.entity.BarcodeScanningResult
import java.util.EnumMap

/**
 * Decodes barcodes from camera frames (NV21) and captured images (JPEG), behind the licence check.
 */
class GalleroBarcodeDetector(private val galleroSDK: GalleroSDK) {

    /**
     * The formats to look for; empty means every format.
     */
    var barcodeFormatsFilter: List<BarcodeFormat> = emptyList()

    /**
     * @param finderRect the area to search, in pixels of the image turned by [orientation].
     * @return the barcodes found, a result with [BarcodeScanningResult.ERROR_LICENSE_INVALID]
     * when the licence is not valid, or null when no barcode is found.
     */
    @JvmOverloads
    fun decodeWithState(image: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect? = null): BarcodeScanningResult? {
        // The licence is asked on every call. A refusal gives an empty result with the error code
        // instead of null, so callers can tell a refusal from a frame without barcodes.
        if (!galleroSDK.isLicenseValid()) {
            return BarcodeScanningResult(emptyList(), BarcodeScanningResult.ERROR_LICENSE_INVALID)
        }
        return decode(image, width, height, orientation, finderRect)
    }

    /**
     * Returns null both when a JPEG can't be decoded and when no barcode is found. Input that is
     * not JPEG is read as its first width*height bytes, the luminance plane of an NV21 frame.
     */
    internal fun decode(image: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect?): BarcodeScanningResult? {
        var luminance = image
        var w = width
        var h = height
        // The bytes FF D8 at the start are the JPEG start-of-image marker; any other input is
        // treated as a camera frame.
        if (image.size > 1 && image[0] == 0xFF.toByte() && image[1] == 0xD8.toByte()) {
            val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size) ?: return null
            w = bitmap.width
            h = bitmap.height
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            // Weighted grey value with weights summing to 1000, alpha ignored. Pure red (255,0,0)
            // gives 255*299/1000 = 76 and pure white gives 255, stored as a signed byte that ZXing
            // reads unsigned.
            luminance = ByteArray(w * h) {
                val c = pixels[it]
                (((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114) / 1000).toByte()
            }
        }
        // Number of clockwise quarter turns, kept in 0..3 even for negative or large angles. 90
        // gives 1 and 450 gives 1; -90 gives -1 % 4 = -1, plus 4 is 3. Angles between multiples of
        // 90 truncate, so 100 gives 1.
        repeat((orientation / 90 % 4 + 4) % 4) {
            luminance = rotateClockwise(luminance, w, h)
            // Each quarter turn swaps the sides, so w and h always describe the current plane.
            w = h.also { h = w }
        }
        // The finder is copied before intersect, which shrinks the copy to the image bounds. A
        // finder wholly outside the rotated image ends the decode with null.
        val area = if (finderRect == null) Rect(0, 0, w, h) else Rect(finderRect).takeIf { it.intersect(0, 0, w, h) } ?: return null
        // Only the cropped area is read; false keeps the image unmirrored.
        val source = PlanarYUVLuminanceSource(luminance, w, h, area.left, area.top, area.width(), area.height(), false)
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        // TRY_HARDER makes ZXing spend more time per frame in exchange for finding harder codes.
        hints[DecodeHintType.TRY_HARDER] = true
        // An empty filter adds no POSSIBLE_FORMATS hint, so ZXing tries all its formats.
        if (barcodeFormatsFilter.isNotEmpty()) hints[DecodeHintType.POSSIBLE_FORMATS] = barcodeFormatsFilter
        return try {
            // The generic multiple reader reruns the wrapped reader on parts of the image to
            // collect several barcodes in one call.
            val results = GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
            BarcodeScanningResult(results.map { BarcodeScanningResult.BarcodeItem(it.text, it.barcodeFormat) })
        } catch (e: NotFoundException) {
            // NotFoundException means nothing was found; it maps to null rather than to an empty
            // result.
            null
        }
    }

    /**
     * Returns a new array of the same size; the caller must swap width and height afterwards.
     */
    private fun rotateClockwise(luminance: ByteArray, width: Int, height: Int): ByteArray {
        val rotated = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Source (x, y) lands at row x, column height-1-y of the result, which is height
                // pixels wide. In a 3x2 plane the top-left pixel goes to index 1, the top-right of
                // the 2x3 result, which makes a clockwise turn.
                rotated[x * height + (height - 1 - y)] = luminance[y * width + x]
            }
        }
        return rotated
    }
}
