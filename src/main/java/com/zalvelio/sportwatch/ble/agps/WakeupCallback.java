/*
 * Relays a BLE request result to a waiting TransDataRunnable: a nonzero code marks it failed, then
 * the runnable is woken.
 */
package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

class WakeupCallback implements OnBleRequestCallback {
    final TransDataRunnable parent;

    WakeupCallback(TransDataRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onCallback(int code, Object o) {
        parent.failed = code != 0;
        parent.threadWakeup();
    }
}
