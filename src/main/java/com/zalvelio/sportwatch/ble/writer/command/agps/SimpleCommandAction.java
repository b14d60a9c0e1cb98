/*
 * Builds a frame made of 80, a type byte, the payload and a two-byte CRC of the payload, and
 * reports true once a reply starting with 80 has bytes 79 and 75 at 2 and 3.
 */
package com.zalvelio.sportwatch.ble.writer.command.agps;

import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.command.BaseAction;

public class SimpleCommandAction extends BaseAction<Boolean> {
    private int type = 0;
    private boolean ok = false;
    private byte[] payload;

    private SimpleCommandAction() {

    }

    public static SimpleCommandAction create(int type, byte[] data) {
        SimpleCommandAction action = new SimpleCommandAction();
        action.type = type;
        // Stores the caller's array itself, so later changes to it reach the frame; it must not be
        // null.
        action.payload = data;
        return action;
    }

    @Override
    public boolean isValidResult(byte[] bt) {
        return bt[0] == 80;
    }

    @Override
    public byte[] buildRequestBytes() {
        // Four bytes plus the payload: a 3-byte payload gives a 7-byte frame, with the CRC at 5-6.
        byte[] data = new byte[4 + payload.length];
        data[0] = 80;
        data[1] = BleUtils.int2Byte(type);
        System.arraycopy(payload, 0, data, 2, payload.length);
        // The CRC covers only the payload, not the 80 or the type byte.
        ByteUtil.putShortReverse(data, BleUtils.genCrc(payload), 2 + payload.length);
        return data;
    }

    @Override
    public void fillData(byte[] bt) {
    }

    @Override
    public void parseResult(byte[] bt) {
        // Byte 1 of the reply is not checked.
        if (bt[0] == 80) {
            if (bt[2] == 79) {
                if (bt[3] == 75) {
                    ok = true;
                }
            }
        }
    }

    @Override
    protected void deliverResult() {
        if (ok) {
            onSuccess(true);
        } else {
            onFail();
        }
    }
}
