/*
 * Delivers one heart-rate value together with the device that reported it.
 */
package com.zalvelio.sportwatch.ble.callback;

public interface OnHeartRateListener {

    void onHeartRate(BluetoothDeviceSearchResult result, int heartrate);
}
