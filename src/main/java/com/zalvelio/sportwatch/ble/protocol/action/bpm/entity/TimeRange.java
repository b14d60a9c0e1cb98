/*
 * Immutable hour-and-minute pair; the constructor stores whatever ints it is given without
 * checking them.
 */
package com.zalvelio.sportwatch.ble.protocol.action.bpm.entity;

/**
 * A time of day, hour and minute, bounding a heart rate file range. CheckUtils.checkTimeRange
 * checks the values.
 */
public class TimeRange {

    private int hour;
    private int min;

    public TimeRange(int hour, int min) {
        this.hour = hour;
        this.min = min;
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }
}
