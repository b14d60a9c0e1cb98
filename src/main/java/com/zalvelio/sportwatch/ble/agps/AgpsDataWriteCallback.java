/*
 * Handles the answer to one AGPS data write. It sets the parent's failure flag from the code,
 * reports progress from the bytes already sent, then wakes the parent task waiting for this write.
 */
package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

class AgpsDataWriteCallback implements OnBleRequestCallback {

    /**
     * Byte counts fixed when this write is issued. They feed only the progress figure.
     */
    final int sentLength;
    final int totalLength;

    AgpsDataWriteCallback(AgpsSyncRunnable parent, int sentLength, int totalLength) {
        this.parent = parent;
        this.sentLength = sentLength;
        this.totalLength = totalLength;
    }

    final AgpsSyncRunnable parent;

    @Override
    public void onCallback(int code, Object obj) {
        StringBuilder builder = StringLog.newLog("AgpsSyncRunnable Syncer writeAGPSData result ：");
        StringLog.appendBoolean(builder, code == 0);
        // This replaces any earlier failure value, so a success here clears a flag set by an
        // earlier write.
        parent.failed = code != 0;
        // Progress stays within 3 to 89. 500 of 1000 bytes sent gives 3 + 50 = 53. A totalLength
        // of 0 throws on the division.
        parent.reportProgress(3 + Math.min(sentLength * 100 / totalLength, 86));
        parent.threadWakeup();
    }
}
