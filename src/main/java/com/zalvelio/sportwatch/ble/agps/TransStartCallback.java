/*
 * Reports the transfer-start answer to its runnable. A nonzero code marks it failed, and the
 * runnable blocked in threadWait is then woken.
 */
package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

class TransStartCallback implements OnBleRequestCallback {
    TransStartCallback(TransStartRunnable parent) {
        this.parent = parent;
    }

    final TransStartRunnable parent;

    @Override
    public void onCallback(int code, Object obj) {
        parent.failed = code != 0;
        parent.threadWakeup();
    }
}
