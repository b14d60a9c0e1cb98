/*
 * Sends a heart-rate value as the byte 'H' followed by a short at offset 1. Any reply whose first
 * byte is 'H' is both valid and acknowledged, and deliverResult always calls onSuccess with the
 * flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

public class HeartRateSetAction extends BaseAction<Boolean> {

    private boolean acked;
    private short value;

    private HeartRateSetAction() {
        acked = false;
    }

    public static HeartRateSetAction create(int value) {
        HeartRateSetAction setHeartRateCommand = new HeartRateSetAction();
        // Values outside the short range wrap, e.g. 70000 is stored as 70000 - 65536 = 4464.
        setHeartRateCommand.value = (short) value;
        return setHeartRateCommand;
    }

    @Override
    public void fillData(byte[] data) {
        data[0] = (byte) 'H';
        ByteUtil.putShort(data, value, 1);
    }

    @Override
    public void parseResult(byte[] data) {
        if (data[0] == 'H') {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return data[0] == 'H';
    }
}
