/*
 * Pairs a sport type code with the summary holder of the file it belongs to; the three constants
 * are the codes used for type.
 */
package com.zalvelio.sportwatch.ble.protocol.action.gps.entity;

import app.logging.StringLog;

/**
 * 运动类型
 */
public class GpsTypeInfo {

    public static final int TYPE_INDOOR = 0x00;
    public static final int TYPE_RUN = 0x01;
    public static final int TYPE_RIDE = 0x02;

    private int type;
    private FileGpsSummaryHolder fileNameHolder;

    /**
     * Leaves type at 0, which equals TYPE_INDOOR; by contrast, sportType in FileGpsCountDataHolder
     * starts at TYPE_RUN.
     */
    public GpsTypeInfo() {
    }

    public GpsTypeInfo(int type, FileGpsSummaryHolder fileNameHolder) {
        this.type = type;
        this.fileNameHolder = fileNameHolder;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public FileGpsSummaryHolder getFileNameHolder() {
        return fileNameHolder;
    }

    public void setFileNameHolder(FileGpsSummaryHolder fileNameHolder) {
        this.fileNameHolder = fileNameHolder;
    }

    @Override
    public String toString() {
        return StringLog.newLog("GpsTypeInfo{" +
                "type=").append(type).append(", fileNameHolder=").append(fileNameHolder).append('}').toString();
    }
}
