/*
 * Sends the "AB" bind or unbind request with four numbers taken from a colon-separated string, and
 * reports true only when the watch answers "ABOK". isValidResult and parseResult check the same
 * four-byte prefix, so any reply that is accepted also sets the flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;

public class BindDeviceAction extends BaseAction<Boolean> {
	
	private boolean enable;
	private String mac;
	private boolean acknowledged = false;
	
	private BindDeviceAction(){}
	
	public static BindDeviceAction create(boolean enable,String mac){
		BindDeviceAction action = new BindDeviceAction();
		action.mac = mac;
		action.enable = enable;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {
		data[0] = 'A';
		data[1] = 'B';
		// Only the first four colon-separated parts are used, each parsed as a decimal integer:
		// "12:34:56:78" gives the bytes 12, 34, 56 and 78, and letters or fewer than four parts
		// make this throw.
		data[2] = BleUtils.int2Byte(Integer.parseInt(mac.split(":")[0]));
		data[3] = BleUtils.int2Byte(Integer.parseInt(mac.split(":")[1]));
		data[4] = BleUtils.int2Byte(Integer.parseInt(mac.split(":")[2]));
		data[5] = BleUtils.int2Byte(Integer.parseInt(mac.split(":")[3]));
		data[6] = (byte) (enable ? 'E':'D');
	}

	@Override
	public void parseResult(byte[] data) {
		if(BleUtils.byteArrayToString(data, 4).equals("ABOK")){
			this.acknowledged = true;
		}
	}

	@Override
	protected void deliverResult() {
		onSuccess(this.acknowledged);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		return BleUtils.byteArrayToString(data, 4).equals("ABOK");
	}

}
