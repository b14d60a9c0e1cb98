/*
 * Sets the watch clock from the phone's current time under command id 0x10. The payload also
 * carries the 12/24-hour mode, a language flag and the time zone value from BleUtils. A success
 * flag is read back from the reply.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.DeviceTime;
import com.zalvelio.protocbuf.entity.DeviceTime.SetDeviceTimePush;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeSetAction extends BaseE2Action {
	private DeviceCommon.CommonBoolPull pull;
	private boolean is24Hour = false;

	public static TimeSetAction create(boolean is24Hour) {
		TimeSetAction action = new TimeSetAction();
		action.is24Hour = is24Hour;
		return action;
	}

	private TimeSetAction() {}

	@Override
	public void parseResult(byte[] result) throws InvalidProtocolBufferException {
		this.pull = DeviceCommon.CommonBoolPull.parseFrom(result);
	}

	@Override
	public byte[] buildPayload() {
		// The time is taken when the payload is built, not at create, as a 12-digit string: two
		// digits each for year, month, day, hour (0-23), minute and second in the default time
		// zone.
		String format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
		InnerLog.innerInfo("NewTimeSetAction time :" + format);
		// isEnglish is true for any default language other than Chinese, so a French locale, for
		// example, also sends true.
		SetDeviceTimePush push = DeviceTime.SetDeviceTimePush.newBuilder()
			.setIs24Hour(is24Hour)
			.setIsEnglish(!Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage() ))
			.setTime(format)
			.setTimeZone(BleUtils.getTimeZoneInt())
			.build();
		return push.toByteArray();
	}
	
	@Override
	public int getCmdId() {
		return 0x10;
	}

	@Override
	protected Object getResult() {
		if (pull != null) {
			return pull.getIsSuc();
		}
		return false;
	}
}
