/*
 * Brings the watch clock in line with the phone's clock in a background task submitted to
 * HttpEnvironment, turning each asynchronous BLE callback into a blocking step. The anonymous
 * Runnable reads the watch time and compares it with the phone clock. It sets the watch time when
 * the two differ by a second or more, or when the watch reports its time as not normal, and then
 * tells the listener the outcome. Its fields lock, answered, failed and holder are shared between
 * the worker thread and the callbacks. syncTime itself returns true at once, so the result only
 * arrives through the listener.
 */
package com.zalvelio.sportwatch.ble;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.callback.OnSyncTimeListener;
import com.zalvelio.sportwatch.ble.protocol.action.entity.TimeHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.HttpEnvironment;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class BluetoothLERequestExt {
    public static boolean syncTime(final boolean useZone, final OnSyncTimeListener listener) {
        HttpEnvironment.getInstance().submit(new Runnable() {

            Object lock = new Object();
            boolean failed = false;
            // Set by a callback that comes before the wait, so that it is not lost.
            boolean answered = false;
            TimeHolder holder;

            // Blocks until a callback has set answered, then clears it so the next wait needs a
            // fresh answer; an interrupt is only printed, and the step goes on.
            private void waitForCallback() {
                try {
                    synchronized (lock) {
                        while (!answered) {
                            lock.wait();
                        }
                        answered = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            void notifyCallback() {
                synchronized (lock) {
                    answered = true;
                    lock.notify();
                }
            }

            @Override
            public void run() {
                BluetoothLERequest.getWatchTime(new OnBleRequestCallback<TimeHolder>() {
                    @Override
                    public void onCallback(int code, TimeHolder data) {
                        // On success the time is kept; on failure the listener hears false, and
                        // run stops after the wait because failed is already set.
                        if (code == 0) {
                            holder = data;
                        } else {
                            failed = true;
                            notifyCallback();
                            if (null != listener) {
                                listener.onSyncTime(false);
                            }
                        }
                        notifyCallback();
                    }
                });
                waitForCallback();
                if (failed) {
                    return;
                }
                // the time is set unless the watch is within a second of the phone
                boolean setTime = true;
                if (null != holder) {
                    try {
                        String dateStr = holder.getTime();
                        DateFormat format = BleUtils.getFormatter("yyMMddHHmmss");
                        DateFormat formatSecond = BleUtils.getFormatter("ss");
                        Date watchTime = format.parse(dateStr);
                        long phoneTime = Calendar.getInstance().getTimeInMillis();
                        // For example, a watch 800 ms off keeps its time, while a gap of 1500 ms
                        // triggers a set.
                        setTime = Math.abs(phoneTime - watchTime.getTime()) < 1000 ? false : true;
                        Integer formatSecondNum = Integer.parseInt(formatSecond.format(watchTime));
                        // near the end of a minute, wait until just after the next one starts
                        if ((!holder.isTimeNor() || setTime) && (formatSecondNum >= 50 && formatSecondNum <= 60)) {
                            // Worked example: a watch second of 55 gives 60 - 55 + 2 = 7
                            // one-second sleeps, so the set lands about two seconds into the next
                            // minute.
                            int sleep = 60 - formatSecondNum + 2;
                            for (int i = 0; i < sleep; i++) {
                                Thread.sleep(1000);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or format error, such as an unexpected time string, forces a
                        // set.
                        setTime = true;
                    }
                    InnerLog.innerInfo("needSet :" + setTime + ",timeHolder.isTimeNor() :" + holder.isTimeNor());
                    // This set is awaited; success only wakes the worker, while failure marks
                    // failed and reports false.
                    if (!holder.isTimeNor() || setTime) {
                        BluetoothLERequest.userSetTime(useZone, new OnBleRequestCallback<Boolean>() {

                            @Override
                            public void onCallback(int code, Boolean data) {
                                if (code == 0) {
                                    notifyCallback();
                                } else {
                                    failed = true;
                                    notifyCallback();
                                    if (null != listener) {
                                        listener.onSyncTime(false);
                                    }
                                }
                            }
                        });
                        waitForCallback();
                    }
                }
                if (failed) {
                    return;
                }
                // A null holder, which comes from a successful read that carried no data, ends
                // with false.
                if (null != holder) {
                    // When the watch reported abnormal time, a second set is sent without waiting,
                    // and its own callback reports the final result; otherwise true is reported
                    // here.
                    if (!holder.isTimeNor()) {
                        BluetoothLERequest.userSetTime(useZone, new OnBleRequestCallback<Boolean>() {

                            @Override
                            public void onCallback(int code, Boolean data) {
                                if (code == 0) {
                                    notifyCallback();
                                    if (null != listener) {
                                        listener.onSyncTime(true);
                                    }
                                } else {
                                    failed = true;
                                    notifyCallback();
                                    if (null != listener) {
                                        listener.onSyncTime(false);
                                    }
                                }
                            }

                        });
                    } else {
                        if (null != listener) {
                            listener.onSyncTime(true);
                        }
                    }
                } else {
                    if (null != listener) {
                        listener.onSyncTime(false);
                    }
                }
            }
        });
        // The return value does not reflect the outcome of the sync.
        return true;
    }
}
