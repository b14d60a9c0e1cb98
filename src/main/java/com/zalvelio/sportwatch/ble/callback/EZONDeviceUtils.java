/*
 * Answers per-device capability questions, each with one overload for a search result and one for
 * a device name. The protocol checks forward to EzonWatchUtils.isNewDeviceProtocol. The other
 * checks look up the device struct and return one of its flags, or false when no struct is found.
 */
package com.zalvelio.sportwatch.ble.callback;

import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;

public class EZONDeviceUtils {

    public static boolean isE2Protocol(BluetoothDeviceSearchResult device) {
        return EzonWatchUtils.isNewDeviceProtocol(device);
    }

    public static boolean isE2Protocol(String deviceName) {
        return EzonWatchUtils.isNewDeviceProtocol(deviceName);
    }

    /**
     * Weather support is read from the struct's pending flag; getDeviceStruct is called twice,
     * once for the null test and once for the value.
     */
    public static boolean supportWeather(BluetoothDeviceSearchResult device) {
        if (EzonWatchUtils.getDeviceStruct(device) != null) {
            return EzonWatchUtils.getDeviceStruct(device).pending;
        }
        return false;
    }

    public static boolean supportWeather(String deviceName) {
        if (EzonWatchUtils.getDeviceStruct(deviceName) != null) {
            return EzonWatchUtils.getDeviceStruct(deviceName).pending;
        }
        return false;
    }

    /**
     * OTA support maps to the struct's selected flag.
     */
    public static boolean supportOTA(BluetoothDeviceSearchResult device) {
        if (EzonWatchUtils.getDeviceStruct(device) != null) {
            return EzonWatchUtils.getDeviceStruct(device).selected;
        }
        return false;
    }

    public static boolean supportOTA(String deviceName) {
        if (EzonWatchUtils.getDeviceStruct(deviceName) != null) {
            return EzonWatchUtils.getDeviceStruct(deviceName).selected;
        }
        return false;
    }

    /**
     * Heart-rate support maps to the struct's enabled flag.
     */
    public static boolean supportHeartRate(BluetoothDeviceSearchResult device) {
        if (EzonWatchUtils.getDeviceStruct(device) != null) {
            return EzonWatchUtils.getDeviceStruct(device).enabled;
        }
        return false;
    }

    public static boolean supportHeartRate(String deviceName) {
        if (EzonWatchUtils.getDeviceStruct(deviceName) != null) {
            return EzonWatchUtils.getDeviceStruct(deviceName).enabled;
        }
        return false;
    }
}
