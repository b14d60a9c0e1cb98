/*
 * Mutable holder filled through setters and read through getters; every field is zero or false
 * until set.
 */
package com.zalvelio.sportwatch.ble.protocol.action.gps.entity;

import app.logging.StringLog;

/**
 * One track or check-in point of a GPS workout file: point index, pause and manual-check flags,
 * valid-point flag, altitude, and latitude and longitude in signed degrees (south and west
 * negative).
 */
public class GpsDataEntity {

    private int pointPackageNum;//点序号
    /**
     * Each flag is independent, so nothing stops a point from being both a pause point and a
     * manual check.
     */
    private boolean pauseLoc;//暂停点
    private boolean manualCheck;//手动打点
    private boolean norData;//有效点
    /**
     * Whole units only, since the field is an int.
     */
    private int altitude;//海拔
    /**
     * Signed degrees as a double; nothing here rounds it.
     */
    private double latitude;
    private double longitude;

    /**
     * One-line log text with each field labelled by its own name; toString is not overridden, so
     * this is the readable form.
     */
    public String displayStr() {
        return StringLog.newLog("pointPackageNum :").append(pointPackageNum).append(",pauseLoc :")
                .append(pauseLoc).append(",manualCheck :").append(manualCheck).append(",norData :")
                .append(norData).append(",altitude :").append(altitude).append(",latitude :")
                .append(latitude).append(",longitude :").append(longitude).toString();
    }

    /**
     * The point's index as stored; it is not checked for order or gaps.
     */
    public int getPointPackageNum() {
        return pointPackageNum;
    }

    public void setPointPackageNum(int pointPackageNum) {
        this.pointPackageNum = pointPackageNum;
    }

    public boolean isPauseLoc() {
        return pauseLoc;
    }

    public void setPauseLoc(boolean pauseLoc) {
        this.pauseLoc = pauseLoc;
    }

    public boolean isManualCheck() {
        return manualCheck;
    }

    public void setManualCheck(boolean manualCheck) {
        this.manualCheck = manualCheck;
    }

    public boolean isNorData() {
        return norData;
    }

    public void setNorData(boolean norData) {
        this.norData = norData;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
