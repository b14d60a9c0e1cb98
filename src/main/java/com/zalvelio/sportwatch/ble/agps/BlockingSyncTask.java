/*
 * Makes a worker thread block until an asynchronous BLE reply calls threadWakeup, using a private
 * lock and a one-shot flag, and holds the failed flag that callbacks and resultFail set.
 */
package com.zalvelio.sportwatch.ble.agps;

import com.zalvelio.sportwatch.ble.BleManager;
import com.zalvelio.sportwatch.ble.util.IRetryCallback;
import com.zalvelio.sportwatch.ble.util.InnerLog;

public abstract class BlockingSyncTask implements Runnable, IRetryCallback {

    private final Object lock = new Object();

    /** Set by a wakeup that comes before the worker waits, so that it is not lost. */
    private boolean woken = false;

    private void awaitWakeup() {
        try {

            synchronized (lock) {
                while (!woken) {
                    lock.wait();
                }
                // Consuming the flag makes each wakeup release one wait.
                woken = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void signalWakeup() {
        synchronized (lock) {
            woken = true;
            lock.notify();
        }
    }

    @Override
    public void threadWait() {
        awaitWakeup();
    }

    @Override
    public void threadWakeup() {
        signalWakeup();

    }

    @Override
    public void callbackInterface() {
    }

    @Override
    public void retryInterface() {
    }

    protected boolean failed = false;

    @Override
    public void resultFail() {
        InnerLog.i("failAndResult text :" + "");
        failed = true;
    }

    /**
     * Retries are allowed only while BleManager reports a connection.
     */
    @Override
    public boolean canRetry() {
        return BleManager.getInstance().isConnected();
    }

}
