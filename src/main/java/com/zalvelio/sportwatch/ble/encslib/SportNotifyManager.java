/*
 * Hands out notification ids from one shared counter. Ids start at 1 and rise by one per call, and
 * the atomic increment gives concurrent callers distinct values.
 */
package com.zalvelio.sportwatch.ble.encslib;

import java.util.concurrent.atomic.AtomicInteger;

public class SportNotifyManager {

    private static final Object lock = new Object();
    private static SportNotifyManager instance;

    public static synchronized SportNotifyManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SportNotifyManager();
                }
            }
        }
        return instance;
    }

    private SportNotifyManager() {

    }

    private AtomicInteger counter = new AtomicInteger(1);

    /**
     * After Integer.MAX_VALUE the counter wraps to negative ids.
     */
    public int nextId() {
        return counter.getAndIncrement();
    }

}
