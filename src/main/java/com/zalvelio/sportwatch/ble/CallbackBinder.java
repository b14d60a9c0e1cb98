/*
 * Package-private BleProtocol that carries the BleSearchManager StateRunnable uses to restart
 * scans or report search errors.
 */
package com.zalvelio.sportwatch.ble;

import com.zalvelio.sportwatch.ble.listener.BleProtocol;

class CallbackBinder implements BleProtocol {
    final BleSearchManager controller;

    CallbackBinder(BleSearchManager controller) {
        this.controller = controller;
    }
}
