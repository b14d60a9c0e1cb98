/*
 * Requests the number of step files with 'C', 24 and returns the count from the reply.
 * isValidResult admits only replies echoing 'C' and 24 that do not read FILENAMEERROR. parseResult
 * reads the count from index 2 with ByteUtil.getInt, and deliverResult passes it to onSuccess.
 */
package com.zalvelio.sportwatch.ble.filestep;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

/**
 * Descripe:获取连续计步文件数目
 */
public class FileStepNumberAction extends BaseAction<Integer> {
	/**
	 * num stays 0 if no matching reply is parsed before deliverResult.
	 */
	private int num;
	private FileStepNumberAction() {
		setCode(9);
	}
	
	public static FileStepNumberAction create(){
		return new FileStepNumberAction();
	}

	@Override
	public void fillData(byte[] data) {
		byte prefix[] = new byte[1];
		int i = 0;
		prefix[i] = 'C';
		data[i++] = prefix[0];
		data[i++] = (byte)24;
	}
	
	@Override
	public void parseResult(byte[] data) {
		if("C".equals(BleUtils.byteArrayToString(data,1))){
			num = ByteUtil.getInt(data, 2);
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
		if("C".equals(fileName)){
			if(data[1] == 24){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onRetry() {
	}
	
	@Override
	protected void deliverResult() {
		onSuccess(num);
	}
}
