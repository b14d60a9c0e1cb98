/*
 * Sends a mode change as the header bytes SMODE at indices 0 to 4 and the mode byte at index 5, so
 * the buffer needs at least 6 bytes. Any reply starting with the same header is both valid and an
 * acknowledgement, and deliverResult always calls onSuccess with the acked flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class SetModeAction extends BaseAction<Boolean> {
    private int mode;
    private boolean acked;

    private SetModeAction() {
        acked = false;
    }

    public static SetModeAction create(int mode) {
        SetModeAction setModeCommand = new SetModeAction();
        setModeCommand.mode = mode;
        return setModeCommand;
    }

    @Override
    public void fillData(byte[] data) {
        StringBuffer sb = new StringBuffer("SMODE");
        for (int i = 0; i < sb.toString().length(); i++) {
            data[i] = (byte) sb.toString().charAt(i);
        }
        data[sb.toString().length()] = BleUtils.int2Byte(mode);
    }

    @Override
    public void parseResult(byte[] data) {
        if (BleUtils.byteArrayToString(data, 5).equals("SMODE")) {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return BleUtils.byteArrayToString(data, 5).equals("SMODE");
    }


}
