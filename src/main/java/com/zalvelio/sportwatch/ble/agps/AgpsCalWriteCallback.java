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
        Boolean boolObj;
        boolObj = (Boolean) obj;
        StringLog.appendBoolean(StringLog.newLog("AgpsSyncRunnable Syncer writeAGPSCalData result \uff1a"), i == 0);
        // "false | x" is just x, so this overwrites failed with this write's status. A successful
        // calibration write clears any earlier failure before waking the sync thread.
        owner.failed = false | (!(i == 0));
        owner.threadWakeup();
    }
}
