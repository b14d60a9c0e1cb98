package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.util.InnerLog;

class AgpsLocationWriteCallback implements OnBleRequestCallback {

    AgpsLocationWriteCallback(AgpsSyncRunnable parent) {
        this.parent = parent;
    }

    final AgpsSyncRunnable parent;

    @Override
    public void onCallback(int code, Object obj) {
        Boolean aBoolean = (Boolean) obj;
        InnerLog.i(StringLog.newLog("AgpsSyncRunnable Syncer writeAGPSLocation status ：")
                .append(code == 0)
                .append(", aBoolean :")
                .append(aBoolean)
                .toString());
        // Only the code decides failure; the boolean is just logged. A failed time query before
        // this step stays failed. It is set before the wakeup so the waiting task reads it.
        parent.failed = parent.failed || code != 0;
        parent.threadWakeup();
    }
}
