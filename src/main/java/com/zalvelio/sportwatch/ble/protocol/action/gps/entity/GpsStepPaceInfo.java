/*
 * Holds a step count, a speed and a pace for one recorded file, with that file's summary holder
 * attached so the values can be matched to it.
 */
package com.zalvelio.sportwatch.ble.protocol.action.gps.entity;

import app.logging.StringLog;

/**
 * 步数速率配速
 */
public class GpsStepPaceInfo {

    private int step;
    private int speed;
    private int pace;
    private FileGpsSummaryHolder fileNameHolder;

    public GpsStepPaceInfo() {
    }

    /**
     * Keeps the given summary reference itself, so later changes to that holder show through here.
     */
    public GpsStepPaceInfo(int step, int speed, int pace, FileGpsSummaryHolder fileNameHolder) {
        this.step = step;
        this.speed = speed;
        this.pace = pace;
        this.fileNameHolder = fileNameHolder;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getPace() {
        return pace;
    }

    public void setPace(int pace) {
        this.pace = pace;
    }

    public FileGpsSummaryHolder getFileNameHolder() {
        return fileNameHolder;
    }

    public void setFileNameHolder(FileGpsSummaryHolder fileNameHolder) {
        this.fileNameHolder = fileNameHolder;
    }

    @Override
    public String toString() {
        return StringLog.newLog("GpsStepPaceInfo{" +
                "step=").append(step).append(", speed=").append(speed).append(", pace=").append(pace).append(", fileNameHolder=").append(fileNameHolder).append('}').toString();
    }
}
