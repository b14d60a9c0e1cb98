package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

class AgpsDataWriteCallback implements OnBleRequestCallback {

    final int chunkIndex;
    final int totalChunks;

    AgpsDataWriteCallback(AgpsSyncRunnable parent, int chunkIndex, int totalChunks) {
        this.parent = parent;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
    }

    final AgpsSyncRunnable parent;

    @Override
    public void onCallback(int code, Object obj) {
        Boolean aBoolean = (Boolean) obj;
        StringBuilder builder = StringLog.newLog("AgpsSyncRunnable Syncer writeAGPSData result ：");
        StringLog.appendBoolean(builder, code == 0);
        parent.failed = code != 0;
        // Progress stays within 3 to 89. Chunk 5 of 10 gives 3 + 50 = 53. A totalChunks of 0
        // throws on the division.
        parent.reportProgress(3 + Math.min(chunkIndex * 100 / totalChunks, 86));
        parent.threadWakeup();
    }
}
