/*
 * Sends "SPRES" followed by a 16-bit value, and reports true once a reply starting with "SPRESOK"
 * is seen. parseResult does not read the reply, so isValidResult alone decides.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

public class SpecialResetAction extends BaseAction<Boolean> {

	private short value = 0;
	private boolean done = false;


	private SpecialResetAction(){}
	
	public static SpecialResetAction create(short value){
		SpecialResetAction action = new SpecialResetAction();
		action.value = value;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {
		String text = "SPRES";
		for (int i = 0; i < text.length(); i++) {
			data[i] = (byte) text.charAt(i);
		}
		// The short goes to indexes 5–6 in the byte order ByteUtil.putShort uses.
		ByteUtil.putShort(data, value, text.length());
	}

	@Override
	public void parseResult(byte[] data) {
		done = true;
	}

	@Override
	protected void deliverResult() {
		onSuccess(done);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		boolean matches = true;
		String text = "SPRESOK";
		for (int i = 0; i < text.length(); i++) {
			if(i>=data.length || data[i] != (byte)text.charAt(i)){
				matches = false;
			}
		}
		return matches;
	}

}
