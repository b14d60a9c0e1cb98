/*
 * Mutable holder set through setters and read through getters; the times stay null and the numbers
 * 0 until set.
 */
package com.zalvelio.sportwatch.ble.protocol.action.step.entity;

/**
 * One check-in package of a step file: package number, whether it holds data, start and end
 * time ("HHmmss") and steps.
 */
public class FileStepCheckinHolder {

    private int packageNo;//包序号
    /**
     * false by default, so a holder that was never filled reads as empty.
     */
    private boolean hasData;
    /**
     * Kept as text, for example "083000" for 8:30:00, so within one day it sorts as it reads.
     */
    private String startTime;//开始时间
    private String endTime;//结束时间
    private int step;//步数

    public int getPackageNo() {
        return packageNo;
    }

    public void setPackageNo(int packageNo) {
        this.packageNo = packageNo;
    }

    public boolean isHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
