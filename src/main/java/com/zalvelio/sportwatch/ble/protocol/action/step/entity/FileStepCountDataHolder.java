/*
 * Mutable result holder. distance and kcal are stored as given ints, success stays false until
 * set, and the summary holder links the numbers to their file.
 */
package com.zalvelio.sportwatch.ble.protocol.action.step.entity;

/**
 * Totals of one step file: distance and calories, whether they were read, and the file they
 * belong to.
 */
public class FileStepCountDataHolder {

    /**
     * Null until set; the numbers alone don't tell which file they came from.
     */
    private FileStepSummaryHolder fileStepSummaryHolder;

    private int distance;//距离
    private int kcal;//热量
    /**
     * false by default, so a holder that was never filled reads as a failed read.
     */
    private boolean success;

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getKcal() {
        return kcal;
    }

    public void setKcal(int kcal) {
        this.kcal = kcal;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public FileStepSummaryHolder getFileStepSummaryHolder() {
        return fileStepSummaryHolder;
    }

    public void setFileStepSummaryHolder(FileStepSummaryHolder fileStepSummaryHolder) {
        this.fileStepSummaryHolder = fileStepSummaryHolder;
    }
}
