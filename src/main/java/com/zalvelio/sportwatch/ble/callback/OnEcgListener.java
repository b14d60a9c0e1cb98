/*
 * Delivers a batch of ECG sample values together with the device they came from.
 */
package com.zalvelio.sportwatch.ble.callback;

import java.util.List;

public interface OnEcgListener {
    void onCallback(BluetoothDeviceSearchResult result, List<Integer> ecgs);
}
