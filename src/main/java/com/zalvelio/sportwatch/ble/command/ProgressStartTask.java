/*
 * Runnable posted by BaseAction.onRetry that calls the action's progress listener onStart on the
 * handler thread, if one is set.
 */
package com.zalvelio.sportwatch.ble.command;

class ProgressStartTask implements Runnable {
    final BaseAction action;

    ProgressStartTask(BaseAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        if (action.progressListener != null) {
            action.progressListener.onStart();
        }
    }
}
