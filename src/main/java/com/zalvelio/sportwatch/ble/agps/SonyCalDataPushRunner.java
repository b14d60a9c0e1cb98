/*
 * Sends one chunk of the calibration file as a calendar-type protobuf request and maps the watch's
 * reply to a pass or fail for the RetryRunner base. The chunk index comes from the AgpsSyncer
 * owner when the request is sent, while the rest is fixed at construction. A whole-file check
 * error clears the owner's sendSucceeded flag.
 */
package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.protocbuf.entity.Agps;
import com.zalvelio.sportwatch.ble.AgpsRequests;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.util.IRetryCallback;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.zalvelio.sportwatch.ble.util.RetryRunner;

/**
 * Calendar-file counterpart of AgpsDataPushRunner. It sends no location info and reports progress
 * through updateCalProgress.
 */
class SonyCalDataPushRunner extends RetryRunner {

    final AgpsSyncer owner;
    /**
     * Holds chunkCount; it is sent as the file length and passed to updateCalProgress.
     */
    final int fileLength;
    final int agpsCalTime;
    final byte[] data;
    final int cacheDay;
    final int fullCrc;
    /**
     * Used only in the log line.
     */
    final int readLength;

    SonyCalDataPushRunner(AgpsSyncer syncer, int maxRetry, IRetryCallback callback, boolean continueIfFail, int chunkCount, int timestamp, byte[] chunk, int cacheDay, int fullCrc, int sendLen) {
        super(maxRetry, callback, continueIfFail);
        this.owner = syncer;
        fileLength = chunkCount;
        agpsCalTime = timestamp;
        data = chunk;
        this.cacheDay = cacheDay;
        this.fullCrc = fullCrc;
        readLength = sendLen;
    }

    @Override
    protected void doInterface() {
        // owner.sendFileIndex is read at send time, so it must be set before this runs.
        AgpsRequests.sendAgpsRequest(owner.sendFileIndex, fileLength, agpsCalTime, data,
            cacheDay, fullCrc, null, Agps.AgpsFileType.File_Type_Calender, new OnBleRequestCallback() {
                @Override
                public void onCallback(int i, Object obj) {
                    Agps.SetAGPSPull result = (Agps.SetAGPSPull) obj;
                    StringBuilder stringLog = StringLog.newLog("Syncer syncSonyAgpsCal pushAGPSData onCallback status ：")
                        .append(i == 0);

                    stringLog.append(", sendFileIndex :").append(owner.sendFileIndex)
                        .append(",sendDataIndex :").append(owner.sendDataIndex)
                        .append(",fileLength :").append(fileLength)
                        .append(",agpsTime:").append(agpsCalTime)
                        .append(",readLen :").append(readLength);

                    InnerLog.i(stringLog.toString());

                    InnerLog.i("Syncer syncSonyAgpsCal pushAGPSData onCallback result :" + result);

                    if (i == 0) {
                        if (result.getIsSuc()) {
                            owner.updateCalProgress(fileLength);
                            publish(true);
                        } else if (result.getErrorTypeValue() == 2) {
                            publish(true);
                        } else {
                            // Only error type 1 clears sendSucceeded and calls retryLoopEnd; other
                            // error types just publish false.
                            if (result.getErrorTypeValue() == 1) {
                                InnerLog.i("Syncer syncSonyAgpsCal pushAGPSData 全文件校验错误");
                                owner.sendSucceeded = false;
                                retryLoopEnd();
                            }
                            publish(false);
                        }
                    } else {
                        // A nonzero status calls retryLoopEnd and publishes false without touching
                        // sendSucceeded.
                        retryLoopEnd();
                        publish(false);
                    }
                }
            });
    }


}
