/*
 * Base for one BLE request: buildRequestBytes fills a buffer, and run, on the action thread pool,
 * drains the response packets that onReceiveData queues into parseResult. When the queue empties
 * for a single-result action, or on write failure or cancel, doneLoop asks the subclass's
 * deliverResult for the outcome and arms a 5-second TimeoutTask. onSuccess, onFail and
 * cancelRequest share the complete flag under the instance lock, so only the first of them
 * reports; each posts callback and progress-listener calls to the handler. sendData and
 * TimeoutTask cast the bound connection to BluetoothDataParser.
 */
package com.zalvelio.sportwatch.ble.command;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.outercallback.OnBleProgressListener;
import com.zalvelio.sportwatch.ble.util.BLEConst;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.HandlerUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.zalvelio.sportwatch.ble.writer.BluetoothDataParser;
import com.zalvelio.sportwatch.ble.writer.Connection;
import com.zalvelio.sportwatch.ble.writer.WriteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseAction<T> implements WriteMessage<T> {
    /**
     * Monitor used only for the wait/notify handoff between run and the threads calling
     * onReceiveData, onWriteFailed and cancelRequest.
     */
    private Object lock = new Object();

    private int code;
    /**
     * Set from isMultiResult when run starts and cleared by doneLoop, which makes run return after
     * its current pass.
     */
    private boolean looping = false;
    /**
     * Package-private so TimeoutTask can read it; once true, new packets are dropped and the
     * outcome methods return at once.
     */
    boolean complete = false;
    /**
     * Synchronized because onReceiveData appends from the receiving thread while run removes from
     * the pool thread.
     */
    private List<byte[]> dataList = Collections.synchronizedList(new ArrayList());
    protected OnBleRequestCallback<T> callback;
    protected Connection connection;
    private boolean executed = false;
    private Runnable timeoutTask;
    OnBleProgressListener progressListener;

    private void notifyLoop() {
        InnerLog.innerInfo(new StringBuilder("notifyThread isLoop :").append(looping).toString());
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void waitLoop() {
        synchronized (lock) {
            try {
                InnerLog.innerInfo("wait");
                // Checked under the lock, so a packet queued just before the wait is not missed.
                if (dataList.isEmpty()) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt is printed and swallowed, so run carries on as if it had been
                // notified.
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the loop and, if no outcome exists yet, gets one from deliverResult. The timer is
     * posted even when deliverResult has just completed the action; TimeoutTask then sees complete
     * and does nothing, so it only acts when deliverResult left the action open.
     */
    private void doneLoop() {
        looping = false;
        InnerLog.innerInfo("doneLoop");
        if (!complete) {
            deliverResult();
            cancelTimeout();
            if (timeoutTask == null) {
                // Created once and reused, so cancelTimeout's removeCallbacks matches the same
                // Runnable that was posted.
                timeoutTask = new TimeoutTask(this);
            }
            HandlerUtils.getHandler().postDelayed(timeoutTask, 5000);
        }
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            HandlerUtils.getHandler().removeCallbacks(timeoutTask);
        }
    }

    protected void setCode(int code) {
        this.code = code;
    }

    @Override
    public int getId() {
        return code;
    }

    @Override
    public byte[] buildRequestBytes() {
        InnerLog.i("prepare data..............");
        // An exception from fillData is printed and the partly filled buffer is still returned.
        byte[] data = BleUtils.getByte();
        try {
            fillData(data);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public abstract void fillData(byte[] array);

    public abstract void parseResult(byte[] array);

    protected abstract void deliverResult();

    @Override
    public boolean isMultiResult()
    {
        // Single result by default: run finishes the first time the queue is found empty.
        return false;
    }

    // Drains received packets; keeps waiting for more while in multi-result mode
    @Override
    public void run() {
        // Read once per run, so a subclass's answer cannot change mid-loop.
        looping = isMultiResult();
        InnerLog.innerInfo(new StringBuilder("BaseAction isLoop:").append(looping).append(",dataList.size: ").append(this.dataList.size()).toString());
        // For a single-result action that gets one packet: wait here, parse it, find the queue
        // empty, call doneLoop, return.
        if (dataList.size() == 0) {
            waitLoop();
        }
        while (true)
        {
            if (dataList.size() > 0) {
                InnerLog.innerInfo(new StringBuilder("onParserResultData :").append(dataList.size()).toString());
                try {
                    byte[] packet = dataList.get(0);
                    // Reading then removing the head does not race, since run is the only remover
                    // and onReceiveData only appends.
                    dataList.remove(0);
                    if (packet != null) {
                        parseResult(packet);
                    }
                    // Skips the looping check, so the whole queue is parsed before run decides to
                    // wait or finish.
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    InnerLog.innerError("onParserResultData exception :" + e.getLocalizedMessage());
                    // A packet whose parsing throws is dropped and the next one is tried.
                    continue;
                }
            } else {
                if (looping){
                    // Woken by a new packet, or by onWriteFailed or cancelRequest, which clear
                    // looping first so the check below returns.
                    waitLoop();
                }else {
                    InnerLog.innerError("do end doneLoop");
                    doneLoop();
                }
            }
            if (!looping) {
                InnerLog.innerInfo("run end");
                return;
            }
        }
    }

    @Override
    public synchronized void executeAction() {
        // The executed flag makes repeat calls no-ops; nothing is submitted while
        // BLEConst.isSpeedTest is set.
        if (!executed && !BLEConst.isSpeedTest) {
            this.executed = true;
            InnerLog.innerInfo("executedAction");
            HandlerUtils.getActionThreadPool().submit(this);
        }
    }

    @Override
    public void onReceiveData(byte[] packet) {
        if (complete) {
            InnerLog.innerInfo(new StringBuilder("baseAction isComplete dataList :").append(dataList.size()).toString());
            return;
        }
        // Queue first, then notify, so the woken run finds the packet.
        dataList.add(packet);
        notifyLoop();
    }

    @Override
    public void onWriteFailed() {
        // Both branches do the same thing: give whatever has been parsed to deliverResult through
        // doneLoop and wake run so it can exit.
        InnerLog.innerInfo("callbackToSecondTimeout");
        if (looping) {
            InnerLog.innerError("timeout doneLoop");
            doneLoop();
            notifyLoop();
        } else {
            doneLoop();
            notifyLoop();
        }
    }

    @Override
    public void onRetry() {
        InnerLog.i("callbackProgressStart..............readyWrite");
        // Posted so the listener's onStart runs on the handler thread.
        HandlerUtils.getHandler().post(new ProgressStartTask(this));
    }

    @Override
    public void setCallback(OnBleRequestCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void bindParser(Connection connection) {
        this.connection = connection;
    }

    /**
     * Order: stop the timer, post onEnd(true), tell the parser the write succeeded, then post the
     * callback with code 0.
     */
    protected synchronized void onSuccess(final T result) {
        if (complete) {
            return;
        }
        complete = true;
        cancelTimeout();
        InnerLog.i("callbackResultSuccess..............");
        notifyEnd(true);

        if (connection != null) {
            ((BluetoothDataParser) connection).onWriteSuccess();
        }

        HandlerUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCallback(0, result);
                }
            }
        });
    }

    /**
     * Same as onSuccess but reports failure to the parser and posts code -1 with a null result.
     */
    public synchronized void onFail() {
        if (complete) {
            return;
        }
        cancelTimeout();
        complete = true;
        InnerLog.e("callbackResultFail..............");
        notifyEnd(false);

        if (connection != null) {
            ((BluetoothDataParser) connection).onWriteFailure();
        }

        HandlerUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCallback(-1, null);
                }
            }
        });
    }

    @Override
    public synchronized void cancelRequest() {
        if (complete) {
            return;
        }
        // Set before doneLoop below, so doneLoop skips deliverResult and the timer and only clears
        // looping; notifyLoop then lets run exit. Unlike onFail, the parser is not told.
        complete = true;

        cancelTimeout();

        InnerLog.e("callbackResultFail..............");
        notifyEnd(false);

        if (looping) {
            InnerLog.innerError("timeout doneLoop");
            doneLoop();
            notifyLoop();
        } else {
            doneLoop();
            notifyLoop();
        }

        HandlerUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCallback(-1, null);
                }
            }
        });
    }

    /**
     * Needs a bound BluetoothDataParser; the second argument passed is always false.
     */
    protected void sendData(byte[] data) {
        ((BluetoothDataParser) connection).onChildWriteResult(data, false);
    }

    public void setProgressListener(OnBleProgressListener listener) {
        this.progressListener = listener;
    }

    private int progress = 0;
    protected void updateProgress(final int value) {
        // Only a changed value is posted; for 30, 30, 31 the listener sees 30 and 31.
        if (progress == value) {
            return;
        }
        progress = value;
        InnerLog.i("callbackProgressChanged..............preProgress :" + progress);
        HandlerUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onProgress(value);
                }
            }
        });
    }

    /**
     * Posted to the handler by every outcome method, before the result callback is posted.
     */
    protected void notifyEnd(final boolean success) {
        HandlerUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onEnd(success);
                }
            }
        });
    }

}
