/*
 * Carries the outcome of one card recognition: recognized fields, a detection status, an optional
 * debug image and an error code. One constructor builds a normal result from a field list and an
 * integer status code, leaving errorCode at NO_ERROR. The other builds an error result with an
 * empty field list and FAILED_DETECTION status. Parcelling writes fields, status name and
 * errorCode in that order; debugImage is not written.
 */
package io.gallero.hicscanner.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/**
 * Helper model to transfer recognized information about HIC.
 */
public class HealthInsuranceCardRecognitionResult implements Parcelable {

    /**
     * NO_ERROR is -1, so an errorCode of 0 matches neither constant.
     */
    public static final int NO_ERROR = -1;
    public static final int ERROR_LICENSE_INVALID = 1;

    public final List<HealthInsuranceCardField> fields;

    public final HealthInsuranceCardDetectionStatus status;

    public Bitmap debugImage;

    /**
     * Stays NO_ERROR when the list-based constructor is used; only the int constructor and parcel
     * reading set another value.
     */
    public int errorCode = NO_ERROR;

    public HealthInsuranceCardRecognitionResult(
            List<HealthInsuranceCardField> fields,
            int statusInt,
            Bitmap debugImage) {
        this.fields = fields;
        // Mapped through the switch below, so unknown codes never leave status null.
        this.status = healthInsuranceCardDetectionStatusFromInt(statusInt);
        this.debugImage = debugImage;
    }

    public HealthInsuranceCardRecognitionResult(int errorCode) {
        this.errorCode = errorCode;
        // Collections.emptyList() is immutable, so adding to fields of an error result throws
        // UnsupportedOperationException; debugImage stays null here.
        this.fields = Collections.emptyList();
        this.status = HealthInsuranceCardDetectionStatus.FAILED_DETECTION;
    }

    private HealthInsuranceCardDetectionStatus healthInsuranceCardDetectionStatusFromInt(int statusInt) {
        // Unknown codes, e.g. 3 or -1, become FAILED_DETECTION, the same status an error result
        // carries.
        switch (statusInt) {
            case 0: return HealthInsuranceCardDetectionStatus.SUCCESS;

            case 1: return HealthInsuranceCardDetectionStatus.FAILED_DETECTION;

            case 2: return HealthInsuranceCardDetectionStatus.FAILED_VALIDATION;

            default:
                return HealthInsuranceCardDetectionStatus.FAILED_DETECTION;
        }
    }

    protected HealthInsuranceCardRecognitionResult(Parcel in) {
        // Must read in the order writeToParcel writes; since debugImage is not in the parcel, it
        // is null on an instance rebuilt here.
        this.fields = in.createTypedArrayList(HealthInsuranceCardField.CREATOR);
        this.status = HealthInsuranceCardDetectionStatus.valueOf(in.readString());
        this.errorCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(fields);
        // The enum is stored by name, and valueOf above requires the reading side to know the same
        // constant.
        dest.writeString(status.name());
        dest.writeInt(errorCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HealthInsuranceCardRecognitionResult> CREATOR =
            new Parcelable.Creator<HealthInsuranceCardRecognitionResult>() {
                @Override
                public HealthInsuranceCardRecognitionResult createFromParcel(Parcel in) {
                    return new HealthInsuranceCardRecognitionResult(in);
                }

                @Override
                public HealthInsuranceCardRecognitionResult[] newArray(int size) {
                    return new HealthInsuranceCardRecognitionResult[size];
                }
            };
}
