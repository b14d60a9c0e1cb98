/*
 * Sends a speed alarm's enable flag, threshold and duration after a text header. isValidResult
 * accepts any reply that starts with the 6-byte header, but parseResult needs the 8-byte
 * acknowledgement text. A valid reply without it leaves acked false, and deliverResult still calls
 * onSuccess with false.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class SpeedAlarmAction extends BaseAction<Boolean> {

    private boolean enabled;
    private int threshold;
    private int duration;
    private boolean acked;

    private SpeedAlarmAction() {
        acked = false;
    }

    public static SpeedAlarmAction create(boolean enabled, int threshold, int duration) {
        SpeedAlarmAction setSpeedAlarmCommand = new SpeedAlarmAction();
        setSpeedAlarmCommand.enabled = enabled;
        setSpeedAlarmCommand.threshold = threshold;
        setSpeedAlarmCommand.duration = duration;
        return setSpeedAlarmCommand;
    }

    @Override
    public void fillData(byte[] data) {
        // SSPEED plus E or D fills indices 0 to 6. Threshold, duration and a trailing 'S' follow
        // at 7, 8 and 9, so the buffer needs at least 10 bytes.
        StringBuffer sb = new StringBuffer("SSPEED").append(enabled ? "E" : "D");
        for (int i = 0; i < sb.toString().length(); i++) {
            data[i] = (byte) sb.toString().charAt(i);
        }
        data[sb.toString().length()] = BleUtils.int2Byte(threshold);
        data[sb.toString().length() + 1] = BleUtils.int2Byte(duration);
        data[sb.toString().length() + 2] = (byte) 'S';
    }

    @Override
    public void parseResult(byte[] data) {
        if (BleUtils.byteArrayToString(data, 8).equals("SSPEEDOK")) {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return BleUtils.byteArrayToString(data, 6).equals("SSPEED");
    }
}
