/*
 * Declares no methods, so implementing it only adds a type.
 */
package com.zalvelio.sportwatch.ble.writer;

public interface Observer {
}
