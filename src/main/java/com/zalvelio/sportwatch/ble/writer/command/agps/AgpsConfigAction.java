/*
 * Sends an AGPS request marked with the short 3 that carries type, offset, value and timeout, and
 * reports true once a reply has 3 at byte 4 and bytes 79 and 75 at bytes 6 and 7. Otherwise it
 * reports failure through onFail.
 */
package com.zalvelio.sportwatch.ble.writer.command.agps;

import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.command.BaseAction;

public class AgpsConfigAction extends BaseAction<Boolean> {
    private String header = "AGPS";
    private int value = 0;
    private int type = 0;
    private int offset = 0;
    private int timeout = 0;
    private boolean ok = false;

    private AgpsConfigAction() {
    }

    public static AgpsConfigAction create(int value, int type, int offset, int timeout) {
        AgpsConfigAction action = new AgpsConfigAction();
        action.value = value;
        action.type = type;
        action.offset = offset;
        action.timeout = timeout;
        return action;
    }

    @Override
    public boolean isValidResult(byte[] bt) {
        // Accepts a reply when BleUtils turns its first four bytes into the header text.
        return BleUtils.byteArrayToString(bt, 4).equals(header);
    }

    @Override
    public void fillData(byte[] data) {
        for (int i = 0; i < header.length(); i++) {
            data[i] = (byte) header.charAt(i);
        }
        // Layout: header at 0-3, short 3 at 4-5, type at 6, offset int at 7-10, value int at
        // 11-14, timeout short at 15-16, so the buffer must hold 17 bytes.
        ByteUtil.putShort(data, (short) 3, 4);
        data[6] = BleUtils.int2Byte(type);
        ByteUtil.putInt(data, offset, 7);
        ByteUtil.putInt(data, value, 11);
        ByteUtil.putShort(data, (short) timeout, 15);
    }

    @Override
    public void parseResult(byte[] bt) {
        // ok never resets, so a single matching packet among several is enough.
        if (bt[4] == 3) {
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
