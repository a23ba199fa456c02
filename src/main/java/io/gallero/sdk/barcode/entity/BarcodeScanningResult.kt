/*
 * Carries the barcodes decoded from one image, or an error code with an empty list, between
 * Android components as a Parcelable. writeToParcel writes the error code, then the count, then
 * text and format name for each item. CREATOR reads them back in that same order, so both sides
 * must change together.
 */
package io.gallero.sdk.barcode.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.zxing.BarcodeFormat

/**
 * The barcodes decoded from one image, or the error that stopped decoding.
 */
class BarcodeScanningResult(
        val barcodes: List<BarcodeItem>,
        val errorCode: Int = NO_ERROR
) : Parcelable {

    /**
     * One decoded barcode: its text and the ZXing format it was read as.
     */
    class BarcodeItem(val text: String, val format: BarcodeFormat)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(errorCode)
        dest.writeInt(barcodes.size)
        barcodes.forEach {
            dest.writeString(it.text)
            // The format travels by its enum name, so the reading side needs a BarcodeFormat
            // constant with exactly that name.
            dest.writeString(it.format.name)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * NO_ERROR is the constructor default, so results built from decoded barcodes carry no
         * error.
         */
        const val NO_ERROR = -1
        const val ERROR_LICENSE_INVALID = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<BarcodeScanningResult> {
            override fun createFromParcel(source: Parcel): BarcodeScanningResult {
                val errorCode = source.readInt()
                // The count read first sizes the list, and each item reads two strings, matching
                // the write order exactly.
                val barcodes = List(source.readInt()) {
                    BarcodeItem(source.readString()!!, BarcodeFormat.valueOf(source.readString()!!))
                }
                return BarcodeScanningResult(barcodes, errorCode)
            }

            override fun newArray(size: Int) = arrayOfNulls<BarcodeScanningResult>(size)
        }
    }
}
