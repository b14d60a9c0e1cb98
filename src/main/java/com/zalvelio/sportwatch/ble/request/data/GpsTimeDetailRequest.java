/*
 * Requests one page of GPS detail records for a single GPS time entry, as command 5. create fixes
 * the entry plus a page index and length. buildPayload packs these into GPSTimeDetailPush, and
 * parseResult keeps the GPSTimeDetailPull reply as the result.
 */
package com.zalvelio.sportwatch.ble.request.data;

import com.zalvelio.protocbuf.entity.GpsTime;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 获取GPS详情
 */
public class GpsTimeDetailRequest extends BaseE2Action {
    private GpsTime.GPSTimeInfo timeInfo;
    private int index;
    /**
     * The default 5 is always overwritten, because create is the only way to build an instance.
     */
    private int length = 5;
    private GpsTime.GPSTimeDetailPull result;

    private GpsTimeDetailRequest() {
    }

    public static GpsTimeDetailRequest create(GpsTime.GPSTimeInfo timeInfo, int index, int length) {
        GpsTimeDetailRequest req = new GpsTimeDetailRequest();
        req.timeInfo = timeInfo;
        req.index = index;
        req.length = length;
        return req;
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        result = GpsTime.GPSTimeDetailPull.parseFrom(value);
    }

    @Override
    public byte[] buildPayload() {
        // timeInfo must be non-null here. Only its time and time zone go into the payload.
        return GpsTime.GPSTimeDetailPush.newBuilder().setIndex(index).setLength(length).setTime(timeInfo.getTime())
                .setTimeZone(timeInfo.getTimeZone()).build().toByteArray();
    }

    @Override
    public int getCmdId() {
        return 5;
    }

    @Override
    protected Object getResult() {
        return result;
    }
}
