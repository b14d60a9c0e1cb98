/*
 * Requests a range of check-in packages by number and collects the 'P' replies into a map keyed by
 * package number, decoding them the same way as FileStepCheckinAction. fillData writes 'C', 6 and
 * one byte for each number from startIndex to endIndex. isValidResult accepts every reply, so
 * parseResult decides what to keep and fails the action on a FILENAMEERROR reply.
 */
package com.zalvelio.sportwatch.ble.filestep;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepCheckinHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.util.HashMap;
import java.util.Map;

public class FileStepCheckinRetryAction extends BaseAction<Map<String, FileStepCheckinHolder>>{
	private Map<String, FileStepCheckinHolder> mapStepChkRetry = new HashMap<String, FileStepCheckinHolder>();
	private int packageSum =  0;
	
	protected FileStepCheckinRetryAction() {
		setCode(7);
	}
	
	/**
	 * startIndex and endIndex bound the inclusive range written by fillData. Both start at 0, so
	 * unless they are changed a single request for package 0 is sent.
	 */
	private int startIndex = 0;
	private int endIndex = 0;

	
	
	private String byte10ToString(byte[] buf,int startIndex){
		int hour = 0;
		int min = 0;
		int sec = 0;
		StringBuffer sb = new StringBuffer();
		hour = buf[startIndex] < 0 ? (buf[startIndex]&0xff) : buf[startIndex];
		if(hour < 10){
			sb.append("0");
		}
		sb.append(hour);
		
		min = buf[startIndex+1] < 0 ? (buf[startIndex+1]&0xff) : buf[startIndex+1];
		if(min < 10){
			sb.append("0");
		}
		sb.append(min);
		
		sec = buf[startIndex+2] < 0 ? (buf[startIndex+2]&0xff) : buf[startIndex+2];
		if(sec < 10){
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
		data[i++] = (byte)6;
		int k = 0;
		// Numbers are written one per byte from offset 2, so start 3 and end 5 put bytes 3, 4 and
		// 5 at offsets 2, 3 and 4.
		for (int index = startIndex; index <= endIndex; index++) {
			data[k + 2] = (byte) index;
			k++;
		}
	}
	
	@Override
	public void parseResult(byte[] data) {
		String buf =  BleUtils.byteArrayToString(data,1);
		int packageNoInt = 0;
		
		if ("P".equals(buf)){
			// A repeated package number is not skipped: it replaces the earlier entry while
			// packageSum still increments, so packageSum counts replies rather than distinct
			// packages.
			packageNoInt = BleUtils.byteToHexInt(data[1]);
			
			packageSum++;
			FileStepCheckinHolder curStepChkHolder = new FileStepCheckinHolder();
			curStepChkHolder.setPackageNo(packageNoInt);
			// A 0xFF byte at position 2 marks an empty slot, so no times or steps are decoded for
			// it.
			if("ff".equals(BleUtils.byteToHexString(data[2]))){
				curStepChkHolder.setHasData(false);
			}else{
				curStepChkHolder.setHasData(true);
				StringBuffer startBuffer = new StringBuffer();
				 startBuffer.append(byte10ToString(data, 2));
				
				curStepChkHolder.setStartTime(startBuffer.toString());
				
				StringBuffer endBuffer = new StringBuffer();
				 endBuffer.append(byte10ToString(data, 5));
				
				curStepChkHolder.setEndTime(endBuffer.toString());
				
				int setpTmp = ByteUtil.getInt(data, 8);
				curStepChkHolder.setStep(setpTmp);
			}
			
			
			mapStepChkRetry.put(packageNoInt + "", curStepChkHolder);
			
			
			InnerLog.innerInfo("packageSum :" + packageSum);
		}else{
			// A non-'P' reply that reads FILENAMEERROR over 13 bytes ends the action through
			// onFail. Any other non-'P' reply is ignored.
			if ("FILENAMEERROR".equals(BleUtils.byteArrayToString(data, 13))) {
				this.onFail();
			}
		}
		
	}

	@Override
	public boolean isValidResult(byte[] data) {
		// Accepting every reply lets parseResult see error replies as well as data packets.
		return true;
	}
	
	@Override
	public boolean isMultiResult() {
		return true;
	}
	
	@Override
	public void onRetry() {
		// Only the counter is reset, so packages already collected stay in the map across retries.
		packageSum = 0;
	}
	
	@Override
	protected void deliverResult() {
		onSuccess(mapStepChkRetry);
	}
}
