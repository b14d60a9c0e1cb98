/*
 * Describes a connected watch by a code string, a protocol type and a GPS flag, and is Parcelable
 * so it can be passed between Android components. The string constants list known watch codes, and
 * the two int constants give the protocol values stored in type. CREATOR rebuilds an instance by
 * reading the code, type and GPS flag in the order writeToParcel writes them, with the flag sent
 * as an int 1 or 0.
 */
package com.zalvelio.sportwatch.ble.protocol.action.entity;

import app.logging.StringLog;

import android.os.Parcel;
import android.os.Parcelable;

public class WatchTypeHolder implements Parcelable {

    public static final String WATCH_S2 = "EZON0001";
    public static final String WATCH_S3 = "EZON0002";
    public static final String WATCH_BAND = "EZON0003";
    public static final String WATCH_G1 = "EZON0201";
    public static final String WATCH_G3 = "EZON0202";
    public static final String WATCH_E1 = "EZON0203";
    public static final String WATCH_E2 = "EZON0205";
    public static final String WATCH_G2 = "EZON0200";

    public static final int TYPE_OLD = 0;//旧协议
    public static final int TYPE_NEW_C = 1;//新协议
    private String watchCode;
    private int type;
    /**
     * Defaults to true, so a holder whose flag is never set reports GPS as on.
     */
    private boolean gpsOpen = true;//是否打开了GPS

    public String getWatchCode() {
        return watchCode;
    }

    public void setWatchCode(String watchCode) {
        this.watchCode = watchCode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isGpsOpen() {
        return gpsOpen;
    }

    public void setGpsOpen(boolean gpsOpen) {
        this.gpsOpen = gpsOpen;
    }

    @Override
    public String toString() {
        // isNewWatch is not stored but worked out as type == TYPE_NEW_C, so type 1 prints true and
        // 0 or any other value prints false.
        return StringLog.newLog("WatchTypeHolder [watchCode=").append(watchCode).append(", type=").append(type)
                .append(", gpsOpen=").append(gpsOpen).append(", isNewWatch :").append(type == TYPE_NEW_C).append("]").toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.watchCode);
        dest.writeInt(this.type);
        dest.writeInt(this.gpsOpen ? 1 : 0);
    }

    public static final Creator<WatchTypeHolder> CREATOR = new Creator<WatchTypeHolder>() {
        @Override
        public WatchTypeHolder[] newArray(int size) {
            return new WatchTypeHolder[size];
        }

        @Override
        public WatchTypeHolder createFromParcel(Parcel in) {
            WatchTypeHolder w = new WatchTypeHolder();
            w.watchCode = in.readString();
            w.type = in.readInt();
            // Only an int of exactly 1 gives true; any other value read gives false.
            w.gpsOpen = in.readInt() == 1;
            return w;
        }
    };
}
