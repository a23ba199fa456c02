/*
 * Calls every recognition entry point of the card and MRZ recognizers on tiny inputs and checks
 * the error results they give. Each one is expected to answer with error code 1 and an empty or
 * unsuccessful result. A null area must throw NullPointerException, yet each of those calls still
 * logs its recognition time.
 */
package io.gallero.hicscanner

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.hicscanner.model.HealthInsuranceCardDetectionStatus.FAILED_DETECTION
import io.gallero.mrzscanner.MRZRecognizer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RecognizersTest {
    /**
     * 96 bytes is 8 * 8 * 3 / 2, one 8x8 NV21 frame.
     */
    private val b = ByteArray(96)
    private val bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
    /**
     * Lies inside the 8x8 frame and bitmap.
     */
    private val r = Rect(1, 2, 5, 6)

    @Test fun everyCallAnswersTheLicenceError() {
        val h = HICRecognizer("/data")
        listOf(h.recognizeFromNV21(b, 8, 8, 0), h.recognizeInAreaFromNV21(b, 8, 8, r, 90),
            h.recognizeFromJPEG(b, 8, 8, 0), h.recognizeFromBitmap(bmp, 0),
            h.detectAndRecognizeFromNV21(b, 8, 8, 0), h.detectAndRecognizeInAreaFromNV21(b, 8, 8, r, 0),
            h.detectAndRecognizeFromJPEG(b, 8, 8, 0), h.detectAndRecognizeFromBitmap(bmp, 0)).forEach {
            // Every result is expected to have error code 1, FAILED_DETECTION and no fields.
            assertEquals(1, it.errorCode); assertEquals(FAILED_DETECTION, it.status); assertTrue(it.fields.isEmpty())
        }
        val m = MRZRecognizer("tess", "cascade")
        listOf(m.recognizeMRZ(b, 8, 8, 0), m.recognizeMRZBGR(b, 8, 8, 0), m.recognizeMRZJPEG(b, 8, 8, 0),
            m.recognizeMRZInAreaJPEG(b, 8, 8, 0, r, true), m.recognizeMRZBitmap(bmp, 0),
            m.recognizeInAreaNV21(b, 8, 8, 0, r, false)).forEach {
            // The MRZ results carry the same error code 1 and report no success.
            assertEquals(1, it.errorCode); assertFalse(it.recognitionSuccessful)
        }
    }

    @Test fun aMissingAreaThrowsAfterLoggingTheTime() {
        val h = HICRecognizer("/data")
        val m = MRZRecognizer("tess", "cascade")
        listOf({ h.recognizeInAreaFromNV21(b, 8, 8, null, 0) }, { h.detectAndRecognizeInAreaFromNV21(b, 8, 8, null, 0) },
            { m.recognizeMRZInAreaJPEG(b, 8, 8, 0, null, true) }, { m.recognizeInAreaNV21(b, 8, 8, 0, null, true) })
            .forEach { assertThrows(NullPointerException::class.java) { it() } }
        // Four throwing calls and four timing lines under the two tags show that each call logs
        // before it throws.
        val logs = ShadowLog.getLogsForTag("HICRecognizer") + ShadowLog.getLogsForTag("MRZRecognizer")
        assertEquals(4, logs.count { it.msg.startsWith("Total recognition time (sec): ") })
    }
}
