/*
 * Sends a request with 0x43 in byte 0 and 1 in byte 7, and treats any reply starting with a fixed
 * four-character signature as an acknowledgement.
 */
package com.zalvelio.sportwatch.ble.gpsfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;

public class GpsEnableAction extends BaseAction<Boolean> {

	private boolean acknowledged = false;

	private GpsEnableAction() {
	}

	public static GpsEnableAction create() {
		return new GpsEnableAction();
	}

	@Override
	public void fillData(byte[] data) {
		data[0] = (0x43 & 0xff);
		data[7] = (0x01 & 0xff);
	}

	@Override
	public void parseResult(byte[] result) {
		acknowledged = true;
		// parseResult reports true directly; deliverResult reports the flag, which is false if no
		// reply was parsed since construction or the last retry.
		onSuccess(true);
	}

	@Override
	public void onRetry() {
		acknowledged = false;
	}

	@Override
	protected void deliverResult() {
		onSuccess(acknowledged);
	}

	@Override
	public boolean isValidResult(byte[] result) {
		byte[] p = new byte[4];
		System.arraycopy(result, 0, p, 0, 4);
		return (new String(p)).startsWith("EZON");
	}
	
}
