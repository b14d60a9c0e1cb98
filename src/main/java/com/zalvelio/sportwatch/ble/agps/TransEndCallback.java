/*
 * Reports the transfer-end answer to its runnable. Any nonzero code marks it failed, then the
 * runnable waiting in threadWait is woken.
 */
package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

class TransEndCallback implements OnBleRequestCallback {
    TransEndCallback(TransEndRunnable parent) {
        this.parent = parent;
    }

    final TransEndRunnable parent;

    @Override
    public void onCallback(int code, Object obj) {
        parent.failed = code != 0;
        parent.threadWakeup();
    }
}
