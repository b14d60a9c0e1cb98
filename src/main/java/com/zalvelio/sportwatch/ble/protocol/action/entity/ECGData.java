/*
 * Carries one set of readings, three index/quality/value triples, a blood pressure int and a list
 * of ECGValueEntity samples, and passes them between Android components as a Parcelable.
 * writeToParcel writes the ten ints and then the list. The Parcel constructor reads them back in
 * exactly that order, so CREATOR can rebuild the same values on the other side. The getters and
 * setters only store and return fields; nothing is checked or derived.
 */
package com.zalvelio.sportwatch.ble.protocol.action.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ECGData implements Parcelable {

    /**
     * Leaves every int at 0 and the sample list null until the setters fill them.
     */
    public ECGData(){

    }

    /**
     * Reads fields in the same sequence writeToParcel writes them. If either side is reordered,
     * every later value lands in the wrong field; swapping the second and third readInt would put
     * hrValue into hrQuality.
     */
    protected ECGData(Parcel in) {
        hrIndex = in.readInt();
        hrQuality = in.readInt();
        hrValue = in.readInt();
        skinIndex = in.readInt();
        skinQuality = in.readInt();
        skinValue = in.readInt();
        ecgIndex = in.readInt();
        ecgQuality = in.readInt();
        ecgMValue = in.readInt();
        ecgBpValue = in.readInt();
        // Read last because it is written last; each element is rebuilt through
        // ECGValueEntity.CREATOR, so that type has to stay Parcelable.
        ecgValueEntityList = in.createTypedArrayList(ECGValueEntity.CREATOR);
    }

    /**
     * The Android framework uses this to rebuild instances from a Parcel; newArray only allocates
     * an array of nulls of the requested size.
     */
    public static final Creator<ECGData> CREATOR = new Creator<ECGData>() {
        @Override
        public ECGData createFromParcel(Parcel in) {
            return new ECGData(in);
        }

        @Override
        public ECGData[] newArray(int size) {
            return new ECGData[size];
        }
    };

    public int getHrIndex() {
        return hrIndex;
    }

    public void setHrIndex(int hrIndex) {
        this.hrIndex = hrIndex;
    }

    public int getHrQuality() {
        return hrQuality;
    }

    public void setHrQuality(int hrQuality) {
        this.hrQuality = hrQuality;
    }

    public int getHrValue() {
        return hrValue;
    }

    public void setHrValue(int hrValue) {
        this.hrValue = hrValue;
    }

    public int getSkinIndex() {
        return skinIndex;
    }

    public void setSkinIndex(int skinIndex) {
        this.skinIndex = skinIndex;
    }

    public int getSkinQuality() {
        return skinQuality;
    }

    public void setSkinQuality(int skinQuality) {
        this.skinQuality = skinQuality;
    }

    public int getSkinValue() {
        return skinValue;
    }

    public void setSkinValue(int skinValue) {
        this.skinValue = skinValue;
    }

    public int getEcgIndex() {
        return ecgIndex;
    }

    public void setEcgIndex(int ecgIndex) {
        this.ecgIndex = ecgIndex;
    }

    public int getEcgQuality() {
        return ecgQuality;
    }

    public void setEcgQuality(int ecgQuality) {
        this.ecgQuality = ecgQuality;
    }

    public int getEcgMValue() {
        return ecgMValue;
    }

    public void setEcgMValue(int ecgMValue) {
        this.ecgMValue = ecgMValue;
    }

    public int getEcgBpValue() {
        return ecgBpValue;
    }

    public void setEcgBpValue(int ecgBpValue) {
        this.ecgBpValue = ecgBpValue;
    }

    public List<ECGValueEntity> getEcgValueEntityList() {
        return ecgValueEntityList;
    }

    public void setEcgValueEntityList(List<ECGValueEntity> ecgValueEntityList) {
        this.ecgValueEntityList = ecgValueEntityList;
    }

    private int hrIndex;// 心率包序号
    private int hrQuality;    //心率拟合优度
    private int hrValue;    //心率值

    private int skinIndex;//皮肤电包序号
    private int skinQuality;    //皮肤电拟合优度
    private int skinValue;    //皮肤电

    private int ecgIndex; //包序号
    private int ecgQuality; //拟合优度
    private int ecgMValue; //值

    private int ecgBpValue; //血压值

    /**
     * Stays null when the no-arg constructor is used and setEcgValueEntityList is never called.
     */
    private List<ECGValueEntity> ecgValueEntityList;

    @Override
    public int describeContents() {
        // Returning 0 declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hrIndex);
        dest.writeInt(hrQuality);
        dest.writeInt(hrValue);
        dest.writeInt(skinIndex);
        dest.writeInt(skinQuality);
        dest.writeInt(skinValue);
        dest.writeInt(ecgIndex);
        dest.writeInt(ecgQuality);
        dest.writeInt(ecgMValue);
        dest.writeInt(ecgBpValue);
        // Written after the ten ints to match the read order of the Parcel constructor.
        dest.writeTypedList(ecgValueEntityList);
    }
}
