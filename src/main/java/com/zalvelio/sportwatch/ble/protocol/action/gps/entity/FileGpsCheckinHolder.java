/*
 * Groups one record's figures: calories, duration, pause time and a distance int, plus a position
 * entity, a date-time string and the summary holder of the file it belongs to. display writes all
 * of these to InnerLog on one line, and toString builds a similar line for other uses. The setters
 * only store what they are given.
 */
package com.zalvelio.sportwatch.ble.protocol.action.gps.entity;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.util.InnerLog;

public class FileGpsCheckinHolder {

    /**
     * Reached through getFileGpsSummaryHolder and setFileGpsSummaryHolder despite the field's
     * name.
     */
    private FileGpsSummaryHolder gpsListNameHolder;
    private GpsDataEntity gpsEntity;//坐标
    private int duration;
    private int pauseDuration;//暂停时间
    private float kal;
    private int instance;//距离
    private String dateTime;


    public void display() {
        // Calls gpsEntity.displayStr() and gpsListNameHolder.getFileDate() directly, so both
        // fields must be set before display is called, or it throws a NullPointerException.
        InnerLog.innerInfo(StringLog.newLog("kal :").append(kal).append(",duration :").append(duration)
                .append(",pauseDuration :").append(pauseDuration).append(",instance :").append(instance)
                .append(",dateTime :").append(dateTime).append(",gpsEntity :").append(gpsEntity.displayStr())
                .append(",fileDate :").append(gpsListNameHolder.getFileDate()).toString());
    }

    public float getKal() {
        return kal;
    }

    public void setKal(float kal) {
        this.kal = kal;
    }

    public GpsDataEntity getGpsEntity() {
        return gpsEntity;
    }

    public void setGpsEntity(GpsDataEntity gpsEntity) {
        this.gpsEntity = gpsEntity;
    }

    public int getInstance() {
        return instance;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPauseDuration() {
        return pauseDuration;
    }

    public void setPauseDuration(int pauseDuration) {
        this.pauseDuration = pauseDuration;
    }

    public FileGpsSummaryHolder getFileGpsSummaryHolder() {
        return gpsListNameHolder;
    }

    public void setFileGpsSummaryHolder(FileGpsSummaryHolder gpsListNameHolder) {
        this.gpsListNameHolder = gpsListNameHolder;
    }

    @Override
    public String toString() {
        // Appends gpsListNameHolder and gpsEntity through their own toString, not through
        // displayStr or getFileDate as display does.
        return StringLog.newLog("FileGpsCheckinHolder{" +
                "gpsListNameHolder=").append(gpsListNameHolder).append(", gpsEntity=").append(gpsEntity).append(", duration=").append(duration).append(", pauseDuration=").append(pauseDuration).append(", kal=").append(kal).append(", instance=").append(instance).append(", dateTime='").append(dateTime).append('\'').append('}').toString();
    }
}
