/*
 * Sends a four-digit match code after 'C', 0x00 and returns that code when the watch answers
 * "COK". fillData makes a random code on first use and reuses it after that. parseResult picks the
 * letters out of the reply, and deliverResult chooses onSuccess or onFail from them.
 */
package com.zalvelio.sportwatch.ble.protocol.query;

import android.text.TextUtils;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import app.logging.StringLog;

public class MatchCodeAction extends BaseAction<String>{

	private String matchCode;
	
	/**
	 * These are the byte values 0 through 9, not ASCII digit characters.
	 */
	private static byte[] CHARS = new byte[]{
		(byte)'0'-(byte)'0',
		(byte)'1'-(byte)'0',
		(byte)'2'-(byte)'0',
		(byte)'3'-(byte)'0',
		(byte)'4'-(byte)'0',
		(byte)'5'-(byte)'0',
		(byte)'6'-(byte)'0',
		(byte)'7'-(byte)'0',
		(byte)'8'-(byte)'0',
		(byte)'9'-(byte)'0',
		};
	
	private String result;
	
	public MatchCodeAction() {
		setCode(1);
	}

	@Override
	public void fillData(byte[] data) {
		data[0] = 'C';
		data[1] = (byte) 0x00;
		byte[] codes = new byte[4];
		// Only the first fill generates a code; later fills, such as a retry, send the same digits
		// again.
		if(TextUtils.isEmpty(matchCode)){
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < codes.length; i++) {
				// Math.random()*10 truncates to 0–9, so the index is always in range; drawing 4,
				// 0, 7, 1 gives matchCode "4071" and the raw bytes 4, 0, 7, 1.
				byte code = CHARS[(int) (Math.random()*10)];
				sb.append(code);
				codes[i] = code;
			}
			matchCode = sb.toString();
		}else{
			codes = new byte[matchCode.length()];
			// 每个字符为一位数字
			for (int i = 0; i < matchCode.length(); ) {
				// i is advanced inside the substring call, so each pass reads one character and
				// stores it at i-1; a non-digit character throws NumberFormatException.
				int digit = Integer.parseInt(matchCode.substring(i, ++i));
				codes[i-1]  = (byte)digit;
			}
		}
		System.arraycopy(codes, 0, data, 2, codes.length);
		
		InnerLog.i("code :"+matchCode);
	}
	
	@Override
	public void parseResult(byte[] data) {
		// Index 1 is skipped, so a reply of 'C', any byte, 'O', 'K' yields "COK".
		byte[] bytes = new byte[3];
		bytes[0] = data[0];
		bytes[1] = data[2];
		bytes[2] = data[3];
		result = new String(bytes);
	}
	
	@Override
	public boolean isValidResult(byte[] data) {
		return 'C' == data[0];
	}
	
	@Override
	protected void deliverResult() {
		InnerLog.i(StringLog.newLog("SendMatchCodeAction notifyResult result:").append(result).append(",callback :").append("COK".equalsIgnoreCase(result)).toString());
		if("COK".equalsIgnoreCase(result)){
			onSuccess(matchCode);
		}else{
			onFail();
		}
	}

}
