/*
 * Wakes the parent sync task whenever a request answers. It ignores the code and payload, so the
 * parent's failure flag is left as it was.
 */
package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

class SyncWakeCallback implements OnBleRequestCallback {

    SyncWakeCallback(AgpsSyncRunnable parent) {
        this.parent = parent;
    }

    final AgpsSyncRunnable parent;

    @Override
    public void onCallback(int code, Object obj) {
        parent.threadWakeup();
    }
}
