/*
 * Empty marker type; BaseAction and TimeoutTask cast its values to BluetoothDataParser.
 */
package com.zalvelio.sportwatch.ble.writer;

public interface Connection {
}
