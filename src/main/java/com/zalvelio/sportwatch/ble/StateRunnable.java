package com.zalvelio.sportwatch.ble;

import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;

class StateRunnable implements Runnable {
    final CallbackBinder binder;
    final boolean bluetoothEnabled;

    StateRunnable(CallbackBinder binder, boolean bluetoothEnabled) {
        this.binder = binder;
        this.bluetoothEnabled = bluetoothEnabled;
    }

    @Override
    public void run() {
        // With Bluetooth on, the scan starts again; otherwise result -2 is reported with no device.
        if (bluetoothEnabled) {
            binder.controller.checkAndStartScan();
        } else {
            binder.controller.callbackSearch(OnBluetoothDeviceSearchListener.SEARCH_ERROR_BLUETOOTH_OPENFAIL, null);
        }
    }
}
