package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.AgpsTimestampEntity;
import com.zalvelio.sportwatch.ble.util.InnerLog;

class AgpsTimestampReadCallback implements OnBleRequestCallback {

    AgpsTimestampReadCallback(AgpsSyncRunnable parent) {
        this.parent = parent;
    }

    final AgpsSyncRunnable parent;

    @Override
    public void onCallback(int code, Object obj) {
        AgpsTimestampEntity deviceAgpsTimeEntity = (AgpsTimestampEntity) obj;
        InnerLog.i(StringLog.newLog("AgpsSyncRunnable Syncer getAGPSTimestamp result ：")
                .append(code == 0)
                .append(", deviceAgpsTimeEntity :")
                .append(deviceAgpsTimeEntity)
                .toString());
        // The entity is stored only for code 0 with a non-null object. Otherwise the parent's
        // timestampEntity stays as it was and the sync fails.
        if (code == 0 && deviceAgpsTimeEntity != null) {
            parent.timestampEntity = deviceAgpsTimeEntity;
        } else {
            parent.failed = true;
        }
        // The wakeup comes after the store so the waiting task sees the new entity.
        parent.threadWakeup();
    }
}
