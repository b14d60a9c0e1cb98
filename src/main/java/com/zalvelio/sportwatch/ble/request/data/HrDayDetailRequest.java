/*
 * Requests one page of heart rate detail for a given day as command 9. create stores the day
 * entry, page index and length. The payload embeds the whole HRDayInfo, and the reply is parsed as
 * HRDayDetailPull.
 */
package com.zalvelio.sportwatch.ble.request.data;

import com.zalvelio.protocbuf.entity.HrDay;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 获取心率统计列表详情
 */
public class HrDayDetailRequest extends BaseE2Action {
    private HrDay.HRDayInfo dayInfo;
    private int index;
    /**
     * The default 180 is always replaced, because create sets length.
     */
    private int length = 180;
    private HrDay.HRDayDetailPull result;

    private HrDayDetailRequest() {
    }

    public static HrDayDetailRequest create(HrDay.HRDayInfo dayInfo, int index, int length) {
        HrDayDetailRequest req = new HrDayDetailRequest();
        req.dayInfo = dayInfo;
        req.index = index;
        req.length = length;
        return req;
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        result = HrDay.HRDayDetailPull.parseFrom(value);
    }

    @Override
    public byte[] buildPayload() {
        // Unlike the GPS requests, the whole day message is embedded rather than selected fields.
        // A null dayInfo fails at this point.
        return HrDay.HRDayDetailPush.newBuilder().setIndex(index).setLength(length).setInfo(dayInfo).build()
                .toByteArray();
    }

    @Override
    public int getCmdId() {
        return 9;
    }

    @Override
    protected Object getResult() {
        return result;
    }
}
