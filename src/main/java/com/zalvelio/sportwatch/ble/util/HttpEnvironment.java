/*
 * Wraps one cached thread pool in a lazily created singleton, and submit runs tasks on it and
 * returns a weak reference to the Future. shundown stops the pool and clears the instance, so the
 * next getInstance call builds a fresh pool.
 */
package com.zalvelio.sportwatch.ble.util;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 提供线程池重用
 */
public class HttpEnvironment {
	
	private static HttpEnvironment mInstance;
	private ExecutorService mThreadPool;
	
	private HttpEnvironment(){
		mThreadPool = Executors.newCachedThreadPool();
	}
	public static HttpEnvironment getInstance(){
		if(mInstance == null){
			mInstance = new HttpEnvironment();
		}
		return mInstance;
	}
	
	/**
	 * 外面实现Runnable的可运行操作,新增线程处理实现并返回这个线程的标识
	 */
	public WeakReference<Future<?>> submit(Runnable task){
		return new WeakReference<Future<?>>(mThreadPool.submit(task));
	}
	
	public void shundown(){
		if(mThreadPool!=null){
			mThreadPool.shutdown();
			mInstance = null;
		}
	}
	
}
