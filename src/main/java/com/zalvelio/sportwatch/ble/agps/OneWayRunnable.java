/*
 * Writes one raw byte payload through BleManager without waiting for a reply. run sets a 5 second
 * write timeout, writes the data, then sets a 3 second timeout. Both option changes happen only
 * when a callback was given.
 */
package com.zalvelio.sportwatch.ble.agps;

import android.util.Log;

import com.zalvelio.sportwatch.ble.BLEManager;
import com.zalvelio.sportwatch.ble.BleManager;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;

public class OneWayRunnable extends BlockingSyncTask {
    private byte[] data;
    private OnBleRequestCallback<Integer> callback;

    public OneWayRunnable(byte[] data, OnBleRequestCallback<Integer> callback) {
        this.data = data;
        this.callback = callback;
    }

    /**
     * Builds options with 3 write retries and the timeout in milliseconds; 5 gives 5000. With a
     * null callback nothing is built or applied.
     */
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
        Log.e("TAG_TEST", "oneWay: ");
        BleManager.getInstance().writeData(data);
        applyOptions(3);
    }
}
