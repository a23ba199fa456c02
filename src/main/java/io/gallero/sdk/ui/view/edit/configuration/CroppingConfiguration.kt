/*
 * Collects cropping-screen settings into a map keyed by the CroppingConfigurationParams key
 * strings, and carries that map through an Android Parcel. Each setter overwrites the entry for
 * its key, so a repeated call keeps only the last value, and settings never set are simply absent.
 * writeToParcel writes an int marker and then a HashMap copy of the map. Creator must read them
 * back in that same order. An empty configuration round-trips as an empty map.
 */
package io.gallero.sdk.ui.view.edit.configuration

import android.os.Parcel
import android.os.Parcelable

import io.gallero.sdk.persistence.Page
import io.gallero.sdk.ui.view.base.configuration.OrientationMode

import java.io.Serializable

class CroppingConfiguration : Parcelable {
    /**
     * Every value must be Serializable, so that the whole map can pass through writeSerializable.
     */
    val editPolygonConfiguration: MutableMap<String, Serializable>

    init {
        editPolygonConfiguration = HashMap()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The non-zero int is read by Creator.createFromParcel as the presence marker. The
        // settings follow it.
        parcel.writeInt(1)
        // The copy is made because writeSerializable needs a Serializable type, and HashMap is one
        // while the MutableMap type is not.
        parcel.writeSerializable(HashMap(editPolygonConfiguration))
    }

    override fun describeContents(): Int {
        // Zero means the parcel holds no file descriptors.
        return 0
    }

    fun setPage(page: Page) {
        // Page must be Serializable for this to compile, because the map's value type requires it.
        editPolygonConfiguration[CroppingConfigurationParams.PAGE.key] = page
    }

    fun setOrientationLockMode(orientationMode: OrientationMode) {
        editPolygonConfiguration[CroppingConfigurationParams.ORIENTATION_LOCK_MODE.key] = orientationMode
    }

    fun setPolygonColor(polygonColor: Int) {
        editPolygonConfiguration[CroppingConfigurationParams.POLYGON_COLOR.key] = polygonColor
    }

    fun setPolygonColorMagnetic(polygonColorMagnetic: Int) {
        editPolygonConfiguration[CroppingConfigurationParams.POLYGON_COLOR_MAGNETIC.key] = polygonColorMagnetic
    }

    fun setPolygonLineWidth(polygonLineWidth: Int) {
        editPolygonConfiguration[CroppingConfigurationParams.POLYGON_LINE_WIDTH.key] = polygonLineWidth
    }

    fun setTopBarBackgroundColor(topBarBackgroundColor: Int) {
        editPolygonConfiguration[CroppingConfigurationParams.TOP_BAR_BACKGROUND_COLOR.key] = topBarBackgroundColor
    }

    fun setTopBarButtonsColor(topBarButtonsColor: Int) {
        editPolygonConfiguration[CroppingConfigurationParams.TOP_BAR_BUTTONS_COLOR.key] = topBarButtonsColor
    }

    fun setBottomBarBackgroundColor(bottomBarBackgroundColor: Int) {
        editPolygonConfiguration[CroppingConfigurationParams.BOTTOM_BAR_BACKGROUND_COLOR.key] = bottomBarBackgroundColor
    }

    fun setBottomBarButtonsColor(bottomBarButtonsColor: Int) {
        editPolygonConfiguration[CroppingConfigurationParams.BOTTOM_BAR_BUTTONS_COLOR.key] = bottomBarButtonsColor
    }

    fun setBackgroundColor(backgroundColor: Int) {
        editPolygonConfiguration[CroppingConfigurationParams.BACKGROUND_COLOR.key] = backgroundColor
    }

    fun setCancelButtonTitle(text: String) {
        editPolygonConfiguration[CroppingConfigurationParams.CANCEL_BUTTON_TITLE.key] = text
    }

    fun setRotateButtonTitle(text: String) {
        editPolygonConfiguration[CroppingConfigurationParams.ROTATE_BUTTON_TITLE.key] = text
    }

    fun setRotateButtonHidden(rotateButtonHidden: Boolean) {
        editPolygonConfiguration[CroppingConfigurationParams.ROTATE_BUTTON_HIDDEN.key] = rotateButtonHidden
    }

    fun setResetButtonTitle(text: String) {
        editPolygonConfiguration[CroppingConfigurationParams.RESET_BUTTON_TITLE.key] = text
    }

    fun setDetectButtonTitle(text: String) {
        editPolygonConfiguration[CroppingConfigurationParams.DETECT_BUTTON_TITLE.key] = text
    }

    fun setDetectResetButtonHidden(detectResetButtonHidden: Boolean) {
        editPolygonConfiguration[CroppingConfigurationParams.DETECT_RESET_BUTTON_HIDDEN.key] = detectResetButtonHidden
    }

    fun setDoneButtonTitle(text: String) {
        editPolygonConfiguration[CroppingConfigurationParams.DONE_BUTTON_TITLE.key] = text
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CroppingConfiguration?> = Creator()
    }

    class Creator : Parcelable.Creator<CroppingConfiguration?> {
        override fun createFromParcel(parcel: Parcel): CroppingConfiguration? {
            // Zero yields null. Any other value yields a new instance with the settings that follow.
            val present = parcel.readInt() != 0
            return if (present) {
                CroppingConfiguration().apply {
                    // readSerializable must return a non-null Map, or the cast throws. The String
                    // and Serializable element types are not checked.
                    @Suppress("UNCHECKED_CAST")
                    editPolygonConfiguration.putAll(parcel.readSerializable() as Map<String, Serializable>)
                }
            } else null
        }

        override fun newArray(size: Int): Array<CroppingConfiguration?> {
            // Returns a null-filled array of the requested size, which the framework fills.
            return arrayOfNulls(size)
        }
    }
}
