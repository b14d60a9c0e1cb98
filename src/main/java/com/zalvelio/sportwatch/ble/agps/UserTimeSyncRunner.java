/*
 * Wraps the watch's user time-setting request in a RetryRunner, passing retry settings to the base
 * class.
 */
package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.util.IRetryCallback;
import com.zalvelio.sportwatch.ble.util.RetryRunner;

class UserTimeSyncRunner extends RetryRunner {

    UserTimeSyncRunner(AgpsSyncer syncer, int maxRetry, IRetryCallback callback, boolean continueIfFail) {
        super(maxRetry, callback, continueIfFail);
    }

    @Override
    protected void doInterface() {
        BluetoothLERequest.userSetTime(new OnBleRequestCallback() {
            @Override
            public void onCallback(int i, Object obj) {
                // Only the transport status decides the outcome; the reply object is ignored.
                publish(i == 0);
            }
        });
    }
}
