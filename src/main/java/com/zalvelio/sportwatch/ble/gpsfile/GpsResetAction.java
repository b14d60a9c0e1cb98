/*
 * Sends an 8-byte request of 0x43 followed by seven zero bytes. It reports through onSuccess
 * whether a reply starting with a fixed four-character signature was parsed.
 */
package com.zalvelio.sportwatch.ble.gpsfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;

public class GpsResetAction extends BaseAction<Boolean> {

	private boolean acknowledged = false;

	private GpsResetAction() {
	}

	public static GpsResetAction create() {
		return new GpsResetAction();
	}

	@Override
	public void fillData(byte[] data) {
		// 43 00 00 00 00 00 00 00
		data[0] = (0x43 & 0xff);
		// Bytes 1 to 7 are zeroed explicitly, so any content already in the buffer is overwritten.
		data[1] = (0x00 & 0xff);

		data[2] = (0x00 & 0xff);
		data[3] = (0x00 & 0xff);

		data[4] = (0x00 & 0xff);
		data[5] = (0x00 & 0xff);

		data[6] = (0x00 & 0xff);
		data[7] = (0x00 & 0xff);
	}

	@Override
	public void parseResult(byte[] result) {
		acknowledged = true;
	}

	@Override
	public void onRetry() {
		acknowledged = false;
	}

	@Override
	protected void deliverResult() {
		// acknowledged stays false when no reply has been parsed since construction or the last
		// onRetry.
		onSuccess(acknowledged);
	}
	@Override
	public boolean isValidResult(byte[] result) {
		byte[] p = new byte[4];
		System.arraycopy(result, 0, p, 0, 4);
		return (new String(p)).startsWith("EZON");
	}
	
}
