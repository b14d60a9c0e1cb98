/*
 * Sends one chunk of an AGPS file to the watch as a protobuf AGPS request and turns the watch's
 * reply into a pass or fail for the RetryRunner base class. The chunk index and the location info
 * are read from the AgpsSyncer owner at send time. Every other value is fixed when the runner is
 * built. An accepted chunk advances the owner's AGPS progress, and a whole-file check error clears
 * the owner's sendSucceeded flag.
 */
package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.protocbuf.entity.Agps;
import com.zalvelio.sportwatch.ble.AgpsRequests;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.util.IRetryCallback;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.zalvelio.sportwatch.ble.util.RetryRunner;

class AgpsDataPushRunner extends RetryRunner {

    final AgpsSyncer owner;
    /**
     * Holds the constructor's chunkCount, not a byte length; it is sent as the file length and
     * passed to updateAgpsProgress.
     */
    final int fileLength;
    final int agpsTime;
    final byte[] data;
    final int cacheDay;
    final int fullCrc;
    /**
     * Used only in the log line, never sent.
     */
    final int readLength;

    AgpsDataPushRunner(AgpsSyncer syncer, int maxRetry, IRetryCallback callback, boolean continueIfFail, int chunkCount, int timestamp, byte[] chunk, int cacheDay, int fullCrc, int sendLen) {
        super(maxRetry, callback, continueIfFail);
        this.owner = syncer;
        fileLength = chunkCount;
        agpsTime = timestamp;
        data = chunk;
        this.cacheDay = cacheDay;
        this.fullCrc = fullCrc;
        readLength = sendLen;
    }

    @Override
    protected void doInterface() {
        // owner.sendFileIndex is read when this runs, so the owner must set it beforehand.
        AgpsRequests.sendAgpsRequest(owner.sendFileIndex, fileLength, agpsTime, data, cacheDay, fullCrc, owner.locationInfo, Agps.AgpsFileType.File_Type_AGPS, new OnBleRequestCallback() {
            @Override
            public void onCallback(int i, Object obj) {
                Agps.SetAGPSPull result = (Agps.SetAGPSPull) obj;
                StringBuilder stringLog = StringLog.newLog("Syncer syncAGPS pushAGPSData onCallback status ：")
                    .append(i == 0);

                stringLog.append(", sendFileIndex :").append(owner.sendFileIndex)
                    .append(",sendDataIndex :").append(owner.sendDataIndex)
                    .append(",fileLength :").append(fileLength)
                    .append(",agpsTime:").append(agpsTime)
                    .append(",readLen :").append(readLength);

                InnerLog.i(stringLog.toString());

                InnerLog.i("Syncer syncAGPS pushAGPSData onCallback result :" + result);

                if (i == 0) {
                    if (result.getIsSuc()) {
                        owner.updateAgpsProgress(fileLength);
                        publish(true);
                    } else if (result.getErrorTypeValue() == 2) {
                        publish(true);
                    } else {
                        // Only error type 1 clears sendSucceeded and calls retryLoopEnd before
                        // publishing the failure; other error types just publish false.
                        if (result.getErrorTypeValue() == 1) {
                            InnerLog.i("Syncer syncAGPS pushAGPSData 全文件校验错误");
                            owner.sendSucceeded = false;
                            retryLoopEnd();
                        }
                        publish(false);
                    }
                } else {
                    // A nonzero transport status also calls retryLoopEnd before publishing false,
                    // but leaves sendSucceeded untouched.
                    retryLoopEnd();
                    publish(false);
                }
            }
        });
    }
}
