/*
 * Hands out rising packet numbers from one process-wide counter through a lazily created
 * singleton; BaseE2Action reduces each number modulo 255 when it first builds a request.
 */
package com.zalvelio.sportwatch.ble.action;

import java.util.concurrent.atomic.AtomicInteger;

public class SequenceGenerator {
    private static SequenceGenerator instance;
    private static Object lock = new Object();
    private static AtomicInteger counter = new AtomicInteger();

    private SequenceGenerator() {
    }

    public static synchronized SequenceGenerator getInstance() {
        synchronized (lock) {
            if (instance == null) {
                synchronized (lock) {
                    if (instance == null) {
                        instance = new SequenceGenerator();
                    }
                }
            }
        }
        return instance;
    }

    public synchronized int nextPkgNo() {
    	synchronized (lock) {
    		// getAndIncrement returns the value before adding one, so the first call gives 0, the
    		// next 1, and so on.
    		return counter.getAndIncrement();
		}
    }
}
