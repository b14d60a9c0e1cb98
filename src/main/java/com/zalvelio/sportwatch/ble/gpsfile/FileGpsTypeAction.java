/*
 * Fetches the type byte of one recorded GPS file. fillData sends 'C' / 9 plus the file's 7-byte
 * name code. parseResult reads a matching reply into a GpsTypeInfo tied to the file summary.
 * deliverResult calls onFail if none was built.
 */
package com.zalvelio.sportwatch.ble.gpsfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsTypeInfo;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

public class FileGpsTypeAction extends BaseAction<GpsTypeInfo> {
	
	private FileGpsSummaryHolder fileHolder;
	private GpsTypeInfo typeInfo;
	
	private FileGpsTypeAction() {
		setCode(0x09);
	}
	
	public static FileGpsTypeAction create(FileGpsSummaryHolder fileHolder) {
		FileGpsTypeAction act = new FileGpsTypeAction();
		act.fileHolder = fileHolder;
		return act;
	}

	@Override
	public void fillData(byte[] data) {
		// 43 09 FF FF FF FF FF FF FF 00 00 00 00 00 00 00
		data[0] = ('C' & 0xff);
		data[1] = (9 & 0xff);
		byte[] nameC = fileHolder.getFileNameCode();
		System.arraycopy(nameC, 0, data, 2, 7);
	}

	@Override
	public void parseResult(byte[] result) {
		String prefix = BleUtils.byteArrayToString(result, 1);
		InnerLog.innerError("countData :" + BleUtils.byteArrayToStringForPrint(result, result.length));
		InnerLog.innerInfo("prefix :" + prefix);
		if("C".equals(prefix) && result[1] == 0x09) {
			// Masked with 0xFF, so the type is read unsigned in the range 0 to 255.
			int type = result[9] & 0xFF;
			typeInfo = new GpsTypeInfo(type, fileHolder);
		}
	}

	@Override
	public boolean isValidResult(byte[] result) {
		// A reply whose leading text is FILENAMEERROR is rejected before the prefix is checked.
		if("FILENAMEERROR".equals(BleUtils.byteArrayToString(result, 13))) {
			return false;
		}
		String prefix = BleUtils.byteArrayToString(result, 1);
		if("C".equals(prefix) && result[1] == 0x09) {
			return true;
			
		}
		return false;
	}

	@Override
	public void onRetry() {
	}

	@Override
	protected void deliverResult() {
		if(typeInfo != null) {
			onSuccess(typeInfo);
		} else {
			onFail();
		}
	}
	
}
