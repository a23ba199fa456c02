/*
 * Builds the recognizers that the scanning screens use and answers the licence check that gates
 * them. The barcode detector receives this instance and asks isLicenseValid before each decode.
 * The other scanners are created fresh on every call and hold no link back to it.
 */
package io.gallero.sdk

import android.content.Context
import io.gallero.mrzscanner.MRZRecognizer
import io.gallero.sdk.barcode.GalleroBarcodeDetector
import net.doo.snap.dcscanner.DCScanner
import net.doo.snap.payformscanner.PayFormScanner
import java.io.File

/**
 * Entry point of the SDK: the licence check and the recognizers behind the scanning screens.
 */
class GalleroSDK(private val context: Context) {

    /**
     * No licence key exists for this build: the licence server refuses every check, so the
     * screens end on their licence-invalid paths.
     */
    fun isLicenseValid(): Boolean = false

    fun mrzScanner(): MRZRecognizer {
        // The ocr folder under the app's files dir is created on every call, so the recognizer
        // always gets an existing directory. The cascade path inside it is only composed; nothing
        // here checks that the file exists.
        val dataDirectory = File(context.filesDir, "ocr").apply { mkdirs() }
        return MRZRecognizer(dataDirectory.path, File(dataDirectory, "mrz_cascade.xml").path)
    }

    fun barcodeDetector(): GalleroBarcodeDetector = GalleroBarcodeDetector(this)

    fun dcScanner(): DCScanner = DCScanner()

    fun payFormScanner(): PayFormScanner = PayFormScanner()
}
