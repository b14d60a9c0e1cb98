/*
 * Sends a handshake of 'N' followed by "EZONIPHONE", and reports true when the reply starts with
 * "NOKEZONIPHONE". Unlike the other actions in this package it has no factory method and is built
 * with the default constructor.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class IphoneHandshakeAction extends BaseAction<Boolean> {
	
	private boolean acknowledged = false;
	
	private String expectedReply = "NOKEZONIPHONE";
	
	@Override
	public void fillData(byte[] data) {
		String content = "EZONIPHONE";
		data[0] = 'N';
		for (int i = 0; i < content.length(); i++) {
			// The text starts at index 2 and leaves index 1 unwritten, so "EZONIPHONE" covers
			// indexes 2–11.
			data[2+i] = (byte) content.charAt(i);
		}
	}

	@Override
	public void parseResult(byte[] data) {
		if(expectedReply.equals(BleUtils.byteArrayToString(data, expectedReply.length()))){
			this.acknowledged = true;
		}
	}

	@Override
	protected void deliverResult() {
		onSuccess(this.acknowledged);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		return BleUtils.byteArrayToString(data, expectedReply.length()).equals(expectedReply);
	}

}
