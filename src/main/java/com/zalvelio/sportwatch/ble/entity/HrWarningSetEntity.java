/*
 * Carries heart-rate warning settings: an overall on flag, separate switches for the low and high
 * alarms, and the two threshold rates. It implements Parcelable so it can be passed between
 * Android components. The parcel constructor must read fields in exactly the order writeToParcel
 * writes them, or every later value is misread.
 */
package com.zalvelio.sportwatch.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class HrWarningSetEntity implements Parcelable {
	private boolean isOpen;
	private boolean hrDownSwitch;
	private boolean hrUpSwitch;
	// 心率过低阀值
	private int lowHeartRate;
	// 心率过高阀值
	private int highHeartRate;
	
	public HrWarningSetEntity() {
	}
	 
    protected HrWarningSetEntity(Parcel in) {
        // Reads three flag bytes, where any nonzero byte counts as true, then the low and high
        // rates as ints; swapping any two reads would shift the fields after them.
        isOpen = in.readByte() != 0;
        hrDownSwitch = in.readByte() != 0;
        hrUpSwitch = in.readByte() != 0;
        lowHeartRate = in.readInt();
        highHeartRate = in.readInt();
    }
	
	public static final Parcelable.Creator<HrWarningSetEntity> CREATOR = new Parcelable.Creator<HrWarningSetEntity>() {

        public HrWarningSetEntity[] newArray(int size) {
            return new HrWarningSetEntity[size];
        }

        public HrWarningSetEntity createFromParcel(Parcel source) {
            return new HrWarningSetEntity(source);
        }
    };

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public boolean isHrDownSwitch() {
		return hrDownSwitch;
	}

	public void setHrDownSwitch(boolean hrDownSwitch) {
		this.hrDownSwitch = hrDownSwitch;
	}

	public boolean isHrUpSwitch() {
		return hrUpSwitch;
	}

	public void setHrUpSwitch(boolean hrUpSwitch) {
		this.hrUpSwitch = hrUpSwitch;
	}

	public int getLowHeartRate() {
		return lowHeartRate;
	}

	public void setLowHeartRate(int lowHeartRate) {
		this.lowHeartRate = lowHeartRate;
	}

	public int getHighHeartRate() {
		return highHeartRate;
	}

	public void setHighHeartRate(int highHeartRate) {
		this.highHeartRate = highHeartRate;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each boolean goes out as one byte, 1 for true and 0 for false, matching the reads in the
		// parcel constructor.
		dest.writeByte((byte) (isOpen ? 1 : 0));
		dest.writeByte((byte) (hrDownSwitch ? 1 : 0));
		dest.writeByte((byte) (hrUpSwitch ? 1 : 0));
		dest.writeInt(lowHeartRate);
		dest.writeInt(highHeartRate);
	}
	
}
