/*
 * A runnable posted to a handler that passes one progress percentage to the action's progress
 * listener, if one is set.
 */
package com.zalvelio.sportwatch.ble.action;

/**
 * 同步进度
 */
class ActionProgressTask implements Runnable {
	final BaseE2Action action;
	final int progress;
	ActionProgressTask(BaseE2Action action,int progress) {
		this.action = action;
		this.progress = progress;
	}

	@Override
	public void run() {
		if (action.progressListener != null) {
			action.progressListener.onProgress(progress);
		}
	}
}
