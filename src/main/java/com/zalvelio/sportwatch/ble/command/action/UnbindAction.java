/*
 * Sends UN followed by the unit string as single-byte characters, and succeeds when the reply
 * starts with UN and has OK at indices 2 and 3. isValidResult checks only the first two bytes, and
 * deliverResult always calls onSuccess with the acked flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class UnbindAction extends BaseAction<Boolean> {

    private String unit;
    private boolean acked = false;

    private UnbindAction() {
    }

    public static UnbindAction create(String unit) {
        UnbindAction unbindCommand = new UnbindAction();
        unbindCommand.unit = unit;
        return unbindCommand;
    }

    @Override
    public void fillData(byte[] data) {
        // A null unit is concatenated as the text null.
        String commandBuilder = "UN" + unit;
        for (int i = 0; i < commandBuilder.length(); i++) {
            data[i] = (byte) commandBuilder.charAt(i);
        }
    }

    @Override
    public void parseResult(byte[] data) {
        // Bytes 2 and 3 are read directly, so a reply shorter than 4 bytes throws
        // ArrayIndexOutOfBoundsException.
        byte[] okBytes = new byte[2];
        okBytes[0] = data[2];
        okBytes[1] = data[3];
        if (BleUtils.byteArrayToString(data, 2).equals("UN") && BleUtils.byteArrayToString(okBytes, 2).equals("OK")) {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return BleUtils.byteArrayToString(data, 2).equals("UN");
    }

}
