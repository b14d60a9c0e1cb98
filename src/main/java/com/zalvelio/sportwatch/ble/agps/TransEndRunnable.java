/*
 * Sends the transfer-end request, waits in threadWait until TransEndCallback sets failed and calls
 * threadWakeup, then passes the outcome to the caller's callback. When a callback exists, the
 * write timeout is 5 seconds around the request and is set to 3 seconds afterwards.
 */
package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;

public class TransEndRunnable extends BlockingSyncTask {

    private int status = -1;
    private OnBleRequestCallback<Integer> callback;

    public TransEndRunnable(OnBleRequestCallback<Integer> callback) {
        this.callback = callback;
    }

    private void applyOptions(int writeDataTimeOutSec) {
        if (callback != null) {
            BluetoothOptions options = new BluetoothOptions.Builder()
                    .setWriteDataRetry(3)
                    .setWriteDataTimeOut(writeDataTimeOutSec * 1000)
                    .build();
            BLEManager.getInstance().setBluetoothOptions(options);
        }
    }

    @Override
    public void run() {
        applyOptions(5);
        BluetoothLERequest.transEnd(new TransEndCallback(this));
        threadWait();
        // status moves from -1 to 0 only on success. The callback then gets code 0 and value 0, or
        // -1 and -1 on failure.
        if (!failed)
            status = 0;
        applyOptions(3);
        if (callback != null) {
            callback.onCallback(failed ? -1 : 0, failed ? -1 : status);
        }
        // Cleared after use. A second run still sends the request, but it changes no options and
        // reports to no one.
        callback = null;
    }
}
