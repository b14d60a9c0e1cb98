/*
 * A runnable that BaseE2Action schedules after delivering a result; when it runs, it reports a
 * write success to the transport only if the action is still not completed.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.sportwatch.ble.writer.BluetoothDataParser;

/**
 * 等待结果超时
 */
class ActionTimeoutTask implements Runnable {
	final BaseE2Action action;
	ActionTimeoutTask(BaseE2Action action) {
		this.action = action;
	}
	
	@Override
	public void run() {
		if (!action.completed) {
			((BluetoothDataParser)action.transport).onWriteSuccess();
		}
	}
}
