/*
 * Builds the "AC" activity-check request and recognises its acknowledgement. create stores the
 * on/off flag and a colon-separated time, and fixes the type, mode, weekday and interval fields.
 * fillData writes all of these into the request buffer. isValidResult accepts any reply that
 * starts with "AC", parseResult marks it acknowledged only when the whole reply matches, and
 * deliverResult reports that flag.
 */
package com.zalvelio.sportwatch.ble.command.action;

import android.text.TextUtils;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.NumberUtils;

public class ActivityCheckAction extends BaseAction<Boolean> {
	
	private boolean enabled;
	private String timeText;
	private boolean acknowledged = false;
	
	private int mode = 0;
	private String weekdays = "";
	private int type = 1;
	private int interval = 0;
	
	private ActivityCheckAction(){}
	
	/**
	 * 
	 * @param enabled 是否打开
	 * @param timeText  时间，以“:”分隔
	 */
	public static ActivityCheckAction create(boolean enabled,String timeText){
		ActivityCheckAction action = new ActivityCheckAction();
		action.timeText = timeText;
		action.enabled = enabled;
		
		action.mode = 0;
		action.weekdays = "";
		action.type = 1;
		action.interval = 0;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {
		data[0] = 'A';
		data[1] = 'C';
		
		data[2] = (byte) type;
		// The hour goes to byte 3 and the minute to byte 4, so "07:30" gives 7 and 30; a part that
		// is not a decimal integer makes Integer.parseInt throw NumberFormatException.
		data[3] = BleUtils.int2Byte(Integer.parseInt(timeText.split(":")[0]));
		data[4] = BleUtils.int2Byte(Integer.parseInt(timeText.split(":")[1]));
		data[5] = (byte) (enabled ? 'E':'D');
		data[6] = (byte) mode;
		// With an empty weekdays string byte 7 is not written and keeps whatever the buffer
		// already held.
		if(!TextUtils.isEmpty(weekdays)){
			// 每个数字字符对应掩码中的一位
			int weekdayBit = 0x00;
			for(int i = 0; i < weekdays.length(); ++i)
				weekdayBit |= 1 << NumberUtils.getInt(weekdays.charAt(i)+"", 0);
			// For "135", if NumberUtils.getInt returns each digit's value, bits 1, 3 and 5 are
			// set, giving 0x2A.
			data[7] = BleUtils.int2Byte(weekdayBit);
		}
		data[8] = (byte) interval;
	}

	@Override
	public void parseResult(byte[] data) {
		byte[] okBytes = new byte[2];
		okBytes[0] = data[3];
		okBytes[1] = data[4];
		// The reply must read "AC", then the byte value 1 at index 2, then "OK" at indexes 3 and
		// 4.
		if(BleUtils.byteArrayToString(data,2).equals("AC") && data[2] == 1 &&
				BleUtils.byteArrayToString(okBytes, 2).equals("OK")){
			this.acknowledged = true;
		}
	}

	@Override
	protected void deliverResult() {
		onSuccess(this.acknowledged);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		return BleUtils.byteArrayToString(data,2).equals("AC");
	}

}
