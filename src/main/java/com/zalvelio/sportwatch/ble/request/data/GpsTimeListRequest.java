/*
 * Requests one page of the device's GPS time entries as command 4. It sends only a page index and
 * length in GPSTimeListPush and keeps the parsed GPSTimeListPull reply as the result.
 */
package com.zalvelio.sportwatch.ble.request.data;

import com.zalvelio.protocbuf.entity.GpsTime;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 获取GPS信息
 */
public class GpsTimeListRequest extends BaseE2Action {
    private int index;
    private int length;
    private GpsTime.GPSTimeListPull result;

    private GpsTimeListRequest() {
    }

    /**
     * index and length are sent exactly as given, with no range check.
     */
    public static GpsTimeListRequest create(int index, int length) {
        GpsTimeListRequest req = new GpsTimeListRequest();
        req.index = index;
        req.length = length;
        return req;
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        // result stays null until a reply parses. A malformed reply throws and leaves it
        // unchanged.
        result = GpsTime.GPSTimeListPull.parseFrom(value);
    }

    @Override
    public byte[] buildPayload() {
        return GpsTime.GPSTimeListPush.newBuilder().setIndex(index).setLength(length).build().toByteArray();
    }

    @Override
    public int getCmdId() {
        return 4;
    }

    @Override
    protected Object getResult() {
        return result;
    }
}
