/*
 * Holds one alarm entry: an on/off flag, a numeric id, and two strings for its time and its repeat
 * setting. It is Serializable, so the whole entry can be stored or passed as one object.
 */
package com.zalvelio.sportwatch.ble.protocol.action.entity;

import app.logging.StringLog;

import java.io.Serializable;

public class MultiAlarmClockItem implements Serializable {
    private boolean isOpen;
    private int clockId;
    private String clockTime;
    private String repeatTime;

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public int getClockId() {
        return clockId;
    }

    public void setClockId(int clockId) {
        this.clockId = clockId;
    }

    public String getClockTime() {
        return clockTime;
    }

    public void setClockTime(String clockTime) {
        this.clockTime = clockTime;
    }

    public String getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(String repeatTime) {
        this.repeatTime = repeatTime;
    }

    @Override
    public String toString() {
        // Builds the text through StringLog.newLog, appending each field in turn and wrapping the
        // two strings in single quotes.
        return StringLog.newLog("MultiAlarmClockItem{" +
                "isOpen=").append(isOpen).append(", clockId=").append(clockId).append(", clockTime='").append(clockTime).append('\'').append(", repeatTime='").append(repeatTime).append('\'').append('}').toString();
    }
}
