package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

class WakeupCallback implements OnBleRequestCallback {
    final AgpsDataWriteRunnable tmpSyncer;

    WakeupCallback(AgpsDataWriteRunnable tmpSyncer) {
        this.tmpSyncer = tmpSyncer;
    }

    @Override
    public void onCallback(int code, Object o) {
        Boolean result = (Boolean) o;
        // failed is set before the wakeup so the released thread already sees the outcome.
        tmpSyncer.failed = code != 0;
        tmpSyncer.threadWakeup();
    }
}
