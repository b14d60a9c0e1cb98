/*
 * Wraps one empty calendar-type request in a RetryRunner, handing retry settings to the base
 * class, and publishes whether the watch accepted it.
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
 * Same as AgpsEmptyPushRunner, but for the calendar file type and the calibration time the watch
 * already holds.
 */
class SonyCalEmptyPushRunner extends RetryRunner {

    /**
     * Sent as the request's timestamp.
     */
    final int agpsCalTime;

    SonyCalEmptyPushRunner(AgpsSyncer syncer, int maxRetry, IRetryCallback callback, boolean continueIfFail, int agpsCalTime) {
        super(maxRetry, callback, continueIfFail);
        this.agpsCalTime = agpsCalTime;
    }

    @Override
    protected void doInterface() {
        byte[] empty = new byte[0];
        // Index, chunk count and CRC are 0, cacheDay is 7, and no location info is sent.
        AgpsRequests.sendAgpsRequest(0, 0, agpsCalTime, empty, 7, 0, null,
            Agps.AgpsFileType.File_Type_Calender, new OnBleRequestCallback() {
                @Override
                public void onCallback(int i, Object obj) {
                    Agps.SetAGPSPull result = (Agps.SetAGPSPull) obj;
                    StringBuilder stringLog = StringLog.newLog("Syncer syncSonyAgpsCal pushAGPSData 发送空包 onCallback status ：")
                        .append(i == 0);
                    InnerLog.i(stringLog.toString());
                    InnerLog.i("Syncer syncSonyAgpsCal pushAGPSData 发送空包 onCallback result :" + result);
                    // A pass needs a zero status and getIsSuc; error type 2, which the chunk
                    // runners accept, fails here.
                    if (i == 0) {
                        publish(result.getIsSuc());
                    } else {
                        publish(false);
                    }
                }
            });
    }
}
