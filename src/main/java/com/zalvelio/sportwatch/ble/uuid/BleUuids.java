/*
 * Holds GATT UUID strings in static tables and provides string-prefix tests on them. Service
 * checks compare only the leading eight hex characters, so they accept full 128-bit strings. The
 * static block fills the known-service list, the supported-prefix list and the name map once, at
 * class load.
 */
package com.zalvelio.sportwatch.ble.uuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BleUuids {

    /**
     * Prefixes accepted by isSupportedService; filled only by the static block.
     */
    private static List<String> supportedPrefixes = new ArrayList<>();
    private static HashMap<String, String> serviceNames = new HashMap<>();

    /**
     * firmwareRevisionUuid, batteryServiceUuid and batteryLevelUuid hold only an eight-character
     * prefix, so an equality test against a full UUID string never matches them.
     */
    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String firmwareRevisionUuid = "00002a26";
    public static String batteryServiceUuid = "0000180f";
    public static String batteryLevelUuid = "00002a19";
    public static String heartRateServiceUuid = "0000180d-0000-1000-8000-00805f9b34fb";

    public static String ffb0ServiceUuid = "0000ffb0-0000-1000-8000-00805f9b34fb";
    public static String ffe7ServiceUuid = "0000ffe7-0000-1000-8000-00805f9b34fb";

    /**
     * Full lower-case UUID strings; a lookup must use the same form to match.
     */
    public static List<String> knownServiceUuids = new ArrayList<>();

    static
    {
        knownServiceUuids.add(heartRateServiceUuid);
        knownServiceUuids.add(ffb0ServiceUuid);
        knownServiceUuids.add(ffe7ServiceUuid);
        knownServiceUuids.add("0000feea-0000-1000-8000-00805f9b34fb");
        knownServiceUuids.add("00003802-0000-1000-8000-00805f9b34fb");
        knownServiceUuids.add("00001812-0000-1000-8000-00805f9b34fb");
        knownServiceUuids.add("0000fee7-0000-1000-8000-00805f9b34fb");

        supportedPrefixes.add("0000ffb0");
        supportedPrefixes.add("0000ffb2");

        serviceNames.put(heartRateServiceUuid, "Heart Rate Service");
        serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

        serviceNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
        serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }

    /**
     * True when the UUID starts with "0000ffb0" or "0000ffb2"; matching is case-sensitive, and a
     * null argument throws NullPointerException.
     */
    public static boolean isSupportedService(String serviceUUID){
        for(String prefix : supportedPrefixes){
            if(serviceUUID.startsWith(prefix)){
                return true;
            }
        }

        return false;
    }

    /**
     * Same case-sensitive eight-character prefix test as the checks below.
     */
    public static boolean isHeartRateService(String serviceUUID) {
        return  serviceUUID.startsWith("0000180d");
    }

    public static boolean isDeviceInfoService(String serviceUUID) {
        return  serviceUUID.startsWith("0000180a");
    }

    public static boolean isFfb4Service(String serviceUUID) {
        return  serviceUUID.startsWith("0000ffb4");
    }

    public static boolean isFfb5Service(String serviceUUID) {
        return  serviceUUID.startsWith("0000ffb5");
    }

    public static boolean isFfb6Service(String serviceUUID) {
        return  serviceUUID.startsWith("0000ffb6");
    }

    public static boolean isFfb9Service(String serviceUUID) {
        return  serviceUUID.startsWith("0000ffb9");
    }

    public static boolean isFfb8Service(String serviceUUID) {
        return  serviceUUID.startsWith("0000ffb8");
    }
}
