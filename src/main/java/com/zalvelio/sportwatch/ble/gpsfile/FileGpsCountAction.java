/*
 * Requests the totals of one recorded GPS file and decodes them into a FileGpsCountDataHolder.
 * fillData writes a 'C' / 7 request carrying the file's 7-byte name code. isValidResult accepts
 * only replies that echo that prefix. parseResult fills countData using one of two byte layouts,
 * chosen by newWatch. deliverResult tags the holder with newWatch and passes it to onSuccess.
 */
package com.zalvelio.sportwatch.ble.gpsfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsCountDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

public class FileGpsCountAction extends BaseAction<FileGpsCountDataHolder> {
	
	private FileGpsSummaryHolder fileHolder;
	private FileGpsCountDataHolder countData;
	private boolean newWatch = false;
	
	private FileGpsCountAction() {
		countData = new FileGpsCountDataHolder();
		setCode(0x09);
	}
	
	public static FileGpsCountAction create(FileGpsSummaryHolder fileHolder, boolean newWatch) {
		FileGpsCountAction act = new FileGpsCountAction();
		act.fileHolder = fileHolder;
		act.newWatch = newWatch;
		return act;
	}

	@Override
	public void fillData(byte[] data) {
		// 43 07 FF FF FF FF FF FF FF 00 00 00 00 00 00 00
		data[0] = ('C' & 0xff);
		data[1] = (7 & 0xff);
		byte[] nameC = fileHolder.getFileNameCode();
		// Only the first 7 bytes of the name code are copied, into bytes 2 to 8; a shorter array
		// makes System.arraycopy throw.
		System.arraycopy(nameC, 0, data, 2, 7);
	}

	@Override
	public void parseResult(byte[] result) {
		String prefix = BleUtils.byteArrayToString(result, 1);
		InnerLog.innerError("countData :" + BleUtils.byteArrayToHexString(result));
		InnerLog.innerInfo("prefix :" + prefix);
		if("C".equals(prefix) && result[1] == 0x07) {
			if(newWatch) {
				// In the newer layout, distance and calories are ints at bytes 2 and 6 and
				// seconds, minutes and hours sit at bytes 10 to 12. The data length is a short at
				// byte 13, followed by heart rate and step bytes at 15 to 18.
				int distance = ByteUtil.getInt(result, 2);
				int calorie = ByteUtil.getInt(result, 6);
				
				int s = result[10] & 0xFF;
				int m = result[11] & 0xFF;
				int h = result[12] & 0xFF;
				short dataLen = ByteUtil.getShort(result, 13);
				
				int maxBpm = result[15] & 0xFF;
				int averageBpm = result[16] & 0xFF;
				int firstSteps = result[17] & 0xFF;
				int lastNotSportSteps = result[18] & 0xFF;

				countData.setFirstSteps(firstSteps);
				countData.setLastNotSportSteps(lastNotSportSteps);
				countData.setAvgBpm(averageBpm);
				countData.setMaxBpm(maxBpm);
				
				// A reading of 655350 or more is stored as 0; any other is multiplied by 10, so
				// 1234 becomes 12340. Calories are divided by 10 with truncation, so 457 becomes
				// 45.
				countData.setDistance((((distance & 0xFFFFFFFF) >= 655350) ? 0 : (distance & 0xFFFFFFFF)) * 10);
				countData.setKcal(calorie / 10);
				
				countData.setDataLen(dataLen);
				
				// For example, 5 s, 2 min and 1 h give 5 + 120 + 3600 = 3725 seconds.
				int totalSeconds = s + m * 60 + h * 60 * 60;
				// fall back to the data length (10 s units) when no time is reported
				totalSeconds = totalSeconds == 0 ? dataLen * 10 : totalSeconds;
				countData.setTotalSec(totalSeconds);
			} else {
				// In the older layout, distance is an unsigned 16-bit value where 0xFFFF means 0,
				// and any other value is multiplied by 100, so 12 becomes 1200. Duration comes
				// only from the data length, so 30 gives 300 seconds.
				int distance = ByteUtil.getShort(result, 2) & 0xFFFF;
				int calorie = ByteUtil.getInt(result, 4);
				short dataLen = ByteUtil.getShort(result, 8);
				countData.setDistance(((distance == 0xFFFF ? 0 : distance)) * 100);
				countData.setKcal(calorie / 10);
				countData.setDataLen(dataLen);
				int totalSeconds = dataLen * 10;
				countData.setTotalSec(totalSeconds);
			}
		}
	}

	@Override
	public boolean isValidResult(byte[] result) {
		if("FILENAMEERROR".equals(BleUtils.byteArrayToString(result, 13))) {
			return false;
		}
		String prefix = BleUtils.byteArrayToString(result, 1);
		if("C".equals(prefix) && result[1] == 0x07) {
			return true;
			
		}
		return false;
	}

	@Override
	public void onRetry() {
		// This is the only place countData gets the file summary attached.
		countData.setFileNameHolder(fileHolder);
	}

	@Override
	protected void deliverResult() {
		countData.setNewWatch(newWatch);
		onSuccess(countData);
	}
	
}
