/*
 * Sends the fixed 6-byte request TESTSS and waits for the same text followed by OK.
 * buildRequestBytes supplies the bytes, so fillData writes nothing. isValidResult checks only that
 * the first byte is 'T', and deliverResult calls onFail unless parseResult saw the full eight-byte
 * match.
 */
package com.zalvelio.sportwatch.ble.command.action;

import android.os.Build;
import android.util.Log;

import app.logging.StringLog;
import com.zalvelio.sportwatch.ble.command.BaseAction;

import java.util.Arrays;
import java.util.Base64;

public class TestSsAction extends BaseAction<Boolean> {
    private boolean acked = false;

    private TestSsAction() {
    }

    public static TestSsAction create() {
        return new TestSsAction();
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return data[0] == 'T';
    }

    @Override
    public byte[] buildRequestBytes() {
        byte[] data = new byte[6];
        data[0] = (byte) 'T';
        data[1] = (byte) 'E';
        data[2] = (byte) 'S';
        data[3] = (byte) 'T';
        data[4] = (byte) 'S';
        data[5] = (byte) 'S';
        // The java.util.Base64 round trip used only for logging needs API level 26, so it is
        // guarded. The returned data is the same either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            byte[] bytes = Base64.getDecoder().decode(Base64.getEncoder().encodeToString(data));
            Log.e("TAG_TEST", StringLog.newLog("onBodyData_TEST: ").append(Arrays.toString(bytes)).toString());
        }
        return data;
    }

    @Override
    public void fillData(byte[] data) {
    }

    @Override
    public void parseResult(byte[] data) {
        // Indices 6 and 7 are read only once the first six bytes match, so such a reply must be at
        // least 8 bytes long.
        if (data[0] == 'T' &&
                data[1] == 'E' &&
                data[2] == 'S' &&
                data[3] == 'T' &&
                data[4] == 'S' &&
                data[5] == 'S' &&
                data[6] == 'O' &&
                data[7] == 'K') {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        if (acked) {
            onSuccess(acked);
        } else {
            onFail();
        }
    }
}
