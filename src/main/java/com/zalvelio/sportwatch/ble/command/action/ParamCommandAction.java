/*
 * Sends a request made of a text prefix and up to two trailing bytes, and succeeds when a reply
 * begins with the expected text. fillData, parseResult and isValidResult all need the prefix and
 * expected text that create sets. deliverResult always calls onSuccess with the acked flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class ParamCommandAction extends BaseAction<Boolean> {

    private String prefix;
    private String expected;
    private int value = -1;
    private int extra = -1;
    private boolean acked = false;
    private boolean flagged;

    private ParamCommandAction() {
    }

    public static ParamCommandAction create(String prefix, int value, String expected) {
        ParamCommandAction genericFlagCommand = new ParamCommandAction();
        genericFlagCommand.prefix = prefix;
        genericFlagCommand.value = value;
        genericFlagCommand.expected = expected;
        return genericFlagCommand;
    }

    @Override
    public void fillData(byte[] data) {
        for (int i = 0; i < prefix.length(); i++) {
            data[i] = (byte) prefix.charAt(i);
        }
        if (value != -1) {
            // The value byte is written only when value is not -1. With flagged set, 0x10 is added
            // first, so a value of 3 becomes 19 at index prefix.length(). Characters of the prefix
            // are cast to byte, which keeps only their low 8 bits.
            data[prefix.length()] = BleUtils.int2Byte(value + (flagged ? 0x10 : 0));
        }
        if (extra != -1) {
            data[prefix.length() + 1] = BleUtils.int2Byte(extra);
        }
    }

    @Override
    public void parseResult(byte[] data) {
        if (BleUtils.byteArrayToString(data, expected.length()).equals(expected)) {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return BleUtils.byteArrayToString(data, expected.length()).equals(expected);
    }

}
