/*
 * Requests one page of daily step entries as command 2. It sends only the page index and length in
 * StepDayListPush and keeps the parsed StepDayListPull reply as the result.
 */
package com.zalvelio.sportwatch.ble.request.data;

import com.zalvelio.protocbuf.entity.StepDay;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.google.protobuf.InvalidProtocolBufferException;

public class StepDayListRequest extends BaseE2Action {
    private int index;
    private int length;
    private StepDay.StepDayListPull result;

    private StepDayListRequest() {
    }

    /**
     * No range checks; index and length pass through unchanged.
     */
    public static StepDayListRequest create(int index, int length) {
        StepDayListRequest req = new StepDayListRequest();
        req.index = index;
        req.length = length;
        return req;
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        // result stays null until a reply parses. A malformed reply throws before the assignment.
        result = StepDay.StepDayListPull.parseFrom(value);
    }

    @Override
    public byte[] buildPayload() {
        return StepDay.StepDayListPush.newBuilder().setIndex(index).setLength(length).build().toByteArray();
    }

    @Override
    public int getCmdId() {
        return 2;
    }

    @Override
    protected Object getResult() {
        return result;
    }
}
