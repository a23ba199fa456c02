/*
 * Holds one recognized card field as an immutable type, text value and confidence, and can be
 * passed between components as a Parcelable. The public constructor turns an integer type code
 * into the enum through a switch. Parcelling instead stores the enum by its constant name, so the
 * integer codes never appear in a parcel.
 */
package io.gallero.hicscanner.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Helper model to transfer recognized information about HIC field.
 */
public class HealthInsuranceCardField implements Parcelable {
    public final HealthInsuranceCardFieldType type;

    public final String value;

    public final double confidence;

    public HealthInsuranceCardField(int typeInt, String value, double confidence) {
        // Codes 0 to 7 map to eight distinct types; any other code, e.g. -1 or 8, falls to the
        // default and becomes SURNAME.
        type = healthInsuranceCardFieldTypeFromInt(typeInt);
        this.value = value;
        this.confidence = confidence;
    }

    private HealthInsuranceCardFieldType healthInsuranceCardFieldTypeFromInt(int typeInt) {
        switch (typeInt) {

            case 0: return HealthInsuranceCardFieldType.SURNAME;

            case 1: return HealthInsuranceCardFieldType.GIVEN_NAME;

            case 2: return HealthInsuranceCardFieldType.DATE_OF_BIRTH;

            case 3: return HealthInsuranceCardFieldType.PERSONAL_IDENTIFICATION_NUMBER;

            case 4: return HealthInsuranceCardFieldType.INSTITUTION_NUMBER;

            case 5: return HealthInsuranceCardFieldType.INSTITUTION_NAME;

            case 6: return HealthInsuranceCardFieldType.CARD_NUMBER;

            case 7: return HealthInsuranceCardFieldType.CARD_EXPIRATION_DATE;

            default:
                return HealthInsuranceCardFieldType.SURNAME;
        }
    }

    protected HealthInsuranceCardField(Parcel in) {
        // Reads in the order writeToParcel writes: type name, value, confidence; valueOf throws
        // IllegalArgumentException if the stored name is not a constant of the enum.
        this.type = HealthInsuranceCardFieldType.valueOf(in.readString());
        this.value = in.readString();
        this.confidence = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name string, not the ordinal, is written, so reordering enum constants does not
        // change how a parcel is read back.
        dest.writeString(type.name());
        dest.writeString(value);
        dest.writeDouble(confidence);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR for createTypedArrayList and similar readers to
     * rebuild instances.
     */
    public static final Creator<HealthInsuranceCardField> CREATOR =
            new Creator<HealthInsuranceCardField>() {
                @Override
                public HealthInsuranceCardField createFromParcel(Parcel in) {
                    return new HealthInsuranceCardField(in);
                }

                @Override
                public HealthInsuranceCardField[] newArray(int size) {
                    return new HealthInsuranceCardField[size];
                }
            };

}
