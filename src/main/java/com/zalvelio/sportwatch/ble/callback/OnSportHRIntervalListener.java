/*
 * Delivers a sport heart-rate interval index and a time value for a device.
 */
package com.zalvelio.sportwatch.ble.callback;

public interface OnSportHRIntervalListener {
    void onSportHrInterval(BluetoothDeviceSearchResult result, int interval, int time);
}
