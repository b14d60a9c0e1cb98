/*
 * Sends a goal setting made of an enable flag, a short target and an int extra value.
 * isValidResult accepts any reply starting with STARGET, while parseResult sets acked only for
 * STARGETOK. deliverResult always calls onSuccess with that flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

public class TargetAction extends BaseAction<Boolean> {

    private short target;
    private boolean enabled;
    private int extra;
    private boolean acked;

    private TargetAction() {
        acked = false;
    }

    public static TargetAction create(boolean enabled, short target) {
        TargetAction setTargetCommand = new TargetAction();
        setTargetCommand.target = target;
        setTargetCommand.enabled = enabled;
        return setTargetCommand;
    }

    /**
     * Builds on the two-argument create. That overload leaves extra at its default of 0, so
     * fillData then writes 0 from index 11.
     */
    public static TargetAction create(boolean enabled, short target, int distance) {
        TargetAction setIntValuesTargetCommand = create(enabled, target);
        setIntValuesTargetCommand.extra = distance;
        return setIntValuesTargetCommand;
    }

    @Override
    public void fillData(byte[] data) {
        // STARGET plus E or D fills indices 0 to 7, so the short target lands at 8 and 9. The flag
        // is repeated at index 10, and the int starts at 11.
        StringBuffer sb = new StringBuffer("STARGET").append(enabled ? "E" : "D");
        for (int i = 0; i < sb.toString().length(); i++) {
            data[i] = (byte) sb.toString().charAt(i);
        }
        ByteUtil.putShort(data, target, sb.toString().length());
        data[10] = (byte) (enabled ? 'E' : 'D');
        ByteUtil.putInt(data, extra, 11);
    }

    @Override
    public void parseResult(byte[] data) {
        if (BleUtils.byteArrayToString(data, 9).equals("STARGETOK")) {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return BleUtils.byteArrayToString(data, 7).equals("STARGET");
    }

}
