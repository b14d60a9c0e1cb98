/*
 * Builds a heart-rate alarm request and reads the watch's answer. create fixes the enable flag,
 * threshold and duration, and fillData writes them after a text header. isValidResult accepts any
 * reply that starts with the 5-byte header, while parseResult sets acked only for the full
 * acknowledgement text. deliverResult always calls onSuccess with that flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class HeartRateAlarmAction extends BaseAction<Boolean> {

    private boolean enabled;
    private int threshold;
    private int duration;
    private boolean acked;

    private HeartRateAlarmAction() {
        acked = false;
    }

    public static HeartRateAlarmAction create(boolean enabled, int threshold, int duration) {
        HeartRateAlarmAction setHeartRateAlarmCommand = new HeartRateAlarmAction();
        setHeartRateAlarmCommand.enabled = enabled;
        setHeartRateAlarmCommand.threshold = threshold;
        setHeartRateAlarmCommand.duration = duration;
        return setHeartRateAlarmCommand;
    }

    @Override
    public void fillData(byte[] data) {
        // The header is six characters, SHRAL plus E or D, at indices 0 to 5. Threshold goes at 6
        // and duration at 7, so the buffer needs at least 8 bytes.
        StringBuffer sb = new StringBuffer("SHRAL").append(enabled ? "E" : "D");
        for (int i = 0; i < sb.toString().length(); i++) {
            data[i] = (byte) sb.toString().charAt(i);
        }
        data[sb.toString().length()] = BleUtils.int2Byte(threshold);
        data[sb.toString().length() + 1] = BleUtils.int2Byte(duration);
    }

    @Override
    public void parseResult(byte[] data) {
        if (BleUtils.byteArrayToString(data, 7).equals("SHRALOK")) {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }


    @Override
    public boolean isValidResult(byte[] data) {
        return BleUtils.byteArrayToString(data, 5).equals("SHRAL");
    }
}
