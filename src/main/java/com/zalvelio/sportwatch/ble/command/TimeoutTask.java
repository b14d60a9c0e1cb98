package com.zalvelio.sportwatch.ble.command;

import com.zalvelio.sportwatch.ble.writer.BluetoothDataParser;

/**
 * Posted 5 s after doneLoop. It releases the parser only if the action never reached complete.
 */
class TimeoutTask implements Runnable {

    final BaseAction callback;

    TimeoutTask(BaseAction callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        if (!callback.complete) {
            ((BluetoothDataParser)callback.connection).onWriteSuccess();
        }

    }
}
