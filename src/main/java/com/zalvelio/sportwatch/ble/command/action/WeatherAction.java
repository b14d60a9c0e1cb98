/*
 * Turns a WeatherEntity into one length-prefixed request that ends in a CRC, and treats the text
 * WEATHEROK as the only valid reply and acknowledgement. buildRequestBytes turns each field into a
 * byte block and adds up the block sizes to get the total length. It copies the blocks in order
 * through appendBytes, which moves the shared offset field forward, then appends a CRC over
 * everything before it. When simple is true, the icon blocks and their commas are left out. Any
 * exception during the build is caught, and the method returns null.
 */
package com.zalvelio.sportwatch.ble.command.action;

import android.util.Log;

import app.logging.StringLog;
import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.entity.WeatherEntity;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.util.List;

public class WeatherAction extends BaseAction<Boolean> {

    private String keyword = "WEATHER";

    private WeatherEntity weather;
    private boolean simple = false;

    /**
     * Write position for appendBytes. buildRequestBytes resets it to 0 before copying, so each
     * build starts at the front.
     */
    int offset = 0;

    private boolean acked = false;

    private WeatherAction() {
    }

    public static WeatherAction create(WeatherEntity weather, boolean simple) {
        WeatherAction setWeatherCommand = new WeatherAction();
        setWeatherCommand.weather = weather;
        setWeatherCommand.simple = simple;
        return setWeatherCommand;
    }

    private void appendBytes(byte[] src, byte[] data) {
        // The block must fit between offset and the end of data. Otherwise System.arraycopy throws
        // IndexOutOfBoundsException, which buildRequestBytes catches.
        System.arraycopy(src, 0, data, offset, src.length);
        offset += src.length;
        Log.d("SetWeatherAction", StringLog.newLog("index :").append(offset).append(",src.length :").append(src.length).toString());
    }

    @Override
    public byte[] buildRequestBytes() {

        // The seven characters of keyword fill this 7-byte header exactly.
        byte[] buff = new byte[7];
        for (int i = 0; i < keyword.length(); i++) {
            buff[i] = (byte) keyword.charAt(i);
        }

        byte[] lengthBytes = new byte[2];

        byte[] cityName = null;
        byte[] cityState = null;
        byte[] cityQuality = null;
        byte[] temp = new byte[3];
        byte[] weathState24Hours = null;
        byte[] temp24Hours = new byte[24];
        byte[] weathState5Days = null;
        byte[] dayMax = null;
        byte[] dayMin = null;
        byte[] weathIcon24Hours = new byte[48];
        byte[] weathIco5Days = new byte[10];

        byte[] comma = new byte[1];
        comma[0] = (byte) ',';

        byte[] iconBytes = new byte[2];

        try {

            // Each text field gets a trailing comma and is encoded as UTF-8, so its block size is
            // its encoded byte count plus 1. A null field becomes the text null.
            cityName = (weather.getCityName() + ",").getBytes("UTF-8");
            cityState = (weather.getWeatherState() + ",").getBytes("UTF-8");
            cityQuality = (weather.getAirQuality() + ",").getBytes("UTF-8");

            // Three one-byte temperatures, in this order: daily maximum, daily minimum, current.
            temp[0] = BleUtils.int2Byte(weather.getDayMaxTemp());
            temp[1] = BleUtils.int2Byte(weather.getDayMinTemp());
            temp[2] = BleUtils.int2Byte(weather.getDayTemp());

            StringBuffer stringBuffer = new StringBuffer();
            List<String> weatherStateList = weather.getHoursWeatherState();

            // Exactly 24 entries are read, so a shorter list throws IndexOutOfBoundsException and
            // the build returns null. The text has a comma before each entry and one trailing
            // comma.
            for (int i = 0; i < 24; i++) {
                stringBuffer.append(",").append(weatherStateList.get(i));
            }
            stringBuffer.append(",");

            weathState24Hours = stringBuffer.toString().getBytes("UTF-8");

            List<Integer> tempList = weather.getHoursTemp();
            // Up to 24 hourly temperatures fill temp24Hours. Missing entries stay 0, and a 25th
            // entry throws and ends the build with null.
            for (int i = 0; i < tempList.size(); i++) {
                temp24Hours[i] = BleUtils.int2Byte(tempList.get(i));
            }

            StringBuffer weekWeatherStringBuffer = new StringBuffer();
            List<String> weatherList = weather.getFuture5DayWeatherState();

            for (int i = 0; i < weatherList.size(); i++) {
                weekWeatherStringBuffer.append(",").append(weatherList.get(i));
            }

            weekWeatherStringBuffer.append(",");

            weathState5Days = weekWeatherStringBuffer.toString().getBytes("UTF-8");

            List<Integer> weekMaxStringList = weather.getFuture5DayMaxTemp();
            // The five-day maximum and minimum blocks are fixed at 5 bytes each, with the same
            // padding and overflow behaviour as the hourly temperatures.
            dayMax = new byte[5];
            for (int i = 0; i < weekMaxStringList.size(); i++) {
                dayMax[i] = BleUtils.int2Byte(weekMaxStringList.get(i));
            }

            List<Integer> weekMinStringList = weather.getFuture5DayMinTemp();
            dayMin = new byte[5];
            for (int i = 0; i < weekMinStringList.size(); i++) {
                dayMin[i] = BleUtils.int2Byte(weekMinStringList.get(i));
            }


            // Icons are written as shorts of two bytes each: up to 24 hourly icons in the 48-byte
            // block and up to 5 daily icons in the 10-byte block.
            if (!simple) {
                short currentIcon = (short) weather.getIcon();
                ByteUtil.putShort(iconBytes, currentIcon, 0);

                List<Integer> hours24Icons = weather.getHoursIcon();
                for (int i = 0; i < hours24Icons.size(); i++) {
                    ByteUtil.putShort(weathIcon24Hours, hours24Icons.get(i).shortValue(), i * 2);
                }

                List<Integer> day5Icons = weather.getFuture5DayWeatherStateIcon();
                for (int i = 0; i < day5Icons.size(); i++) {
                    ByteUtil.putShort(weathIco5Days, day5Icons.get(i).shortValue(), i * 2);
                }

            }

            byte[] crc = new byte[2];

            // Worked example in simple mode, with every text field one ASCII character and five
            // daily states. The sum is 7 + 2 + 2 + 2 + 2 + 3 + 49 + 24 + 11 + 5 + 1 + 5 + 1 = 114,
            // where 49 = 24 * 2 + 1 and 11 = 5 * 2 + 1.
            int totalLength =
                    buff.length +
                            lengthBytes.length +
                            cityName.length +
                            cityState.length +
                            cityQuality.length +
                            temp.length +
                            weathState24Hours.length +
                            temp24Hours.length +
                            weathState5Days.length +
                            dayMax.length
                            + comma.length +
                            dayMin.length +
                            comma.length;

            // Full mode adds 2 + 1 + 48 + 1 + 10 + 1 = 63 bytes to the sum.
            if (!simple) {
                totalLength = totalLength +
                        iconBytes.length +
                        comma.length +
                        weathIcon24Hours.length +
                        comma.length
                        + weathIco5Days.length
                        + comma.length;
            }

            // With the CRC, the example above comes to 116 bytes, or 179 in full mode. The value
            // is cast to short, so a total above 32767 wraps to a negative number.
            totalLength = totalLength + crc.length;

            // total packet length, including the trailing CRC
            ByteUtil.putShort(lengthBytes, (short) totalLength, 0);

            InnerLog.i("SetWeatherAction allLong :" + totalLength);

            offset = 0;

            // allData holds everything except the 2-byte CRC, which is computed over these bytes,
            // including the header and the length field.
            byte[] allData = new byte[totalLength - 2];

            // The copy order must match the order of the sum above, or allData would not be filled
            // exactly.
            appendBytes(buff, allData);
            appendBytes(lengthBytes, allData);
            appendBytes(cityName, allData);
            appendBytes(cityState, allData);
            appendBytes(cityQuality, allData);
            appendBytes(temp, allData);
            appendBytes(weathState24Hours, allData);
            appendBytes(temp24Hours, allData);
            appendBytes(weathState5Days, allData);
            appendBytes(dayMax, allData);
            appendBytes(comma, allData);
            appendBytes(dayMin, allData);
            appendBytes(comma, allData);


            if (!simple) {
                appendBytes(iconBytes, allData);
                appendBytes(comma, allData);
                appendBytes(weathIcon24Hours, allData);
                appendBytes(comma, allData);
                appendBytes(weathIco5Days, allData);
                appendBytes(comma, allData);
            }

            // The CRC is written with putShortReverse and becomes the last two bytes of result.
            ByteUtil.putShortReverse(crc, BleUtils.genCrc(allData), 0);

            byte[] result = new byte[totalLength];

            System.arraycopy(allData, 0, result, 0, allData.length);
            System.arraycopy(crc, 0, result, allData.length, crc.length);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void fillData(byte[] data) {

    }

    @Override
    public void parseResult(byte[] data) {
        // Only a reply starting with the 9-byte text WEATHEROK sets acked, and deliverResult
        // always calls onSuccess with the flag.
        if (BleUtils.byteArrayToString(data, 9).equals("WEATHEROK")) {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        onSuccess(acked);
    }

    @Override
    public boolean isValidResult(byte[] data) {
        return BleUtils.byteArrayToString(data, 9).equals("WEATHEROK");
    }


}
