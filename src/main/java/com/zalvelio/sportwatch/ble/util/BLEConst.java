/*
 * A single public static flag shared by every caller in the process.
 */
package com.zalvelio.sportwatch.ble.util;

public class BLEConst {
	/**
	 * Speed-test mode: actions are not run and the write timeouts are shortened. Nothing in the
	 * library sets it, so it stays false unless a caller changes it.
	 */
	public static boolean isSpeedTest = false;
}
