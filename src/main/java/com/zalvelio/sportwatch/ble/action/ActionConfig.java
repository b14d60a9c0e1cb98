/*
 * Holds one static, mutable chunk size setting, initialised to 20.
 */
package com.zalvelio.sportwatch.ble.action;

public class ActionConfig {
	
	public static int chunkSize = 20;

}
