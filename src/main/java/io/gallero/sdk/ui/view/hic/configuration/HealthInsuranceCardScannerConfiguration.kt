/*
 * Collects settings for the scanner's camera screen as key-value pairs in one map and carries them
 * across an Android Parcel. Each setter stores its argument under the key of a matching enum
 * entry, so calling the same setter twice keeps only the second value. writeToParcel writes the
 * marker and then the map, and Creator reads them back in that same order into a fresh instance.
 * The map is public and mutable, so callers can also add or read entries directly, bypassing the
 * setters.
 */
package io.gallero.sdk.ui.view.hic.configuration

import android.os.Parcel
import android.os.Parcelable
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.hic.configuration.HealthInsuranceCardScannerConfigurationParams.*
import java.io.Serializable
import java.util.HashMap

/**
 * A marker int and then the map entries cross the parcel.
 */
class HealthInsuranceCardScannerConfiguration: Parcelable {

    /**
     * Only Serializable values fit, because the whole map goes through writeSerializable. Boolean,
     * Int, String and the orientation enum all qualify. A setting that was never set has no entry.
     */
    val hicCameraConfiguration: MutableMap<String, Serializable>  = HashMap<String, Serializable>()

    /**
     * Values keep their own types in the map. Flash is a Boolean, the colours and the width are
     * Ints, and the text settings are Strings, so a reader must cast according to the key.
     */
    fun setFlashEnabled(flashEnabled: Boolean) {
        hicCameraConfiguration[FLASH_ENABLED.key] = flashEnabled
    }

    fun setOrientationLockMode(cameraOrientationMode: CameraOrientationMode) {
        hicCameraConfiguration[ORIENTATION_LOCK_MODE.key] = cameraOrientationMode
    }

    fun setTopBarBackgroundColor(topBarBackgroundColor: Int) {
        hicCameraConfiguration[TOP_BAR_BACKGROUND_COLOR.key] = topBarBackgroundColor
    }

    fun setTopBarButtonsColor(topBarButtonsColor: Int) {
        hicCameraConfiguration[TOP_BAR_BUTTONS_COLOR.key] = topBarButtonsColor
    }

    fun setCameraOverlayColor(cameraOverlayColor: Int) {
        hicCameraConfiguration[CAMERA_OVERLAY_COLOR.key] = cameraOverlayColor
    }

    fun setFinderLineWidth(finderLineWidth: Int) {
        hicCameraConfiguration[FINDER_LINE_WIDTH.key] = finderLineWidth
    }

    fun setFinderLineColor(finderLineColor: Int) {
        hicCameraConfiguration[FINDER_LINE_COLOR.key] = finderLineColor
    }

    fun setFinderTextHintColor(finderTextHintColor: Int) {
        hicCameraConfiguration[FINDER_TEXT_HINT_COLOR.key] = finderTextHintColor
    }

    fun setCancelButtonTitle(cancelButtonTitle: String) {
        hicCameraConfiguration[CANCEL_BUTTON_TITLE.key] = cancelButtonTitle
    }

    fun setFinderTextHint(finderTextHint: String) {
        hicCameraConfiguration[FINDER_TEXT_HINT.key] = finderTextHint
    }

    fun setEnableCameraExplanationText(enableCameraExplanationText: String) {
        hicCameraConfiguration[ENABLE_CAMERA_EXPLANATION_TEXT.key] = enableCameraExplanationText
    }

    fun setEnableCameraButtonTitle(enableCameraButtonTitle: String) {
        hicCameraConfiguration[ENABLE_CAMERA_BUTTON_TITLE.key] = enableCameraButtonTitle
    }

    fun setDetectionStatusFailedDetectionText(detectionStatusFailedDetectionText: String) {
        hicCameraConfiguration[DETECTION_STATUS_FAILED_DETECTION_TEXT.key] = detectionStatusFailedDetectionText
    }

    fun setDetectionStatusFailedValidationText(detectionStatusFailedValidationText: String) {
        hicCameraConfiguration[DETECTION_STATUS_FAILED_VALIDATION_TEXT.key] = detectionStatusFailedValidationText
    }

    fun setDetectionStatusSuccessText(detectionStatusSuccessText: String) {
        hicCameraConfiguration[DETECTION_STATUS_SUCCESS_TEXT.key] = detectionStatusSuccessText
    }

    override fun describeContents(): Int {
        // Zero declares that the parcel holds no file descriptors.
        return 0
    }

    /**
     * This writes 1, which the creator reads as non-zero and turns into a new instance, then the
     * settings. A 0 in that slot would read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        // The HashMap copy gives writeSerializable a value whose static type is Serializable. The
        // declared MutableMap type is not.
        parcel.writeSerializable(HashMap(hicCameraConfiguration))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HealthInsuranceCardScannerConfiguration> = Creator()
    }

    class Creator : Parcelable.Creator<HealthInsuranceCardScannerConfiguration> {
        override fun createFromParcel(source: Parcel): HealthInsuranceCardScannerConfiguration? {
            // A non-zero marker yields a fresh configuration with the settings that follow. A zero
            // marker yields null.
            return if (source.readInt() != 0)
                HealthInsuranceCardScannerConfiguration().apply {
                    // The cast is unchecked. Entries are copied into the new instance's empty map
                    // as read, and their value types are not verified.
                    @Suppress("UNCHECKED_CAST")
                    hicCameraConfiguration.putAll(source.readSerializable() as Map<String, Serializable>)
                }
            else
                null
        }

        /**
         * Every slot starts as null.
         */
        override fun newArray(size: Int) = arrayOfNulls<HealthInsuranceCardScannerConfiguration>(size)

    }
}
