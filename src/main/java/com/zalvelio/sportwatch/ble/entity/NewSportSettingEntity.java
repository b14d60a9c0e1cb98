/*
 * Holds four int step-length settings, one general value plus low, mid and high tiers, and makes
 * them Parcelable for passing between Android components. Writing and reading use the same four
 * ints in the same order, so a field added on one side must be added at the same position on the
 * other.
 */
package com.zalvelio.sportwatch.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class NewSportSettingEntity implements Parcelable {
	private int stepLen;
	private int stepLenLow;
	private int stepLenMid;
	private int stepLenHigh;
	
	public NewSportSettingEntity() {
	}
	 
    protected NewSportSettingEntity(Parcel in) {
    	// Reads stepLen, stepLenLow, stepLenMid and stepLenHigh in that order, taking each value
    	// as is with no range checks.
    	stepLen = in.readInt();
    	stepLenLow = in.readInt();
    	stepLenMid = in.readInt();
    	stepLenHigh = in.readInt();
    }
	
	public static final Parcelable.Creator<NewSportSettingEntity> CREATOR = new Parcelable.Creator<NewSportSettingEntity>() {

        public NewSportSettingEntity[] newArray(int size) {
            return new NewSportSettingEntity[size];
        }

        public NewSportSettingEntity createFromParcel(Parcel source) {
            return new NewSportSettingEntity(source);
        }
    };

	public int getStepLen() {
		return stepLen;
	}

	public void setStepLen(int stepLen) {
		this.stepLen = stepLen;
	}

	public int getStepLenLow() {
		return stepLenLow;
	}

	public void setStepLenLow(int stepLenLow) {
		this.stepLenLow = stepLenLow;
	}

	public int getStepLenMid() {
		return stepLenMid;
	}

	public void setStepLenMid(int stepLenMid) {
		this.stepLenMid = stepLenMid;
	}

	public int getStepLenHigh() {
		return stepLenHigh;
	}

	public void setStepLenHigh(int stepLenHigh) {
		this.stepLenHigh = stepLenHigh;
	}

	@Override
	public int describeContents() {
		// Returns 0 because only plain ints are written, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(stepLen);
		dest.writeInt(stepLenLow);
		dest.writeInt(stepLenMid);
		dest.writeInt(stepLenHigh);
	}
	
}
