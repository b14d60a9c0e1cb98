/*
 * Listener that receives a device battery level as an int.
 */
package com.zalvelio.sportwatch.ble.callback;

public interface OnDeviceBatteryListener {
    void onBattery(int level);
}
