/*
 * Sends a sedentary reminder setting to the watch under command id 0x13 and reports whether the
 * watch accepted it. Only the enable flag and the start and end times come from the caller; the
 * detection interval and the step range of 20 to 200 are fixed in buildPayload. The reply is
 * logged as it is parsed.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.Settings;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.google.protobuf.InvalidProtocolBufferException;

public class SedentaryReminderAction extends BaseE2Action {
	private DeviceCommon.CommonBoolPull pull;
	/**
	 * Passed to the message unchanged as strings, since no format is checked here.
	 */
	private String startTime, endTime;
	private boolean enable;
	
	public static SedentaryReminderAction create(boolean enable, String startTime, String endTime) {
		SedentaryReminderAction action = new SedentaryReminderAction();
		action.startTime = startTime;
		action.endTime = endTime;
		action.enable = enable;
		return action;
	}
	
	private SedentaryReminderAction() {}

	@Override
	public void parseResult(byte[] result) throws InvalidProtocolBufferException {
		this.pull = DeviceCommon.CommonBoolPull.parseFrom(result);
		InnerLog.i(new StringBuilder("NewLongSeatNotifySetAction >>>").append(pull).toString());
	}

	@Override
	public byte[] buildPayload() {
		Settings.SedentaryReminderPush build = Settings.SedentaryReminderPush.newBuilder()
			.setEnable(enable) // 是否启用
			.setStartTime(startTime)
			.setEndTime(endTime)
			.setInterval(1) // 检测周期默认1
			.setMinSteps(20) // 有效清醒最少步数
			.setMaxSteps(200) // 有效清醒最大步数
			.build();
		return build.toByteArray();
	}
	
	@Override
	public int getCmdId() {
		return 0x13;
	}

	@Override
	protected Object getResult() {
		if (pull != null) {
			return pull.getIsSuc();
		}
		return false;
	}

}
