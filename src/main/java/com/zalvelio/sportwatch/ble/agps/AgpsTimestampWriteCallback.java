/*
 * Logs the device's answer to the AGPS timestamp write, records on the parent sync task whether it
 * failed, then wakes the parent waiting for this step.
 */
package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.util.InnerLog;

class AgpsTimestampWriteCallback implements OnBleRequestCallback {

    AgpsTimestampWriteCallback(AgpsSyncRunnable parent) {
        this.parent = parent;
    }

    final AgpsSyncRunnable parent;

    @Override
    public void onCallback(int code, Object obj) {
        Boolean aBoolean = (Boolean) obj;
        InnerLog.i(StringLog.newLog("AgpsSyncRunnable Syncer writeAGPSTimestamp result ：")
                .append(code == 0)
                .append(", result :")
                .append(aBoolean)
                .toString());
        // A nonzero code means failure; the boolean payload is only logged. The flag is set before
        // the wakeup so the waiting task reads it.
        parent.failed = code != 0;
        parent.threadWakeup();
    }
}
