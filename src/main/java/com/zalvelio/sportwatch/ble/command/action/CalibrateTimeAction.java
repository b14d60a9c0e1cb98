/*
 * Sends a "CALTIME" command followed by two 2-byte integers, and reports true once a reply
 * starting with "CALTIMEOK" arrives. parseResult sets the flag without reading the bytes, so
 * isValidResult alone decides whether a reply counts.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

public class CalibrateTimeAction extends BaseAction<Boolean> {

	private int timeValue = 0;
	private int timeOffset = 0;
	
	private boolean done = false;
	
	private CalibrateTimeAction(){}
	
	public static CalibrateTimeAction create(int timeValue,int timeOffset){
		CalibrateTimeAction action = new CalibrateTimeAction();
		action.timeValue = timeValue;
		action.timeOffset = timeOffset;
		return action;
	}
	
	@Override
	public void fillData(byte[] data) {
		String text = "CALTIME";
		for (int i = 0; i < text.length(); i++) {
			data[i] = (byte) text.charAt(i);
		}
		// The seven ASCII bytes fill indexes 0–6, so the time value lands at 7–8 and the offset at
		// 9–10.
		ByteUtil.putIntTo2Byte(data, timeValue, text.length());
		ByteUtil.putIntTo2Byte(data, timeOffset, text.length()+2);
	}

	@Override
	public void parseResult(byte[] data) {
		done = true;
	}

	@Override
	protected void deliverResult() {
		onSuccess(done);
	}

	@Override
	public boolean isValidResult(byte[] data) {
		boolean matches = true;
		String text = "CALTIMEOK";
		for (int i = 0; i < text.length(); i++) {
			// A reply shorter than nine bytes fails the check here rather than throwing.
			if(i>=data.length || data[i] != (byte)text.charAt(i)){
				matches = false;
			}
		}
		return matches;
	}

}
