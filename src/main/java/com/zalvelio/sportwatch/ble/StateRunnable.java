package com.zalvelio.sportwatch.ble;

class StateRunnable implements Runnable {
    final CallbackBinder binder;
    final boolean reconnect;

    StateRunnable(CallbackBinder binder, boolean reconnect) {
        this.binder = binder;
        this.reconnect = reconnect;
    }

    @Override
    public void run() {
        // Reconnecting restarts the scan; otherwise result -2 is reported with no device.
        if (reconnect) {
            binder.controller.checkAndStartScan();
        } else {
            binder.controller.callbackSearch(-2, null);
        }
    }
}
