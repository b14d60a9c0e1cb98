/*
 * Reports a task's start, its progress values, and whether it ended successfully.
 */
package com.zalvelio.sportwatch.ble.outercallback;

public interface OnBleProgressListener {
	void onStart();
	
	void onProgress(int progress);
	
	void onEnd(boolean success);
}
