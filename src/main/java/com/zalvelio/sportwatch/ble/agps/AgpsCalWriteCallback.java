package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

class AgpsCalWriteCallback implements OnBleRequestCallback {
    final AgpsSyncRunnable owner;

    AgpsCalWriteCallback(AgpsSyncRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onCallback(int i, Object obj) {
        StringLog.appendBoolean(StringLog.newLog("AgpsSyncRunnable Syncer writeAGPSCalData result \uff1a"), i == 0);
        // This overwrites failed with this write's status. A successful calibration write clears
        // any earlier failure before waking the sync thread.
        owner.failed = i != 0;
        owner.threadWakeup();
    }
}
