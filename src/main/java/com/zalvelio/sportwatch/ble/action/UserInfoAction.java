/*
 * Copies a UserInfoEntity's profile values into a SetUserInfoPush under command id 0x11 and
 * reports the watch's success flag from its reply. The values sent are age, height, sex, weight,
 * step size, maximum and resting heart rate, and the metric flag.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.UserInfo;
import com.zalvelio.sportwatch.ble.entity.UserInfoEntity;
import com.google.protobuf.InvalidProtocolBufferException;

public class UserInfoAction extends BaseE2Action {
	private DeviceCommon.CommonBoolPull pull;
	/**
	 * Read only when buildPayload runs, so changes made to the entity after create but before
	 * sending are included; it must not be null by then.
	 */
	private UserInfoEntity userInfo;

	public static UserInfoAction create(UserInfoEntity userInfo) {
		UserInfoAction action = new UserInfoAction();
		action.userInfo = userInfo;
		return action;
	}

	private UserInfoAction() {}

	@Override
	public void parseResult(byte[] result) throws InvalidProtocolBufferException {
		this.pull = DeviceCommon.CommonBoolPull.parseFrom(result);
	}

	@Override
	public byte[] buildPayload() {
		UserInfo.SetUserInfoPush.Builder builder = UserInfo.SetUserInfoPush.newBuilder()
				.setAge(userInfo.getAge())
				.setHeight(userInfo.getHeight())
				.setIsMale(userInfo.is_male())
				.setWeight(userInfo.getWeight())
				.setStepSize(userInfo.getStep_size())
				.setMaxHr(userInfo.getMax_hr())
				.setRestHr(userInfo.getRest_hr())
				.setIsMetric(userInfo.isMetric()) ;
		return builder.build().toByteArray();
	}

	@Override
	public int getCmdId() {
		return 0x11;
	}

	@Override
	protected Object getResult() {
		if (pull != null) {
			return pull.getIsSuc();
		}
		return false;
	}

}
