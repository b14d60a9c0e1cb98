/*
 * Requests one page of step detail for a given day as command 3. create stores the day entry, page
 * index and length. buildPayload embeds the whole StepDayInfo in StepDayDetailPush, and the reply
 * is parsed as StepDayDetailPull.
 */
package com.zalvelio.sportwatch.ble.request.data;

import com.zalvelio.protocbuf.entity.StepDay;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 获取步数统计列表-详情
 */
public class StepDayDetailRequest extends BaseE2Action {
    private StepDay.StepDayInfo dayInfo;
    private int index;
    /**
     * The default 180 is always replaced, because create, the only factory, sets length.
     */
    private int length = 180;
    private StepDay.StepDayDetailPull result;

    private StepDayDetailRequest() {
    }

    public static StepDayDetailRequest create(StepDay.StepDayInfo dayInfo, int index, int length) {
        StepDayDetailRequest req = new StepDayDetailRequest();
        req.dayInfo = dayInfo;
        req.index = index;
        req.length = length;
        return req;
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        result = StepDay.StepDayDetailPull.parseFrom(value);
    }

    @Override
    public byte[] buildPayload() {
        // The whole day message is embedded, so dayInfo must be non-null when the payload is
        // built.
        return StepDay.StepDayDetailPush.newBuilder().setIndex(index).setLength(length).setInfo(dayInfo).build()
                .toByteArray();
    }

    @Override
    public int getCmdId() {
        return 3;
    }

    @Override
    protected Object getResult() {
        return result;
    }
}
