/*
 * Asks for the device name with an "RN" request and returns the text of the 16 bytes that follow
 * the "RN" prefix in the reply. deliverResult passes null when no matching reply was parsed.
 */
package com.zalvelio.sportwatch.ble.protocol.query;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

public class DeviceNameAction extends BaseAction<String> {
	
	private String deviceName;

	@Override
	public void fillData(byte[] data) {
		data[0] = 'R';
		data[1] = 'N';
	}

	@Override
	public void parseResult(byte[] data) {
		String key = BleUtils.byteArrayToString(data, 2);
		InnerLog.innerInfo("prefix :" + key);
		if("RN".equals(key)){
			byte[] nameBytes = new byte[16];
			// This copies indexes 2–17, so the reply must be at least 18 bytes long.
			System.arraycopy(data, 2, nameBytes, 0, nameBytes.length);
			deviceName = BleUtils.byteArrayToString(nameBytes, nameBytes.length);
		}
	}

	@Override
	public boolean isValidResult(byte[] data) {
		return "RN".equals(BleUtils.byteArrayToString(data, 2));
	}

	@Override
	protected void deliverResult() {
		onSuccess(deviceName);
	}
	

}
