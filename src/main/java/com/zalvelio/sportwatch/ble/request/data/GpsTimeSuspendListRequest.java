/*
 * Requests one page of GPS pause records for a GPS time entry as command 7. The entry's time and
 * time zone, with the page index and length, go into GPSTimeSupendListPush. The reply is parsed as
 * GPSTimeSupendListPull and returned as the result.
 */
package com.zalvelio.sportwatch.ble.request.data;

import com.zalvelio.protocbuf.entity.GpsTime;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 获取GPS暂停列表
 */
public class GpsTimeSuspendListRequest extends BaseE2Action {
    private GpsTime.GPSTimeInfo timeInfo;
    private int index;
    /**
     * The default 180 is always overwritten, because create, the only factory, sets length.
     */
    private int length = 180;
    private GpsTime.GPSTimeSupendListPull result;

    private GpsTimeSuspendListRequest() {
    }

    public static GpsTimeSuspendListRequest create(GpsTime.GPSTimeInfo timeInfo, int index, int length) {
        GpsTimeSuspendListRequest req = new GpsTimeSuspendListRequest();
        req.timeInfo = timeInfo;
        req.index = index;
        req.length = length;
        return req;
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        result = GpsTime.GPSTimeSupendListPull.parseFrom(value);
    }

    @Override
    public byte[] buildPayload() {
        // timeInfo must be non-null. Only its time and time zone are copied into the payload.
        return GpsTime.GPSTimeSupendListPush.newBuilder().setIndex(index).setLength(length).setTime(timeInfo.getTime())
                .setTimeZone(timeInfo.getTimeZone()).build().toByteArray();
    }

    @Override
    public int getCmdId() {
        return 7;
    }

    @Override
    protected Object getResult() {
        return result;
    }
}
