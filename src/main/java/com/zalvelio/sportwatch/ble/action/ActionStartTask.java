/*
 * A runnable posted by onRetry that tells the action's progress listener, when one is set, that
 * the action has started.
 */
package com.zalvelio.sportwatch.ble.action;

/**
 * 开始同步
 */
class ActionStartTask implements Runnable {
	final BaseE2Action action;
	ActionStartTask(BaseE2Action action) {
		this.action = action;
	}

	@Override
	public void run() {
		if (action.progressListener != null) {
			action.progressListener.onStart();
		}
	}
}
