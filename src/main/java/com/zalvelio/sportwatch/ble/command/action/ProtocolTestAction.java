/*
 * Sends a "TESTP" test packet carrying five 2-byte values parsed from a comma-separated string,
 * and reports success or failure. The whole packet is built in buildRequestBytes instead of
 * fillData. Any reply whose first byte is 'T' is accepted, and deliverResult calls onFail rather
 * than onSuccess(false) when the reply lacks "OK".
 */
package com.zalvelio.sportwatch.ble.command.action;

import android.os.Build;
import android.util.Log;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import app.logging.StringLog;

import java.util.Arrays;
import java.util.Base64;

public class ProtocolTestAction extends BaseAction<Boolean> {
	
	private boolean acknowledged = false;
	private String params;
	
	private ProtocolTestAction(){}
	
	public static ProtocolTestAction create(String params){
		ProtocolTestAction action = new ProtocolTestAction();
		action.params = params;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {

	}

	@Override
	public void parseResult(byte[] data) {
		// An acknowledgement means 'O' at index 5 and 'K' at index 6.
		if(data[5] == 'O' && data[6] == 'K'){
			this.acknowledged = true;
		}
	}

	@Override
	protected void deliverResult() {
		if(acknowledged)
			onSuccess(this.acknowledged);
		else
			onFail();
	}

	@Override
	public boolean isValidResult(byte[] data) {
		return data[0] == 'T';
	}

	@Override
	public byte[] buildRequestBytes() {
		byte[] data = new byte[15];
		data[0] = 'T';
		data[1] = 'E';
		data[2] = 'S';
		data[3] = 'T';
		data[4] = 'P';
		// The five values go to offsets 5, 7, 9, 11 and 13, two bytes each, which fills the
		// 15-byte array exactly; "1,2,3,4,5" writes each number as two bytes.
		String[] split = params.split(",");

		// A missing or non-numeric entry stops parsing at that point: the exception is printed and
		// the remaining slots stay zero, so "1,2,x" writes only the first two values.
		try {
			ByteUtil.putIntTo2Byte(data,Integer.parseInt(split[0]),5);
			ByteUtil.putIntTo2Byte(data,Integer.parseInt(split[1]),7);
			ByteUtil.putIntTo2Byte(data,Integer.parseInt(split[2]),9);
			ByteUtil.putIntTo2Byte(data,Integer.parseInt(split[3]),11);
			ByteUtil.putIntTo2Byte(data,Integer.parseInt(split[4]),13);
		}catch (Exception e){
			e.printStackTrace();
		}

		// java.util.Base64 is only available from API level 26, hence the guard; this block only
		// logs the packet after a Base64 round trip and does not change data.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			String s = Base64.getEncoder().encodeToString(data);
			byte[] decode = Base64.getDecoder().decode(s);
			Log.e("TAG_TEST", StringLog.newLog("onBodyData_TEST: ").append(Arrays.toString(decode)).toString());
			Log.e("TAG_TEST", "onBodyData_TEST: "+ByteUtil.getChar(data,0));
		}
		return data;
	}
}
