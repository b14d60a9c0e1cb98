/*
 * Reads the watch clock with an "RT" request. parseResult turns reply bytes 3–8 into a 12-digit
 * string and reads a 16-bit time zone at index 9. It marks the holder as not normal when a byte is
 * out of range or parsing throws. isValidResult accepts every reply.
 */
package com.zalvelio.sportwatch.ble.protocol.query;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.entity.TimeHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

/**
 * 读取设备时间
 */
public class TimeSyncAction extends BaseAction<TimeHolder>{
	
	private TimeHolder timeHolder = new TimeHolder();

	@Override
	public void fillData(byte[] data) {
		data[0] = 'R';
		data[1] = 'T';
	}

	@Override
	public void parseResult(byte[] data) {
		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 3; i < 9; i++) {
				byte b = data[i];
				int j = BleUtils.byteToHexInt(b);
				// Each value is padded to two digits, so 7 becomes "07" and six bytes give twelve
				// characters.
				if(j<10){
					sb.append("0");
				}
				// A value of 0xAA or more stops parsing and leaves the holder's time and time zone
				// as they were.
				if(j>=0xAA) {
					timeHolder.setTimeNor(false);
					return;
				}
				sb.append(j);
			}


			short timezone = ByteUtil.getShort(data,9);
			InnerLog.innerInfo("sb :" + sb.toString() + ", timezone :" + timezone);
			timeHolder.setTimeNor(true);
			timeHolder.setTimeZone(timezone);
			timeHolder.setTime(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			timeHolder.setTimeNor(false);
		}
	}

	@Override
	protected void deliverResult() {
		onSuccess(timeHolder);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		return true;
	}
	

}
