/*
 * Holds the summary totals of one recorded activity, tied to the file summary it describes. These
 * are calories, distance, data length, total seconds, heart rate figures, step counts at start and
 * end, sport type and average pace. copy makes an independent duplicate and copies the nested
 * summary through that summary's own copy method, so changes to the copy's summary do not reach
 * the original. toString lists every field for logging.
 */
package com.zalvelio.sportwatch.ble.protocol.action.gps.entity;

import app.logging.StringLog;

public class FileGpsCountDataHolder {

    /**
     * May stay null; copy checks for this before duplicating it.
     */
    private FileGpsSummaryHolder fileNameHolder;

    private int kcal;//热量
    private int distance;//距离
    private int dataLen;//数据长度
    private boolean isNewWatch;//是否新手表
    private int totalSec;//总时间
    private int maxBpm;//最大心率
    private int avgBpm;//平均心率
    private int firstSteps;//开始时步数
    private int lastNotSportSteps;//结束时步数
    /**
     * Starts at GpsTypeInfo.TYPE_RUN, so an unset record counts as a run.
     * avgPace starts at 0.
     */
    private int sportType = GpsTypeInfo.TYPE_RUN;//运动类型
    private int avgPace = 0;//平均配速

    public int getSportType() {
        return sportType;
    }

    public void setSportType(int sportType) {
        this.sportType = sportType;
    }

    public int getAvgPace() {
        return avgPace;
    }

    public void setAvgPace(int avgPace) {
        this.avgPace = avgPace;
    }

    public int getMaxBpm() {
        return maxBpm;
    }

    public void setMaxBpm(int maxBpm) {
        this.maxBpm = maxBpm;
    }

    public int getAvgBpm() {
        return avgBpm;
    }

    public void setAvgBpm(int avgBpm) {
        this.avgBpm = avgBpm;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public FileGpsSummaryHolder getFileNameHolder() {
        return fileNameHolder;
    }

    public void setFileNameHolder(FileGpsSummaryHolder fileNameHolder) {
        this.fileNameHolder = fileNameHolder;
    }

    public int getKcal() {
        return kcal;
    }

    public void setKcal(int kcal) {
        this.kcal = kcal;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public boolean isNewWatch() {
        return isNewWatch;
    }

    public void setNewWatch(boolean newWatch) {
        isNewWatch = newWatch;
    }

    public int getTotalSec() {
        return totalSec;
    }

    public void setTotalSec(int totalSec) {
        this.totalSec = totalSec;
    }

    public int getFirstSteps() {
        return firstSteps;
    }

    public void setFirstSteps(int firstSteps) {
        this.firstSteps = firstSteps;
    }

    public int getLastNotSportSteps() {
        return lastNotSportSteps;
    }

    public void setLastNotSportSteps(int lastNotSportSteps) {
        this.lastNotSportSteps = lastNotSportSteps;
    }

    /**
     * Copies every primitive field by value. Only the nested summary needs its own copy, which
     * FileGpsSummaryHolder.copy makes with a new byte array and a new Date.
     */
    public FileGpsCountDataHolder copy() {
        FileGpsCountDataHolder f = new FileGpsCountDataHolder();
        // A null summary stays null in the copy instead of calling copy on it.
        if (fileNameHolder != null) {
            f.fileNameHolder = fileNameHolder.copy();
        }
        f.kcal = kcal;
        f.distance = distance;
        f.dataLen = dataLen;
        f.isNewWatch = isNewWatch;
        f.totalSec = totalSec;
        f.maxBpm = maxBpm;
        f.avgBpm = avgBpm;
        // Each field is set on its own, so the order of these lines does not matter. A field added
        // to the class must also be added here, or the copy keeps that field's default; sportType,
        // for example, would fall back to TYPE_RUN.
        f.lastNotSportSteps = lastNotSportSteps;
        f.firstSteps = firstSteps;
        f.avgPace = avgPace;
        f.sportType = sportType;
        return f;
    }

    @Override
    public String toString() {
        // Prints fileNameHolder through its own toString, which leaves out the file name bytes.
        return StringLog.newLog("FileGpsCountDataHolder{" +
                "fileNameHolder=").append(fileNameHolder).append(", kcal=").append(kcal).append(", distance=").append(distance).append(", dataLen=").append(dataLen).append(", isNewWatch=").append(isNewWatch).append(", totalSec=").append(totalSec).append(", maxBpm=").append(maxBpm).append(", avgBpm=").append(avgBpm).append(", firstSteps=").append(firstSteps).append(", lastNotSportSteps=").append(lastNotSportSteps).append(", sportType=").append(sportType).append(", avgPace=").append(avgPace).append('}').toString();
    }
}
