/*
 * Sends data to the watch as numbered packets through BluetoothLERequest.transData, one at a time,
 * and waits after each packet for its WakeupCallback. After the loop it reports to the callback
 * once. The failed flag and threadWait come from BlockingSyncTask. packetIndex counts from 0, and
 * offset moves only past packets that went through.
 */
package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.BleManager;
import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.action.ActionConfig;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;

public class TransDataRunnable extends BlockingSyncTask {

    /**
     * Becomes 0 only when every packet went through, and it is reported only through the callback.
     */
    private int status = -1;
    private byte[] data;
    private OnBleRequestCallback<Integer> callback;

    public TransDataRunnable(byte[] data, OnBleRequestCallback<Integer> callback) {
        this.callback = callback;
        this.data = data;
    }

    /**
     * Options apply only when a callback was given. Seconds become milliseconds, so 5 becomes
     * 5000.
     */
    private void applyOptions(int writeDataTimeOutSec) {
        if (callback != null) {
            BluetoothOptions options = new BluetoothOptions.Builder()
                    .setWriteDataRetry(3)
                    .setWriteDataTimeOut(writeDataTimeOutSec * 1000)
                    .build();
            BleManager.getInstance().applyOptions(options);
        }
    }

    @Override
    public void run() {
        // Five-second write timeout with three retries for the transfer, set back to three seconds
        // after the loop.
        applyOptions(5);
        int count;
        int packetIndex = 0;
        int offset = 0;
        final int length = data.length;
        // Multiplied by ActionConfig.chunkSize to give the largest packet in bytes.
        int copyLen = 20;
        byte[] tempData;
        // 分包发送，每包发送后等待回调
        while (offset < length) {
            // A packet holds at most chunkSize * 20 bytes. With a cap of 400, 1000 bytes go as
            // 400, 400, 200 at indexes 0 to 2.
            count = Math.min(ActionConfig.chunkSize * copyLen, length - offset);
            tempData = new byte[count];
            System.arraycopy(data, offset, tempData, 0, count);
            BluetoothLERequest.transData(packetIndex, tempData, new WakeupCallback(this));
            // Blocks until WakeupCallback wakes the task. A failed packet ends the loop without
            // advancing.
            threadWait();
            if (failed)
                break;
            offset += count;
            packetIndex++;
        }
        // Empty data skips the loop and is reported as success.
        if (!failed)
            status = 0;
        applyOptions(3);
        if (callback != null) {
            // Both arguments are -1 after a failure and 0 after success, since status is set to 0
            // whenever failed is false.
            callback.onCallback(failed ? -1 : 0, failed ? -1 : status);
        }
        // Cleared so a second run neither sets options nor reports again.
        callback = null;
    }
}
