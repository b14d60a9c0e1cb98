/*
 * Sends the 'C', 0x00 query and fills one WatchTypeHolder from a reply that starts with "EZON".
 * The holder gets a watch code built from that prefix and bytes 4–7 in hex, a GPS flag from "ON"
 * at indexes 8–9, and the new or old type from index 10.
 */
package com.zalvelio.sportwatch.ble.protocol.query;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.entity.WatchTypeHolder;

/**
 * 查询手表类型
 */
public class WatchTypeAction extends BaseAction<WatchTypeHolder>{
	
	private WatchTypeHolder watchType = new WatchTypeHolder();
	
	private boolean gpsRequest = false;

	public WatchTypeAction(){
		setCode(2);
	}
	
	@Override
	public void fillData(byte[] data) {
		data[0] = 'C';
		data[1] = (byte) 0x00;
		// Byte 7 is set to 1 only when gpsRequest is true; while it is false that byte is left as
		// it was.
		if(gpsRequest){
			data[7] = 0x01;
		}
	}

	@Override
	public void parseResult(byte[] data) {
		byte[] bytes = new byte[4];
		System.arraycopy(data, 0, bytes, 0, 4);
		StringBuffer sb = new StringBuffer();
		sb.append(new String(bytes));
		// The bytes are neither masked nor padded, so 0x0A becomes "a" and 0x00 becomes "0".
		sb.append(Integer.toHexString(data[4]));
		sb.append(Integer.toHexString(data[5]));
		sb.append(Integer.toHexString(data[6]));
		sb.append(Integer.toHexString(data[7]));
		String watchCode = sb.toString();
		watchType.setWatchCode(watchCode);
		
		if(data[8] == 'O' && data[9] == 'N'){
			watchType.setGpsOpen(true);
		}else{
			watchType.setGpsOpen(false);
		}
		
		// Any value other than 'C' at index 10 is treated as TYPE_OLD.
		if(data[10] == 'C'){
			watchType.setType(WatchTypeHolder.TYPE_NEW_C);
		}else{
			watchType.setType(WatchTypeHolder.TYPE_OLD);
		}
	}

	@Override
	public boolean isValidResult(byte[] data) {
		byte[] bytes = new byte[4];
		System.arraycopy(data, 0, bytes, 0, 4);
		return new String(bytes).startsWith("EZON");
	}

	@Override
	protected void deliverResult() {
		onSuccess(watchType);
	}
	
}
