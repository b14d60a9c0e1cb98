/*
 * Sends an AGPS request marked with 1 that carries type, offset and value, plus a timeout when one
 * is given. It reports true once a reply has 1 at byte 4 and bytes 79 and 75 at bytes 6 and 7.
 */
package com.zalvelio.sportwatch.ble.writer.command.agps;

import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.command.BaseAction;

public class AgpsTypeAction extends BaseAction<Boolean> {
    private String header = "AGPS";
    private int value = 0;
    private int type = 0;
    private int offset = 0;
    private int timeout = 0;
    private boolean ok = false;

    private AgpsTypeAction() {
    }

    public static AgpsTypeAction create(int value, int type, int offset, int timeout) {
        AgpsTypeAction action = new AgpsTypeAction();
        action.value = value;
        action.type = type;
        action.offset = offset;
        action.timeout = timeout;
        return action;
    }

    @Override
    public boolean isValidResult(byte[] bt) {
        return BleUtils.byteArrayToString(bt, 4).equals(header);
    }

    @Override
    public void fillData(byte[] data) {
        for (int i = 0; i < header.length(); i++) {
            data[i] = (byte) header.charAt(i);
        }
        ByteUtil.putShort(data, (short) 1, 4);
        data[6] = BleUtils.int2Byte(type);
        // A zero timeout selects the short layout
        if (timeout == 0) {
            // Short layout: offset keeps only 16 bits at 7-8 (70000 becomes 4464), and value fills
            // 9-12.
            ByteUtil.putShort(data, (short) offset, 7);
            ByteUtil.putInt(data, value, 9);
        } else {
            // Long layout matches AgpsConfigAction's offsets, except that the timeout at 15-16 is
            // written by putShortReverse rather than putShort.
            ByteUtil.putInt(data, offset, 7);
            ByteUtil.putInt(data, value, 11);
            ByteUtil.putShortReverse(data, (short) timeout, 15);
        }
    }

    @Override
    public void parseResult(byte[] bt) {
        if (bt[4] == 1) {
            if (bt[6] == 79) {
                if (bt[7] == 75) {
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
