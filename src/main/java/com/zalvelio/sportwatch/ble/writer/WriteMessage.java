/*
 * Contract for one request the parser writes: it builds its bytes, checks and receives replies,
 * and is told of retries, timeouts and cancellation.
 */
package com.zalvelio.sportwatch.ble.writer;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

public interface WriteMessage<T> extends Runnable {

	int getId();
	
	void bindParser(Connection parser);
	
	boolean isValidResult(byte[] responseData);
	
	byte[] buildRequestBytes();
	
	void onReceiveData(byte[] responseData);
	
	void executeAction();
	
	void onRetry();
	
	void onWriteFailed();
	
	void cancelRequest();
	
	void setCallback(OnBleRequestCallback<T> callback);
	
	boolean isMultiResult();
}
