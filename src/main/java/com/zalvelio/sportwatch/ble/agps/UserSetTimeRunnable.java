/*
 * Runs the user-set-time request as a RetryRunner attempt. Each answer publishes true only for
 * code 0, and false otherwise. Whether to retry and what to report is left to RetryRunner and the
 * given IRetryCallback.
 */
package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.util.IRetryCallback;
import com.zalvelio.sportwatch.ble.util.RetryRunner;

class UserSetTimeRunnable extends RetryRunner {

    UserSetTimeRunnable(AgpsSyncRunnable parent, IRetryCallback callback) {
        super(2, callback, false);
    }

    @Override
    protected void doInterface() {
        BluetoothLERequest.userSetTime(new OnBleRequestCallback() {
            @Override
            public void onCallback(int code, Object obj) {
                publish(code == 0);
            }
        });
    }
}
