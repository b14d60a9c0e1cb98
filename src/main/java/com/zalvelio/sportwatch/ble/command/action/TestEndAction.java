/*
 * Sends the fixed 6-byte request TESTSE and waits for the same text followed by OK.
 * buildRequestBytes builds the bytes itself, so fillData writes nothing. isValidResult checks only
 * that the first byte is 'T', parseResult checks all eight bytes, and deliverResult calls onFail
 * unless that full match was seen.
 */
package com.zalvelio.sportwatch.ble.command.action;

import android.os.Build;
import android.util.Log;

import app.logging.StringLog;
import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

import java.util.Arrays;
import java.util.Base64;

public class TestEndAction extends BaseAction<Boolean> {
    private boolean acked = false;

    private TestEndAction() {
    }

    public static TestEndAction create() {
        return new TestEndAction();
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
        data[5] = (byte) 'E';
        // java.util.Base64 exists only from API level 26, which is Android O, so the logging is
        // guarded. The encode-then-decode round trip gives back the same six bytes that are
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            byte[] bytes = Base64.getDecoder().decode(Base64.getEncoder().encodeToString(data));
            Log.e("TAG_TEST", StringLog.newLog("onBodyData_TEST: ").append(Arrays.toString(bytes)).toString());
            Log.e("TAG_TEST", "onBodyData_TEST: " + ByteUtil.getChar(data, 0));
        }
        return data;
    }

    @Override
    public void fillData(byte[] data) {
    }

    @Override
    public void parseResult(byte[] data) {
        // The && chain stops at the first mismatch. Indices 6 and 7 are read only after the first
        // six bytes match, and at that point the reply must be at least 8 bytes long.
        if (data[0] == 'T' &&
                data[1] == 'E' &&
                data[2] == 'S' &&
                data[3] == 'T' &&
                data[4] == 'S' &&
                data[5] == 'E' &&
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
