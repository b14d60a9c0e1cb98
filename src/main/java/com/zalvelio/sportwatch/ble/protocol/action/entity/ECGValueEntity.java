/*
 * Wraps one int sample so it can be placed in an Android Parcel. writeToParcel writes the int, and
 * the Parcel constructor, reached through CREATOR, reads it back.
 */
package com.zalvelio.sportwatch.ble.protocol.action.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ECG sample value, carried in the sample list of ECGData.
 */
public class ECGValueEntity implements Parcelable {

    /**
     * 0 until it is set or read from a Parcel.
     */
    private int value;

    public ECGValueEntity() {
    }

    protected ECGValueEntity(Parcel in) {
        value = in.readInt();
    }

    /**
     * Android finds this public static field by name when unmarshalling.
     */
    public static final Creator<ECGValueEntity> CREATOR = new Creator<ECGValueEntity>() {
        @Override
        public ECGValueEntity createFromParcel(Parcel in) {
            return new ECGValueEntity(in);
        }

        @Override
        public ECGValueEntity[] newArray(int size) {
            return new ECGValueEntity[size];
        }
    };

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }
}
