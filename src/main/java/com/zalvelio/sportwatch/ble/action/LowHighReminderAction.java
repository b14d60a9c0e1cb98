/*
 * Builds a heart-rate low/high reminder setting under command id 0x20 and reads back a success
 * flag. The payload always carries type LHT.lHR, the enable flag and both switch states.
 * parseResult stores the reply, and getResult turns it into a Boolean.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.Settings.LHT;
import com.zalvelio.protocbuf.entity.Settings.LowHighReminderPush;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.google.protobuf.InvalidProtocolBufferException;

public class LowHighReminderAction extends BaseE2Action {
	private DeviceCommon.CommonBoolPull pull;
	private int lowThreshold, highThreshold;
	/**
	 * Both switches start true, and create leaves them that way.
	 */
	private boolean enable, hrDownSwitch = true, hrUpSwitch = true;
	
	public static LowHighReminderAction create(boolean enable, int lowThreshold, int highThreshold) {
		LowHighReminderAction action = new LowHighReminderAction();
		action.enable = enable;
		action.lowThreshold = lowThreshold;
		action.highThreshold = highThreshold;
		return action;
	}
	
	private LowHighReminderAction() {}
	
	@Override
	public void parseResult(byte[] result) throws InvalidProtocolBufferException {
		this.pull = DeviceCommon.CommonBoolPull.parseFrom(result);
	}

	@Override
	public byte[] buildPayload() {
		LowHighReminderPush.Builder builder = LowHighReminderPush.newBuilder()
				.setEnable(enable)
				.setHrUpSwitch(hrUpSwitch)
				.setHrDownSwitch(hrDownSwitch)
				.setType(LHT.lHR) ;
		// With the up switch off, the high field gets the fixed value 0xfe in place of
		// highThreshold; likewise the low field gets 1 when the down switch is off.
		if(!hrUpSwitch){
			builder.setHigh(0xfe);
		}else{
			builder.setHigh(highThreshold);
		}
		
		if(!hrDownSwitch){
			builder.setLow(1);
		}else{
			builder.setLow(lowThreshold);
		}
		
		InnerLog.i("NewSportHRWarningSetAction :" + builder);
		return builder.build().toByteArray();
	}
	
	@Override
	public int getCmdId() {
		return 0x20;
	}

	@Override
	protected Object getResult() {
		if (pull != null) {
			return pull.getIsSuc();
		}
		return false;
	}

}
