/*
 * Sends the phone's current date and time, its 24-hour setting and its time-zone value to the
 * watch in one buffer. fillData moves through the buffer with the writeIndex field and resets it
 * to 4 after the header on every call, so repeated calls write the same positions. isValidResult
 * always returns true and parseResult sets acked for any data. deliverResult therefore reports
 * true whenever parseResult has run.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Layout: "TIME" 0-3, year 4-5, month to second 6-10, 24-hour flag 11, time-zone short 12-13, 'E' 14,
 * hour/min/sec 15-17, then 'C' or 'E' at 18. The buffer needs at least 19 bytes.
 */
public class SyncTimeAction extends BaseAction<Boolean> {

    private boolean acked = false;
    private int writeIndex = 0;
    private boolean is24Hour = false;
    private boolean japanModel = false;

    private SyncTimeAction() {
    }

    public static SyncTimeAction create(boolean is24Hour, boolean japanModel) {
        SyncTimeAction syncTimeCommand = new SyncTimeAction();
        syncTimeCommand.is24Hour = is24Hour;
        syncTimeCommand.japanModel = japanModel;
        return syncTimeCommand;
    }

    @Override
    public void fillData(byte[] data) {
        String prefix = "TIME";
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) prefix.charAt(i);
        }

        writeIndex = 4;

        // The pattern yields 14 digits: the year comes from the first four, and the rest is read
        // as two-digit pairs below.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String date = formatter.format(new Date());

        InnerLog.innerInfo("date :" + date);
        // The year is written with putShortReverse, while the time-zone value further down uses
        // putShort, so the two shorts go through different helpers.
        ByteUtil.putShortReverse(data, Short.parseShort(date.substring(0, 4)), writeIndex);
        writeIndex = writeIndex + 2;

        // month, day, hour, minute and second, one byte each
        for (int i = 4; i < date.length(); i = i + 2) {
            // i takes the values 4, 6, 8, 10 and 12, so these five bytes land at indices 6 to 10
            // and writeIndex ends at 11, where the 24-hour flag goes.
            data[writeIndex] = BleUtils.int2Byte(Integer.parseInt(date.substring(i, i + 2)));
            writeIndex++;
        }

        data[writeIndex] = BleUtils.int2Byte(is24Hour ? 1 : 0);
        writeIndex++;

        short timeZoneOffset = (short) BleUtils.getTimeZoneInt();

        ByteUtil.putShort(data, timeZoneOffset, writeIndex);

        writeIndex += 2;

        data[writeIndex] = (byte) 'E';
        writeIndex++;

        // The trailing hour, minute and second come from a separate Calendar, not from the
        // formatted string used above.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);


        data[writeIndex] = BleUtils.int2Byte(hour);
        writeIndex++;

        data[writeIndex] = BleUtils.int2Byte(min);
        writeIndex++;

        data[writeIndex] = BleUtils.int2Byte(second);
        writeIndex++;

        if (japanModel) {
            data[writeIndex] = (byte) 'C';
        } else {
            data[writeIndex] = (byte) 'E';
        }
    }

    @Override
    public void parseResult(byte[] data) {
        acked = true;
    }

    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return true;
    }


}
