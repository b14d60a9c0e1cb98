/*
 * Requests one page of daily heart rate entries as command 8. It sends only the page index and
 * length, and keeps the parsed HRDayListPull reply as the result.
 */
package com.zalvelio.sportwatch.ble.request.data;

import com.zalvelio.protocbuf.entity.HrDay;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 获取心率统计列表
 */
public class HrDayListRequest extends BaseE2Action {
    private int index;
    private int length;
    private HrDay.HRDayListPull result;

    private HrDayListRequest() {
    }

    /**
     * Values are stored unchecked and sent as given.
     */
    public static HrDayListRequest create(int index, int length) {
        HrDayListRequest req = new HrDayListRequest();
        req.index = index;
        req.length = length;
        return req;
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        // result is null until a reply parses. Malformed bytes throw and leave it as before.
        result = HrDay.HRDayListPull.parseFrom(value);
    }

    @Override
    public byte[] buildPayload() {
        return HrDay.HRDayListPush.newBuilder().setIndex(index).setLength(length).build().toByteArray();
    }

    @Override
    public int getCmdId() {
        return 8;
    }

    @Override
    protected Object getResult() {
        return result;
    }
}
