/*
 * Sets the watch clock from the phone's current local time and time zone in one "TIME" frame,
 * followed by 'E' and the status, mode and parameter bytes given to create. parseResult and
 * isValidResult both look for a "TIMEOK" reply, and deliverResult reports whether one arrived.
 */
package com.zalvelio.sportwatch.ble.protocol.action.device;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 设置时间.
 * <h2>设置时间2</h2>
 * <ul>
 * <li>时间取自系统当前时间，时区取自系统设置。</li>
 * <li>0x45(E) 后依次为 status、mode、param 各1字节。</li>
 * </ul>
 */
public class SetCurrentTimeAction extends BaseAction<Boolean> {
	private int status;
	private int mode;
	private int param;
	/**
	 * Becomes true only when a TIMEOK reply is parsed.
	 */
	private boolean timeOk = false;
	private int writeOffset = 0;
	/**
	 * Never changed in this class, so the flag byte written is always 1.
	 */
	private boolean flag = false;

	private SetCurrentTimeAction() {
	}

	/**
	 * 设置时间
	 * @param status 状态
	 * @param mode 模式
	 * @param param 参数
	 */
	public static SetCurrentTimeAction create(int status,int mode, int param) {
		SetCurrentTimeAction action = new SetCurrentTimeAction();
		action.status = status;
		action.mode = mode;
		action.param = param;
		return action;
	}

	@Override
	public void fillData(byte[] content) {
		// 头部 数据开始标记
		String data_start = "TIME";
		for (int i = 0; i < data_start.length(); i++) {
			content[i] = (byte) data_start.charAt(i);
		}
		writeOffset = data_start.length();
		// The 14-digit timestamp is split into a two-byte year, then one byte each for month, day,
		// hour, minute and second.
		String date=new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
		InnerLog.innerInfo("date :" + date);
		ByteUtil.putShortReverse(content, Short.parseShort(date.substring(0, 4)), writeOffset);
		writeOffset += 2;
		
		// Steps two digits at a time from index 4 and writes bytes 6 to 10; a time of 09:30:05
		// gives hour, minute and second bytes of 9, 30 and 5.
		for(int i=4; i<date.length(); i+=2){
			String value=date.substring(i, i+2);
			content[writeOffset] = BleUtils.int2Byte(Integer.parseInt(value));
			++writeOffset;
		}

		content[writeOffset] = BleUtils.int2Byte(flag ? 0 : 1);
		++writeOffset;
		// Bytes 12 and 13 hold the zone from BleUtils.getTimeZoneInt, then 'E' goes at byte 14 and
		// status, mode and param at bytes 15 to 17.
		ByteUtil.putShort(content, (short)BleUtils.getTimeZoneInt(), writeOffset);
		writeOffset += 2;

		content[writeOffset] = 'E'; // 'E' 后写入 状态 模式 参数
		++writeOffset;
		content[writeOffset] = BleUtils.int2Byte(status);
		++writeOffset;
		content[writeOffset] = BleUtils.int2Byte(mode);
		++writeOffset;
		content[writeOffset] = BleUtils.int2Byte(param);
	}

	@Override
	public void parseResult(byte[] content) {
		String resultStr = BleUtils.byteArrayToString(content, 6);
		if (resultStr.equals("TIMEOK")) {
			timeOk = true;
		}
	}

	@Override
	public boolean isValidResult(byte[] content) {
		String resultStr = BleUtils.byteArrayToString(content, 6);
		if (resultStr.equals("TIMEOK")) {
			return true;
		}
		return false;
	}

	@Override
	protected void deliverResult() {
		onSuccess(timeOk);
	}
}
