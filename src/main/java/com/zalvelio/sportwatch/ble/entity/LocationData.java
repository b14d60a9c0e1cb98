/*
 * Immutable value holding one position for the AGPS sync; the constructor fixes all four values,
 * which are then only read back.
 */
package com.zalvelio.sportwatch.ble.entity;

import app.logging.StringLog;

/**
 * Position handed in for an AGPS sync: latitude and longitude in signed degrees, time zone in
 * minutes from UTC and fix time in seconds (0 means no fix time).
 */
public class LocationData {

    /**
     * 22.5 means 22 degrees 30 minutes north.
     */
    private double latitude;
    private double longitude;
    /**
     * 480 is UTC+8. The AGPS sync rejects 800 with result code -2 before anything is sent.
     */
    private int timeZone;
    private long time;

    public LocationData(double latitude, double longitude, int timeZone, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeZone = timeZone;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        // Plain dump of the fields for logging.
        return StringLog.newLog("LocationData{latitude=").append(latitude).append(", longitude=").append(longitude).append(", timeZone=").append(timeZone).append(", time=").append(time).append('}').toString();
    }
}
