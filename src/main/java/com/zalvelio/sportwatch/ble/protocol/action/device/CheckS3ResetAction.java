/*
 * Sends the 'C' 0x00 query and reports true only when the reply identifies an S3 watch that is in
 * the reset state.
 */
package com.zalvelio.sportwatch.ble.protocol.action.device;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.entity.WatchTypeHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

public class CheckS3ResetAction extends BaseAction<Boolean>{

	private boolean resetDetected = false;
	
	public CheckS3ResetAction() {
		setCode(2);
	}

	@Override
	public void fillData(byte[] content) {
		content[0] = 'C';
		content[1] = 0x00;
	}

	@Override
	public void parseResult(byte[] content) {
		// The watch id is the first four bytes as text plus bytes 4 to 7 as unpadded hex, so 0x05
		// adds "5"; bytes 8 and 9 must read "PR".
		byte[] result=new byte[4];
		System.arraycopy(content, 0, result, 0, 4);
		StringBuffer watchSb=new StringBuffer();
		watchSb.append(new String(result));
		watchSb.append(Integer.toHexString(content[4]));
		watchSb.append(Integer.toHexString(content[5]));
		watchSb.append(Integer.toHexString(content[6]));
		watchSb.append(Integer.toHexString(content[7]));
		StringBuffer sb = new StringBuffer();
		sb.append(BleUtils.byteArrayToString(content, 8, 2));
		InnerLog.innerError("CheckS3IsResetStateAction result :"+sb.toString()+", watchSb:"+watchSb);
		if("PR".equals(sb.toString()) && watchSb.toString().equals(WatchTypeHolder.WATCH_S3)){
			this.resetDetected = true;
		}
	}

	@Override
	public boolean isValidResult(byte[] content) {
		// Every reply is accepted, because the checks happen in parseResult.
		return true;
	}

	@Override
	protected void deliverResult() {
		onSuccess(resetDetected);
	}

}
