/*
 * Checks that the card recognition results and two screen configurations survive a trip through an
 * Android Parcel with their contents intact. It also checks how numeric codes map to enum values,
 * and that each configuration CREATOR returns null for a parcel holding only a zero.
 */
package io.gallero.hicscanner

import android.os.Parcel
import android.os.Parcelable
import io.gallero.hicscanner.model.HealthInsuranceCardDetectionStatus.*
import io.gallero.hicscanner.model.HealthInsuranceCardField
import io.gallero.hicscanner.model.HealthInsuranceCardFieldType.*
import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult
import android.graphics.PointF
import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfiguration
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfigurationParams
import io.gallero.sdk.ui.view.hic.configuration.HealthInsuranceCardScannerConfiguration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelablesTest {
    @Suppress("DEPRECATION")
    private fun <T : Parcelable> trip(x: T): T? = Parcel.obtain().run {
        // Writes the object, rewinds to position 0 and reads it back with the class's own loader,
        // so the result is a fresh copy built by its CREATOR.
        writeParcelable(x, 0); setDataPosition(0); readParcelable<T>(x.javaClass.classLoader)
    }

    @Test fun recognitionResultTravelsWithItsFields() {
        // Field code 6 is expected to become CARD_NUMBER, and status code 2 FAILED_VALIDATION with
        // error code -1.
        val r = trip(HealthInsuranceCardRecognitionResult(listOf(HealthInsuranceCardField(6, "A123", .75)), 2, null))!!
        assertEquals(FAILED_VALIDATION to -1, r.status to r.errorCode)
        r.fields.single().run { assertEquals(Triple(CARD_NUMBER, "A123", .75), Triple(type, value, confidence)) }
        // The one-argument constructor is expected to give FAILED_DETECTION, keep its error code
        // and have no fields.
        val e = trip(HealthInsuranceCardRecognitionResult(1))!!
        assertEquals(Triple(FAILED_DETECTION, 1, 0), Triple(e.status, e.errorCode, e.fields.size))
    }

    @Test fun unknownCodesFallBack() {
        // Field code 8 and status code 3 are expected to map to SURNAME and FAILED_DETECTION.
        assertEquals(SURNAME, HealthInsuranceCardField(8, "x", 1.0).type)
        assertEquals(FAILED_DETECTION, HealthInsuranceCardRecognitionResult(listOf(), 3, null).status)
    }

    @Test fun configurationsCarryTheirSettings() {
        val h = HealthInsuranceCardScannerConfiguration().apply { setFlashEnabled(true) }
        val c = CroppingConfiguration().apply { setDoneButtonTitle("Go"); setPage(Page("p", listOf(PointF(.1f, .2f)))) }
        // The flash setting lives in hicCameraConfiguration, so comparing the whole map covers it.
        assertEquals(h.hicCameraConfiguration, trip(h)!!.hicCameraConfiguration)
        val t = trip(c)!!.editPolygonConfiguration
        assertEquals("Go", t[CroppingConfigurationParams.DONE_BUTTON_TITLE.key])
        // The Page inside the map must come back with its single polygon point unchanged.
        assertEquals(PointF(.1f, .2f), (t[CroppingConfigurationParams.PAGE.key] as Page).polygon.single())
        // A parcel holding one int 0, rewound so the CREATOR reads it from the start.
        fun zero() = Parcel.obtain().apply { writeInt(0); setDataPosition(0) }
        assertNull(HealthInsuranceCardScannerConfiguration.CREATOR.createFromParcel(zero()))
        assertNull(CroppingConfiguration.CREATOR.createFromParcel(zero()))
    }
}
