/*
 * Sends an enable flag plus an hour and minute parsed from a colon-separated string. Only a reply
 * starting with STIMEOK counts as valid and acknowledged, and deliverResult always calls onSuccess
 * with that flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class SetTimeOfDayAction extends BaseAction<Boolean> {

    private String time;
    private boolean enabled;
    private boolean acked;

    private SetTimeOfDayAction() {
        acked = false;
    }

    public static SetTimeOfDayAction create(boolean enabled, String time) {
        SetTimeOfDayAction setTimeOfDayCommand = new SetTimeOfDayAction();
        setTimeOfDayCommand.time = time;
        setTimeOfDayCommand.enabled = enabled;
        return setTimeOfDayCommand;
    }

    @Override
    public void fillData(byte[] data) {
        String prefix = "STIME";
        for (int i = 0; i < 5; i++) {
            data[i] = (byte) prefix.charAt(i);
        }
        data[5] = (byte) (enabled ? 'E' : 'D');
        // time must have the form hour:minute, e.g. "07:30" puts 7 at index 6 and 30 at index 7. A
        // string without a colon throws ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        data[6] = BleUtils.int2Byte(Integer.parseInt(time.split(":")[0]));
        data[7] = BleUtils.int2Byte(Integer.parseInt(time.split(":")[1]));
    }

    @Override
    public void parseResult(byte[] data) {
        if (BleUtils.byteArrayToString(data, 7).equals("STIMEOK")) {
            acked = true;
        }
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return BleUtils.byteArrayToString(data, 7).equals("STIMEOK");
    }


    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }
}
