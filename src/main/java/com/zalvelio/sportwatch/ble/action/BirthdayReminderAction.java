/*
 * Sends a birthday reminder setting, made of a birthday string and an enable flag, as
 * BirthdayReminderPush under command 24 and reads back a boolean success reply.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.Settings;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * <pre>
 * <b>生日设置：</b>
 * 发送生日提醒 BirthdayReminderPush（birthday, enable），返回 CommonBoolPull
 * </pre>
 */
public class BirthdayReminderAction extends BaseE2Action {
	private String birthday ;
	private boolean enable = false;

	private DeviceCommon.CommonBoolPull pullResult;
	
	private BirthdayReminderAction() {}
	
	public static BirthdayReminderAction create(boolean enable ,String birthday) {
		BirthdayReminderAction action = new BirthdayReminderAction();
		action.enable = enable;
		// The birthday text is stored as given and passed to the message builder unchanged when
		// buildPayload runs.
		action.birthday = birthday;
		return action;
	}
	
	@Override
	public void parseResult(byte[] payload) throws InvalidProtocolBufferException {
		pullResult = DeviceCommon.CommonBoolPull.parseFrom(payload);
	}

	@Override
	public byte[] buildPayload() {
		return Settings.BirthdayReminderPush.newBuilder()
				.setBirthday(birthday)
				.setEnable(enable)
				.build().toByteArray();
	}

	@Override
	public int getCmdId() {
		return 24;
	}

	@Override
	protected Object getResult() {
		// A missing reply gives false, not null, so the callback still receives code 0, with the
		// value false.
		return pullResult != null && pullResult.getIsSuc();
	}

}
