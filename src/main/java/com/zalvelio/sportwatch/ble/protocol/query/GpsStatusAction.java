/*
 * Sends the 'C', 0x00 query and reports whether the reply, after its "EZON" prefix, has "ON" at
 * indexes 8 and 9.
 */
package com.zalvelio.sportwatch.ble.protocol.query;

import com.zalvelio.sportwatch.ble.command.BaseAction;

/**
 * 查询GPS是否打开
 */
public class GpsStatusAction extends BaseAction<Boolean>{
	
	private boolean gpsOpen;

	public GpsStatusAction(){
		setCode(2);
	}
	
	@Override
	public void fillData(byte[] data) {
		data[0] = 'C';
		data[1] = (byte) 0x00;
	}

	@Override
	public void parseResult(byte[] data) {
		byte[] bytes = new byte[4];
		System.arraycopy(data, 0, bytes, 0, 4);
		if(new String(bytes).startsWith("EZON")){
			if(data[8] == 'O' && data[9] == 'N'){
				gpsOpen = true;
			}
		}
	}

	@Override
	public boolean isValidResult(byte[] data) {
		byte[] bytes = new byte[4];
		System.arraycopy(data, 0, bytes, 0, 4);
		return new String(bytes).startsWith("EZON");
	}
	
	@Override
	public void onRetry() {
		super.onRetry();
		gpsOpen = false;
	}

	@Override
	protected void deliverResult() {
		onSuccess(gpsOpen);
	}
	
}
