/*
 * Requests the distance and calorie totals of one step file, identified by the summary's five-byte
 * file name code, and returns them in a FileStepCountDataHolder. create sets the summary and the
 * extended flag. fillData writes the request. isValidResult admits only replies whose first byte
 * is 'C' and whose second byte matches the command byte sent. parseResult reads the totals, and
 * deliverResult hands the holder to onSuccess.
 */
package com.zalvelio.sportwatch.ble.filestep;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepCountDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepSummaryHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

/**
 * Descripe:获取连续计步的文件数据总和 (里程 卡路里)
 */
public class FileStepCalorieAction extends BaseAction<FileStepCountDataHolder> {
	private FileStepCountDataHolder dataHolder;
	private FileStepSummaryHolder summary;
	private boolean isExtend = false;
	private FileStepCalorieAction() {
		dataHolder = new FileStepCountDataHolder();
		setCode(9);
	}
	/**
	 * isExtend chooses command byte 7 instead of 23, and the same choice decides which replies
	 * isValidResult accepts.
	 */
	public static FileStepCalorieAction create(FileStepSummaryHolder summary,boolean isExtend){
		FileStepCalorieAction action = new FileStepCalorieAction();
		action.summary = summary;
		action.isExtend = isExtend;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {
		byte prefix[] = new byte[1];
		int i = 0;
		prefix[i] = 'C';
		data[i++] = prefix[0];
		data[i++] = (byte)(isExtend ? 7 : 23 );
		// Bytes 2 to 6 carry the file name code, so summary must already be set, as create does,
		// and its code must hold at least five bytes or arraycopy throws.
		System.arraycopy(summary.getFileNameCode(), 0, data, 2, 5);
	}
	
	@Override
	public void parseResult(byte[] data) {
		String buf = BleUtils.byteArrayToString(data, 1);
		InnerLog.innerInfo("prefix :" + buf);
		if("C".equals(buf)){
			// Distance is an unsigned 16-bit value at bytes 2-3, masked so 0xFFFF reads as 65535
			// rather than -1, then multiplied by 100, so a raw 12 is stored as 1200.
			int mileJK =  ByteUtil.getShort(data, 2) & 0xffff;//2 3
			int caloryJK = ByteUtil.getInt(data, 4);
			
			dataHolder.setDistance(mileJK * 100 );
			dataHolder.setKcal(caloryJK);
			dataHolder.setSuccess(true);
		}
	}
	
	@Override
	public boolean isValidResult(byte[] data) {
		String fileName = null;
		// A reply that BleUtils renders as FILENAMEERROR over 13 bytes is rejected before the
		// prefix and command byte are checked.
		if("FILENAMEERROR".equals(BleUtils.byteArrayToString(data, 13))){
			return false;
		}else{
			fileName = BleUtils.byteArrayToString(data,1);
		}
		if(isExtend){
			if("C".equals(fileName)){
				if(data[1] == 7){
					return true;
				}
			}
		}else{
			if("C".equals(fileName)){
				if(data[1] == 23){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void onRetry() {
		// The summary is attached to the holder only in this retry path.
		dataHolder.setFileStepSummaryHolder(summary);
	}
	
	@Override
	protected void deliverResult() {
		onSuccess(dataHolder);
	}
}
