/*
 * Sends the device a list of alarms as one protobuf AlarmPush under command 23 and reads back a
 * boolean success reply. The factory copies the caller's list. buildPayload turns each entry into
 * an AlarmInfo. The base class frames the bytes, collects the reply and hands its body to
 * parseResult, after which getResult reports whether the device said it succeeded.
 */
package com.zalvelio.sportwatch.ble.action;

import android.text.TextUtils;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.Settings;
import com.zalvelio.sportwatch.ble.entity.AlarmEntity;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 闹钟设置：
 * {@link Settings.AlarmPush}
 * </pre>
 */
public class AlarmSettingsAction extends BaseE2Action {

	private List<AlarmEntity> alarms = new ArrayList<AlarmEntity>();
	private DeviceCommon.CommonBoolPull pullResult;
	
	private AlarmSettingsAction() {}
	
	public static AlarmSettingsAction create(List<AlarmEntity> alarms) {
		AlarmSettingsAction action = new AlarmSettingsAction();
		// Only the list is copied, so later changes to the caller's list do not alter the payload;
		// the AlarmEntity objects themselves are shared.
		action.alarms.addAll(alarms);
		return action;
	}
	
	@Override
	public void parseResult(byte[] payload) throws InvalidProtocolBufferException {
		pullResult = DeviceCommon.CommonBoolPull.parseFrom(payload);
	}

	@Override
	public byte[] buildPayload() {
		Settings.AlarmPush.Builder builder = Settings.AlarmPush.newBuilder();
		for (int i = 0; i < alarms.size(); i++) {
			AlarmEntity entity = alarms.get(i);
			// Colons are stripped from the time text, so "07:30" is sent as "0730".
			Settings.AlarmInfo.Builder alarmBuilder = Settings.AlarmInfo.newBuilder().setTime(entity.getTime().replace(":", "")).setEnable(entity.isEnable()).setRepeatType(entity.getRepeatType());
			// A type matching none of these cases leaves no alarm type set in the message.
			switch (entity.getType()) {
			case AlarmEntity.TYPE_WAKEUP:
				alarmBuilder.setType(Settings.AT.WakeUp);
				break;
			case AlarmEntity.TYPE_BOOK:
				alarmBuilder.setType(Settings.AT.Book);
				break;
			case AlarmEntity.TYPE_SPORT:
				alarmBuilder.setType(Settings.AT.SportPlan);
				break;
			case AlarmEntity.TYPE_MEETING:
				alarmBuilder.setType(Settings.AT.Meeting);
				break;
			case AlarmEntity.TYPE_SLEEP:
				alarmBuilder.setType(Settings.AT.Sleep);
				break;
			case AlarmEntity.TYPE_CUSTOM:
				alarmBuilder.setType(Settings.AT.Custom);
				// Only custom alarms carry a name, and an empty or null name is replaced by the
				// fixed default label.
				alarmBuilder.setName(TextUtils.isEmpty(entity.getName()) ? "自定义" : entity.getName());
				break;
			default:
				break;
			}
			// A remind type matching none of these cases likewise leaves the remind type unset.
			switch (entity.getRemindType()) {
			case AlarmEntity.REMIND_TYPE_SOUND:
				alarmBuilder.setRemindType(Settings.ART.Sound);
				break;
			case AlarmEntity.REMIND_TYPE_VIBRATE:
				alarmBuilder.setRemindType(Settings.ART.Vibrate);
				break;
			case AlarmEntity.REMIND_TYPE_ALL:
				alarmBuilder.setRemindType(Settings.ART.Both);
				break;

			default:
				break;
			}
			builder.addList(alarmBuilder);
		}

		return builder.build().toByteArray();
	}

	@Override
	public int getCmdId() {
		return 23;
	}

	@Override
	protected Object getResult() {
		// Yields false rather than null when no reply was parsed, so the base class still takes
		// the success path and the callback receives code 0 with the value false.
		return pullResult != null && pullResult.getIsSuc();
	}

}
