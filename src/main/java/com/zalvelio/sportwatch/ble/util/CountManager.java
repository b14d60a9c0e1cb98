/*
 * Hands out process-wide sequence numbers starting at 0 through a singleton. getNumber returns the
 * counter and advances it atomically, so concurrent callers get distinct values.
 */
package com.zalvelio.sportwatch.ble.util;

import java.util.concurrent.atomic.AtomicInteger;

public class CountManager {
		
	private static CountManager mInstance;
	private static Object syncObj = new Object();
	private static AtomicInteger counter = new AtomicInteger();
	
	private CountManager(){
	}
	public static synchronized CountManager getInstance(){
		if(mInstance==null){
			synchronized (syncObj) {
				if(mInstance==null){
					mInstance = new CountManager();
				}
			}
		}
		return mInstance;
	}
	

	public synchronized int getNumber(){
		synchronized (syncObj) {
			return counter.getAndIncrement();
		}
	}
	
}
