/*
 * Describes one alarm (its kind, time text, reminder mode, repeat days, on/off state and name) and
 * moves it across Android parcels. The parcel constructor and writeToParcel handle the six fields
 * in one order: type, time, remindType, repeatType, enable, name.
 */
package com.zalvelio.sportwatch.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.StringLog;

public class AlarmEntity implements Parcelable {

    public static final int TYPE_WAKEUP =0; // 起床
    public static final int TYPE_SPORT =1; // 运动
    public static final int TYPE_SLEEP =2; //睡觉
    public static final int TYPE_BOOK =3; // 约会
    public static final int TYPE_MEETING =4; //会议
    public static final int TYPE_CUSTOM =5;

    public static final int REMIND_TYPE_SOUND =0;
    public static final int REMIND_TYPE_VIBRATE =1;
    public static final int REMIND_TYPE_ALL =2;

    /**
     * Repeat patterns are strings of day digits from 1 to 7. For example, REPEAT_WORK_DAY holds
     * the five digits 1 to 5, and REPEAT_WEEKEND holds 6 and 7.
     */
    public static final String REPEAT_EVERYDAY ="1234567";
    public static final String REPEAT_WORK_DAY ="12345";
    public static final String REPEAT_MON_2_SATDAY ="123456";
    public static final String REPEAT_WEEKEND ="67";
    /**
     * A new alarm defaults to the wakeup type, the ALL reminder mode and the every-day repeat. It
     * starts disabled, with time and name left null.
     */
    private int type =TYPE_WAKEUP;
    private String time;
    private int remindType =REMIND_TYPE_ALL;
    private String repeatType =REPEAT_EVERYDAY; // 1-7
    private boolean enable;

    private String name;


    public AlarmEntity() {
    }

    /**
     * Must mirror writeToParcel field for field. Time and name come back null if they were null
     * when written.
     */
    protected AlarmEntity(Parcel in) {
        type = in.readInt();
        time = in.readString();
        remindType = in.readInt();
        repeatType = in.readString();
        enable = in.readByte() != 0;
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(time);
        dest.writeInt(remindType);
        dest.writeString(repeatType);
        // The flag goes out as one byte, 1 or 0, and is read back by testing for nonzero.
        dest.writeByte((byte) (enable ? 1 : 0));
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlarmEntity> CREATOR = new Creator<AlarmEntity>() {
        @Override
        public AlarmEntity createFromParcel(Parcel in) {
            return new AlarmEntity(in);
        }

        @Override
        public AlarmEntity[] newArray(int size) {
            return new AlarmEntity[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getRemindType() {
        return remindType;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }

    public String getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(String repeatType) {
        this.repeatType = repeatType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return StringLog.newLog("AlarmEntity{type=").append(type) +
                ", time='" + time + '\'' +
                ", remindType=" + remindType +
                ", repeatType='" + repeatType + '\'' +
                ", enable=" + enable +
                '}';
    }
}
