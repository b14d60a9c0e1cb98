/*
 * Asks the watch for a yes/no GPS state with a 'C' 0x04 query and accepts only replies that echo
 * 'C' 0x04. parseResult maps a third byte of 'Y' to true and 'N' to false, then reports the value
 * through onSuccess.
 */
package com.zalvelio.sportwatch.ble.gpsfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;

public class CheckGpsStateAction extends BaseAction<Boolean>{
	
	private boolean confirmed = false;
	
	private CheckGpsStateAction(){
		setCode(6);
	}

	public static CheckGpsStateAction create() {
		return new CheckGpsStateAction();
	}

	@Override
	public void fillData(byte[] content) {
		content[0] = 'C';
		content[1] = 0x04;
	}

	@Override
	public void parseResult(byte[] content) {
		byte[] data = new byte[1];
		data[0] = content[0];
		byte[] result = new byte[1];
		result[0] = content[2];
		// A reply with any other third byte still reports success, with the confirmed value left
		// from before.
		if("C".equals(new String(data)) && content[1] == 0x04){
			if("N".equals(new String(result))){
				confirmed = false;
			}else if("Y".equals(new String(result))){
				confirmed = true;
			}
			onSuccess(confirmed);
		}
	}

	@Override
	public boolean isValidResult(byte[] content) {
		byte[] data = new byte[1];
		data[0] = content[0];
		if("C".equals(new String(data)) && content[1] == 0x04)
			return true;
		return false;
	}

	@Override
	protected void deliverResult() {
	}
}
