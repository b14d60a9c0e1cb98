/*
 * Asks the watch for the step count, speed and pace of one recorded GPS file and wraps them,
 * together with the file summary, in a GpsStepPaceInfo. The request is 'C' / 8 followed by the
 * file's 7-byte name code. Only replies that echo that prefix and don't carry the FILENAMEERROR
 * text are accepted. deliverResult reports failure when no accepted reply produced stepPaceInfo.
 */
package com.zalvelio.sportwatch.ble.gpsfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsStepPaceInfo;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

public class FileGpsStepPaceAction extends BaseAction<GpsStepPaceInfo> {
	
	private FileGpsSummaryHolder fileHolder;
	private GpsStepPaceInfo stepPaceInfo;
	
	private FileGpsStepPaceAction() {
		setCode(0x09);
	}
	
	public static FileGpsStepPaceAction create(FileGpsSummaryHolder fileHolder) {
		FileGpsStepPaceAction act = new FileGpsStepPaceAction();
		act.fileHolder = fileHolder;
		return act;
	}

	@Override
	public void fillData(byte[] data) {
		// 43 08 FF FF FF FF FF FF FF 00 00 00 00 00 00 00
		data[0] = ('C' & 0xff);
		data[1] = (8 & 0xff);
		byte[] nameC = fileHolder.getFileNameCode();
		System.arraycopy(nameC, 0, data, 2, 7);
	}

	@Override
	public void parseResult(byte[] result) {
		String prefix = BleUtils.byteArrayToString(result, 1);
		InnerLog.innerError("countData :" + BleUtils.byteArrayToStringForPrint(result, result.length));
		InnerLog.innerInfo("prefix :" + prefix);
		if("C".equals(prefix) && result[1] == 0x08) {
			// The step count is an int at byte 2; speed is a short at byte 6, scaled by 100 on the
			// next line.
			int step = ByteUtil.getInt(result, 2);
			int speed = ByteUtil.getShort(result, 6);
			speed*=100;
			// pace digits are sent as ASCII characters
			int tm = Math.max(0, (result[8] & 0xff) - '0');
			int m = Math.max(0, (result[9] & 0xff) - '0');
			int ts = Math.max(0, (result[10] & 0xff) - '0');
			int s = Math.max(0, (result[11] & 0xff) - '0');
			// The four digits are tens of minutes, minutes, tens of seconds and seconds, so
			// '0','5','3','2' gives 0 + 300 + 30 + 2 = 332 seconds. A byte below '0' counts as 0
			// through Math.max.
			int pace = tm * 10 * 60 + m * 60 + ts * 10 + s;
			
			InnerLog.e("GetFileGpsDataStepPaceAction date :" + fileHolder.getFileDate());
			
			InnerLog.e("GetFileGpsDataStepPaceAction countData :" + BleUtils.byteArrayToStringForPrint(result, result.length));
			InnerLog.e("GetFileGpsDataStepPaceAction speed :" + speed + ",tm :" + tm + ",m :" + m + ",ts :" + ts + ",s :" + s + ", pace :" + pace);
			
			stepPaceInfo = new GpsStepPaceInfo(step, speed, pace, fileHolder);
		}
	}

	@Override
	public boolean isValidResult(byte[] result) {
		if("FILENAMEERROR".equals(BleUtils.byteArrayToString(result, 13))) {
			return false;
		}
		String prefix = BleUtils.byteArrayToString(result, 1);
		if("C".equals(prefix) && result[1] == 0x08) {
			return true;
			
		}
		return false;
	}

	@Override
	public void onRetry() {
	}

	@Override
	protected void deliverResult() {
		// stepPaceInfo stays null unless parseResult saw a reply with a matching prefix, and that
		// case goes to onFail.
		if(stepPaceInfo != null) {
			onSuccess(stepPaceInfo);
		} else {
			onFail();
		}
		
	}
	
}
