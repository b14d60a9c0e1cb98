/*
 * Sends the "SSEAT" setting, made of an enable flag and two colon-separated hour:minute times, and
 * reports true when the reply starts with "SSEATOK". Both reply methods compare the same
 * seven-byte prefix, so an accepted reply always sets the flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class SeatAction extends BaseAction<Boolean> {
	
	/**
	 * Hour and minute separated by ':'; each part must parse as a decimal integer or fillData
	 * throws.
	 */
	private String firstSeat;
	private String secondSeat;
	private boolean enabled;
	private boolean acknowledged;
	
	private SeatAction(){}
	
	public static SeatAction create(boolean enabled,String firstSeat,String secondSeat){
		SeatAction action = new SeatAction();
		action.firstSeat = firstSeat;
		action.secondSeat = secondSeat;
		action.enabled = enabled;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {
		String text = "SSEAT";
		for (int i = 0; i < text.length(); i++) {
			data[0+i] = (byte) text.charAt(i);
		}
		// The layout is bytes 0–4 "SSEAT", byte 5 'E' or 'D', bytes 6–7 the first time and bytes
		// 8–9 the second, so "08:00" and "22:30" give 8, 0, 22, 30.
		data[5] = (byte) (enabled ? 'E':'D');
		data[6] = BleUtils.int2Byte(Integer.parseInt(firstSeat.split(":")[0]));
		data[7] = BleUtils.int2Byte(Integer.parseInt(firstSeat.split(":")[1]));
		data[8] = BleUtils.int2Byte(Integer.parseInt(secondSeat.split(":")[0]));
		data[9] = BleUtils.int2Byte(Integer.parseInt(secondSeat.split(":")[1]));
	}

	@Override
	public void parseResult(byte[] data) {
		if(BleUtils.byteArrayToString(data, 7).equals("SSEATOK")){
			this.acknowledged = true;
		}
	}

	@Override
	protected void deliverResult() {
		onSuccess(this.acknowledged);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		return BleUtils.byteArrayToString(data, 7).equals("SSEATOK");
	}
	
}
