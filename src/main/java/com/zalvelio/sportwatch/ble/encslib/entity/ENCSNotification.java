/*
 * Holds one notification and flattens it into an Android Parcel and back. writeToParcel writes six
 * fields, and the Parcel constructor, reached through CREATOR, reads them in the same order.
 */
package com.zalvelio.sportwatch.ble.encslib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.StringLog;

/**
 * One phone notification passed on to the watch: title, text, phone number, category id,
 * package name and post time. The strings start empty, never null.
 */
public class ENCSNotification implements Parcelable {

    private String title = "";
    private String text = "";
    private String phoneNo = "";
    /**
     * Written and read as a single byte, and 0 until set.
     */
    private byte categoryId;
    private String packageName = "";
    /**
     * Written as a long, in whatever unit the caller passes to setPostTime.
     */
    private long postTime;

    public ENCSNotification() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected ENCSNotification(Parcel in) {
        // A string written as null comes back null here, so once a setter has been given null the
        // empty default no longer holds.
        title = in.readString();
        text = in.readString();
        phoneNo = in.readString();
        categoryId = in.readByte();
        packageName = in.readString();
        postTime = in.readLong();
    }

    /**
     * Android looks up this public static field by name to rebuild instances; newArray only makes
     * an array of empty slots.
     */
    public static final Creator<ENCSNotification> CREATOR = new Creator<ENCSNotification>() {
        @Override
        public ENCSNotification createFromParcel(Parcel in) {
            return new ENCSNotification(in);
        }

        @Override
        public ENCSNotification[] newArray(int size) {
            return new ENCSNotification[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public byte getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(byte categoryId) {
        this.categoryId = categoryId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout that the Parcel constructor reads back, so a new field must be
        // added at the same place in both methods.
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(phoneNo);
        dest.writeByte(categoryId);
        dest.writeString(packageName);
        dest.writeLong(postTime);
    }

    @Override
    public String toString() {
        // Lists all six fields in declaration order, with the strings quoted.
        return StringLog.newLog("ENCSNotification{title='").append(title).append('\'').append(", text='").append(text).append('\'').append(", phoneNo='").append(phoneNo).append('\'').append(", categoryId=").append(categoryId).append(", packageName='").append(packageName).append('\'').append(", postTime=").append(postTime).append('}').toString();
    }
}
