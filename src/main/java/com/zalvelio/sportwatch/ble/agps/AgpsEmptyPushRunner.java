/*
 * Wraps a single empty AGPS request in a RetryRunner, handing maxRetry, the callback and
 * continueIfFail to the base class, and publishes whether the watch accepted it.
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
 * Sends an AGPS request with an empty payload and zero length for the AGPS time the watch already
 * holds.
 */
class AgpsEmptyPushRunner extends RetryRunner {

    final int agpsTime;

    AgpsEmptyPushRunner(AgpsSyncer syncer, int maxRetry, IRetryCallback callback, boolean continueIfFail, int agpsTime) {
        super(maxRetry, callback, continueIfFail);
        this.agpsTime = agpsTime;
    }

    @Override
    protected void doInterface() {
        byte[] empty = new byte[0];
        // Index, chunk count and CRC are all 0, cacheDay is 7 and no location info is sent.
        AgpsRequests.sendAgpsRequest(0, 0, agpsTime, empty, 7, 0, null, Agps.AgpsFileType.File_Type_AGPS, new OnBleRequestCallback() {
            @Override
            public void onCallback(int i, Object obj) {
                Agps.SetAGPSPull result = (Agps.SetAGPSPull) obj;
                InnerLog.i(StringLog.newLog("Syncer syncAGPS pushAGPSData 发送空包 onCallback status is success ：")
                    .append(i == 0)
                    .append(", result :").append(result)
                    .toString());
                // A pass needs both a zero status and getIsSuc; unlike the chunk runners, error
                // type 2 is not accepted here.
                if (i == 0) {
                    publish(result.getIsSuc());
                } else {
                    publish(false);
                }
            }

        });
    }
}
