/*
 * Reads two 16-bit values from the watch. It sends "RPPM", accepts a reply that begins with the
 * same four letters, and stores the shorts at indexes 4 and 6 in one PPMData object, which
 * deliverResult hands back.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.entity.PPMData;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

public class PpmAction extends BaseAction<PPMData> {

	/**
	 * The same instance is kept and overwritten by every parseResult call.
	 */
	private PPMData ppmData = new PPMData();

	private PpmAction(){}
	
	public static PpmAction create(){
		return new PpmAction();
	}
	
	@Override
	public void fillData(byte[] data) {
		for (int i = 0; i < 4; i++) {
			data[0+i] = (byte) "RPPM".charAt(i);
		}
	}

	@Override
	public void parseResult(byte[] data) {
		// Byte order follows ByteUtil.getShort, and the reply must be at least 8 bytes long.
		short ppm = ByteUtil.getShort(data, 4);
		short msdV = ByteUtil.getShort(data, 6);
		ppmData.setPpmValue(ppm);
		ppmData.setMsdValue(msdV);
	}

	@Override
	protected void deliverResult() {
		onSuccess(ppmData);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		boolean matches = true;
		String text = "RPPM";
		for (int i = 0; i < text.length(); i++) {
			if(i>=data.length || data[i] != (byte)text.charAt(i)){
				matches = false;
			}
		}
		return matches;
	}
	
}
