package com.zalvelio.sportwatch.ble.protocol.action.device;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

/**
 * <h2>设置时间</h2>
 * <ul>
 *  <li> 年份2字节，月、日、时、分、秒各1字节 </li>
 *  <li> T0为1字节标记 </li>
 *  <li> ZZ表示时差 </li>
 * </ul>
 * <h3>Communication example:</h3>
 * [<<](write data to the device):TIME YYMMDDHHMMSS T0 ZZ E HHMMSS C|E<br>
 * [>>](read data from device):TIMEOK<br>
 * [<<TIME] [>>TIMEOK]
 */
public class SetTimeDetailAction extends BaseAction<Boolean>{
	
	
	private boolean timeOk = false;
	/**
	 * Write cursor into the outgoing frame. fillData resets it, so the same action can be filled
	 * again.
	 */
	private int writeOffset = 0;

	private short zone;
	private short year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;
	
	private boolean is24Hour = false;
	private boolean daylight;

	private SetTimeDetailAction(){}
	
	/**
	 * 设置时间
	 * @param zone	时区
	 * @param is24Hour	true 写入1，false 写入0
	 * @param daylight	true 结尾写入'C'，否则写入'E'
	 */
	public static SetTimeDetailAction create(short year,int month,int day,int hour,int minute,int second,
			short zone,boolean is24Hour,boolean daylight){
		SetTimeDetailAction action = new SetTimeDetailAction();
		action.zone = zone;
		action.year = year;
		action.month = month;
		action.day = day;
		action.hour = hour;
		action.minute = minute;
		action.second = second;
		action.is24Hour = is24Hour;

		action.daylight = daylight;
		return action;
	}
	
	
	/**
	 * Writes one byte at the cursor and advances it by one.
	 */
	private void writeByte(byte[] content,int value){
		content[writeOffset] = BleUtils.int2Byte(value);
		++writeOffset;
	}
	
	@Override
	public void fillData(byte[] content) {
		//头部 数据开始标记
		String data_start="TIME";
		for(int i=0;i<data_start.length();i++){
			content[i] = (byte)data_start.charAt(i);
		}
		// Frame layout (19 bytes): "TIME" at 0–3, year at 4–5, month to second at 6–10, 24-hour flag at
		// 11, zone at 12–13, 'E' at 14, hour/minute/second again at 15–17, and 'C' or 'E' at 18.
		writeOffset = data_start.length();
		// The short helpers take an explicit offset, so the cursor is moved by 2 by hand after
		// each one. The year uses putShortReverse and the zone uses ByteUtil.putShort.
		ByteUtil.putShortReverse(content, year, writeOffset);
		writeOffset += 2;
		writeByte(content, month);
		writeByte(content, day);
		writeByte(content, hour);
		writeByte(content, minute);
		writeByte(content, second);
		
		// Writes 1 for true and 0 for false.
		content[writeOffset] = BleUtils.int2Byte(is24Hour ?1:0);
		++writeOffset;
		ByteUtil.putShort(content, zone, writeOffset);
		writeOffset += 2;
		
		content[writeOffset] = 'E';	// 'E' 后再写入 时 分 秒
		++writeOffset;
		writeByte(content, hour);
		writeByte(content, minute);
		writeByte(content, second);
		
		// This is the last byte, so the cursor is not advanced.
		if(daylight){
			content[writeOffset] = 'C';
		}else{
			content[writeOffset] = 'E';
		}
		
	}

	@Override
	public void parseResult(byte[] content) {
		String resultStr=BleUtils.byteArrayToString(content, 6);
		// parseResult and isValidResult both match the first 6 bytes against "TIMEOK".
		if(resultStr.equals("TIMEOK")){
			timeOk = true;
		}
	}

	
	@Override
	public boolean isValidResult(byte[] content) {
		String resultStr=BleUtils.byteArrayToString(content, 6);
		if(resultStr.equals("TIMEOK")){
			return true;
		}
		return false;
	}

	@Override
	protected void deliverResult() {
		onSuccess(timeOk);
	}


}
