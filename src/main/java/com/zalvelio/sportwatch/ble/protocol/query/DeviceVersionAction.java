/*
 * Requests the device version with 'C', 0x00 and accepts a reply that begins with "EZON". The
 * version string is those four characters followed by bytes 4–7 written as unpadded lowercase hex.
 */
package com.zalvelio.sportwatch.ble.protocol.query;

import com.zalvelio.sportwatch.ble.command.BaseAction;

/**
 * 查询设备版本
 */
public class DeviceVersionAction extends BaseAction<String>{
	
	private String version;

	public DeviceVersionAction(){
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
		StringBuffer sb = new StringBuffer();
		sb.append(new String(bytes));
		// Each byte is masked to 0–255 and not zero-padded, so the bytes 0x01, 0x2A, 0x00, 0x10
		// give "EZON12a010".
		sb.append(Integer.toHexString(data[4] & 0xff));
		sb.append(Integer.toHexString(data[5] & 0xff));
		sb.append(Integer.toHexString(data[6] & 0xff));
		sb.append(Integer.toHexString(data[7] & 0xff));
		version = sb.toString();
	}

	@Override
	public boolean isValidResult(byte[] data) {
		byte[] bytes = new byte[4];
		System.arraycopy(data, 0, bytes, 0, 4);
		return new String(bytes).startsWith("EZON");
	}

	@Override
	protected void deliverResult() {
		onSuccess(version);
	}
	
}
