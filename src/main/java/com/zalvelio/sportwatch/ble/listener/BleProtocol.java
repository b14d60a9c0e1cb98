/*
 * Empty marker interface with no members.
 */
package com.zalvelio.sportwatch.ble.listener;

public interface BleProtocol {
	
}
