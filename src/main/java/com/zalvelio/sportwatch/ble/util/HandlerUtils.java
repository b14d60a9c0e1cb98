/*
 * Gives shared access to a main-looper Handler, created once with double-checked locking. It also
 * provides a cached thread pool that is created on first use and recreated whenever the previous
 * pool has been shut down.
 */
package com.zalvelio.sportwatch.ble.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HandlerUtils {
	private static Handler mHandler;
	private static ExecutorService mCacheThreadPool;

	public static Handler getHandler() {
		if (mHandler == null) {
			synchronized (HandlerUtils.class) {
				if (mHandler == null) {
					mHandler = new Handler(Looper.getMainLooper());
				}
			}
		}
		return mHandler;
	}

	public static ExecutorService getActionThreadPool(){
		if(mCacheThreadPool==null||mCacheThreadPool.isShutdown()){
			mCacheThreadPool = Executors.newCachedThreadPool();
		}
		return mCacheThreadPool;
	}
}
