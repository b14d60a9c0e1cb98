/*
 * Requests one page of GPS lap records for a GPS time entry. Here the command id varies: create
 * keeps 6, 48 or 65 and falls back to 6 for any other value, and getCmdId returns it. The payload
 * carries the page index, the length, and the entry's time and time zone. The reply is parsed as
 * GPSTimeLapListPull.
 */
package com.zalvelio.sportwatch.ble.request.data;

import com.zalvelio.protocbuf.entity.GpsTime;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 获取GPS分圈列表
 */
public class GpsTimeLapListRequest extends BaseE2Action {

    private int commandType = 6;
    private GpsTime.GPSTimeInfo timeInfo;
    private int index;
    /**
     * The default 180 is always replaced by the length passed to create.
     */
    private int length = 180;
    private GpsTime.GPSTimeLapListPull result;

    private GpsTimeLapListRequest() {
    }

    public static GpsTimeLapListRequest create(GpsTime.GPSTimeInfo timeInfo, int index, int length, int commandType) {
        GpsTimeLapListRequest req = new GpsTimeLapListRequest();
        req.timeInfo = timeInfo;
        req.index = index;
        req.length = length;
        // For example, 48 is kept while 7 becomes 6, so the command sent is always one of the
        // three accepted ids.
        if (commandType == 6
                || commandType == 48
                || commandType == 65) {
            req.commandType = commandType;
        } else {
            req.commandType = 6;
        }
        return req;
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        result = GpsTime.GPSTimeLapListPull.parseFrom(value);
    }

    @Override
    public byte[] buildPayload() {
        // The payload is the same whichever command id was chosen. timeInfo must be non-null.
        return GpsTime.GPSTimeLapListPush.newBuilder().setIndex(index).setLength(length).setTime(timeInfo.getTime())
                .setTimeZone(timeInfo.getTimeZone()).build().toByteArray();
    }

    @Override
    public int getCmdId() {
        return commandType;
    }

    @Override
    protected Object getResult() {
        return result;
    }
}
