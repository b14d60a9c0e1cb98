/*
 * Downloads the time-slot check-in records of one step file as a stream of 'P' packets keyed by
 * package number. fillData sends 'C', 5 and the file name code. parseResult decodes each new
 * packet into a FileStepCheckinHolder with start time, end time and step count, updating progress
 * against 30 expected packages. When the write path reports failure, onWriteFailed requests up to
 * 18 missing package numbers again before falling back to the base handling. onRetry empties the
 * map, and deliverResult returns it.
 */
package com.zalvelio.sportwatch.ble.filestep;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepCheckinHolder;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepSummaryHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 分时打卡 : CP -> PC ->CP ..
 */
public class FileStepCheckinAction extends BaseAction<Map<String, FileStepCheckinHolder>> {
	/**
	 * Keys are the package number as decimal text, such as "7". The same string form must be used
	 * by the lookups in parseResult and onWriteFailed.
	 */
	private Map<String, FileStepCheckinHolder> mapStepChk = new HashMap<String, FileStepCheckinHolder>();
	private FileStepSummaryHolder summary;
	private int packageSum =  0;
	
	private FileStepCheckinAction() {
		setCode(8);
	}

	public static FileStepCheckinAction create(FileStepSummaryHolder summary){
		FileStepCheckinAction action = new FileStepCheckinAction();
		action.summary = summary;
		return action;
	}
	/**
	 * Formats three bytes as HHMMSS, reading each byte unsigned and zero-padding it to two digits,
	 * so bytes 9, 5, 0 give "090500". A value above 99 adds a third digit and lengthens the
	 * string.
	 */
	private String byte10ToString(byte[] buf, int startIndex) {
		int hour;
		int min;
		int sec;
		StringBuffer sb = new StringBuffer();
		hour = buf[startIndex] < 0 ? (buf[startIndex] & 0xff) : buf[startIndex];
		if (hour < 10) {
			sb.append("0");
		}
		sb.append(hour);

		min = buf[startIndex + 1] < 0 ? (buf[startIndex + 1] & 0xff) : buf[startIndex + 1];
		if (min < 10) {
			sb.append("0");
		}
		sb.append(min);

		sec = buf[startIndex + 2] < 0 ? (buf[startIndex + 2] & 0xff) : buf[startIndex + 2];
		if (sec < 10) {
			sb.append("0");
		}
		sb.append(sec);
		return sb.toString();
	}
	
	@Override
	public void fillData(byte[] data) {
		byte prefix[] = new byte[1];
		int i = 0;
		prefix[i] = 'C';
		data[i++] = prefix[0];
		data[i++] = (byte)5;
		System.arraycopy(summary.getFileNameCode(), 0, data, 2, 5);
	}
	
	@Override
	public void parseResult(byte[] data) {
		String buf = BleUtils.byteArrayToString(data, 1);
		InnerLog.innerInfo("prefix :" + buf);
		// Packet layout: byte 1 is the package number, bytes 2-4 the start time, bytes 5-7 the end
		// time, and bytes from 8 onward a step count read by ByteUtil.getInt.
		if ("P".equals(buf)) {
			int packageNo = data[1]&0xff;
			// A packet whose number is already stored is ignored, so the count and progress only
			// move on new packages.
			if (!mapStepChk.containsKey(packageNo + "")) {
				FileStepCheckinHolder curStepChkHolder = new FileStepCheckinHolder();
				curStepChkHolder.setPackageNo(packageNo);
				// A 0xFF byte at position 2 marks an empty slot, so no times or steps are recorded
				// for it.
				if ("ff".equals(BleUtils.byteToHexString(data[2]))) {
					curStepChkHolder.setHasData(false);
				} else {
					curStepChkHolder.setHasData(true);
					StringBuffer startBuffer = new StringBuffer();
					startBuffer.append(this.byte10ToString(data, 2));
					curStepChkHolder.setStartTime(startBuffer.toString());

					StringBuffer endBuffer = new StringBuffer();
					endBuffer.append(this.byte10ToString(data, 5));
					curStepChkHolder.setEndTime(endBuffer.toString());

					int setpTmp = ByteUtil.getInt(data, 8);
					curStepChkHolder.setStep(setpTmp);
				}
				mapStepChk.put(packageNo + "", curStepChkHolder);
				packageSum = mapStepChk.size();
				InnerLog.innerInfo("packageSum :" + packageSum);
				// Progress is the share of 30 packages in integer percent: 15 received gives 50,
				// 29 gives 96.
				updateProgress((packageSum * 100) / 30);


			}
		}
	}

	@Override
	public boolean isValidResult(byte[] data) {
		String fileName = null;
		if("FILENAMEERROR".equals(BleUtils.byteArrayToString(data, 13))){
			return false;
		}else{
			fileName = BleUtils.byteArrayToString(data,1);
		}
		return "P".equals(fileName);
	}
	@Override
	public void onWriteFailed() {
		 int misStepChkSum = 0;
		boolean isMisStepChk = false;
		byte[] misStepChkPkgByteList = new byte[18];
		// Scans package numbers 0 to 29 for gaps and keeps at most 18 of them, which is what fits
		// in a 20-byte request after the two header bytes.
		for (int i = 0; i < 30; i++) {
			if (!mapStepChk.containsKey(i + "")) {
				misStepChkPkgByteList[misStepChkSum] = BleUtils.int2Byte(i);
				misStepChkSum++;
				isMisStepChk = true;
			}
			if (misStepChkSum >= 18) {
				break;
			}
		}
		
		if (isMisStepChk) {
			FileStepCheckinRetryAction stepChkRetryAction = new FileStepCheckinRetryAction();

			byte[] mSpkgStthBuff = new byte[20];
			mSpkgStthBuff[0] = 'C';

			// The resend request is 'C', 6 followed by the missing numbers, and any unused
			// trailing slots stay zero.
			mSpkgStthBuff[1] = 6;

			System.arraycopy(misStepChkPkgByteList, 0, mSpkgStthBuff, 2, misStepChkPkgByteList.length);
			sendData(mSpkgStthBuff);
		} else {
			// With no gaps all 30 packages are present, so failure handling passes to BaseAction.
			super.onWriteFailed();
		}
	}
	
	@Override
	public boolean isMultiResult() {
		return true;
	}
	
	@Override
	public void onRetry() {
		// Emptying the map makes a retried transfer start fresh, so packages from the earlier
		// attempt do not count toward the new one.
		packageSum = 0;
		mapStepChk.clear();
		super.onRetry();
	}
	
	@Override
	protected void deliverResult() {
		onSuccess(mapStepChk);
	}
	
}
