/*
 * Holds a time reported as a string, a flag and a time zone int, and turns the string into a Date
 * with a yyMMddHHmmss formatter taken from BleUtils. As a Parcelable, writeToParcel writes the
 * flag, the string and the zone in that order, and the Parcel constructor reads them back the same
 * way, with the boolean carried as one byte.
 */
package com.zalvelio.sportwatch.ble.protocol.action.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvelio.sportwatch.ble.util.BleUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeHolder implements Parcelable {

    private boolean isTimeNor;
    private String time;
    private int timeZone;

    public boolean isTimeNor() {
        return isTimeNor;
    }

    public void setTimeNor(boolean timeNor) {
        isTimeNor = timeNor;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    //获取手表的时间
    public Date getTimeDate() {
        // Expects the string as two-digit year, month, day, hour, minute and second. On a
        // ParseException the stack trace is printed and null is returned, so callers must check
        // the result.
        SimpleDateFormat formatter = BleUtils.getFormatter("yyMMddHHmmss");
        Date curDate = null;
        try {
            curDate = formatter.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return curDate;
    }

    public TimeHolder() {
    }

    protected TimeHolder(Parcel in) {
        // Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
        this.isTimeNor = in.readByte() != 0;
        this.time = in.readString();
        this.timeZone = in.readInt();
    }

    public static final Creator<TimeHolder> CREATOR = new Creator<TimeHolder>() {
        public TimeHolder[] newArray(int size) {
            return new TimeHolder[size];
        }

        public TimeHolder createFromParcel(Parcel in) {
            return new TimeHolder(in);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.isTimeNor ? 1 : 0));
        dest.writeString(this.time);
        dest.writeInt(this.timeZone);
    }

}
