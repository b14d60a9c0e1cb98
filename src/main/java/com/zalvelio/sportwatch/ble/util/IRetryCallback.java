/*
 * Callback contract through which retry logic re-sends work, asks whether another retry is
 * allowed, parks and wakes a waiting thread, and reports final failure.
 */
package com.zalvelio.sportwatch.ble.util;

public interface IRetryCallback {
	
	//重发发起者的通知,去执行相应业务
	public void retryInterface();
	
	//回调接口
	public void callbackInterface();
	
	public boolean canRetry();
	
    public void threadWait();
    
    public void threadWakeup();
        
	public void resultFail();
	
}
