/*
 * Sends an AGPS request marked with 2 that carries a position, an interval and an altitude, and
 * reports true once a reply has 2 at byte 4 and bytes 79 and 75 at bytes 6 and 7.
 */
package com.zalvelio.sportwatch.ble.writer.command.agps;

import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.command.BaseAction;

public class AgpsLocationAction extends BaseAction<Boolean> {
    private String header = "AGPS";
    private double latitude;
    private double longitude;
    private int altitude;
    private int interval;
    private boolean ok = false;

    private AgpsLocationAction() {

    }

    public static AgpsLocationAction create(double latitude, double longitude, int altitude, int interval) {
        AgpsLocationAction action = new AgpsLocationAction();
        action.latitude = latitude;
        action.longitude = longitude;
        action.altitude = altitude;
        action.interval = interval;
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
        ByteUtil.putShort(data, (short) 2, 4);

        int latDeg = (int) latitude;
        // Fraction times 60000, truncated toward zero: 31.5 gives 31 and 30000, and -31.5 gives
        // -31 and -30000. The short cast keeps the low 16 bits, so 0.9 gives 54000, written as
        // -11536.
        int latMin = (int) (60000D * (latitude - latDeg));

        int lgDeg = (int) longitude;
        int lgMin = (int) (60000D * (longitude - lgDeg));

        // Longitude comes before latitude: degrees and fraction at 6-9 for longitude, then 10-13
        // for latitude.
        ByteUtil.putShort(data, (short) lgDeg, 6);
        ByteUtil.putShort(data, (short) lgMin, 8);
        ByteUtil.putShort(data, (short) latDeg, 10);
        ByteUtil.putShort(data, (short) latMin, 12);

        // Integer division: 600 gives 10, and anything under 60 gives 0.
        data[14] = BleUtils.int2Byte(interval / 60);
        ByteUtil.putShort(data, (short) altitude, 15);
    }

    @Override
    public void parseResult(byte[] bt) {
        // As in the other AGPS actions, ok stays set once a matching packet is seen.
        if (bt[4] == 2) {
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
