/*
 * Delayed task armed by BaseAction.doneLoop: if the action is still not complete five seconds
 * later, it reports write success to the BluetoothDataParser connection.
 */
package com.zalvelio.sportwatch.ble.command;

import com.zalvelio.sportwatch.ble.writer.BluetoothDataParser;

class TimeoutTask implements Runnable {

    final BaseAction action;

    TimeoutTask(BaseAction action) {
        this.action = action;
    }

    @Override
    public void run() {

        if (!action.complete) {
            ((BluetoothDataParser)action.connection).onWriteSuccess();
        }

    }
}
