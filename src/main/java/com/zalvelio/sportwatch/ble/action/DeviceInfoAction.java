/*
 * Requests the device's information under command 1 and returns the parsed DeviceInfoPull reply
 * itself as the action's result.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceInfo.DeviceInfoPull;
import com.zalvelio.protocbuf.entity.DeviceInfo.DeviceInfoPush;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 <pre>
 * 设备信息
 * {@link DeviceInfoPull}
 </pre>
 */
public class DeviceInfoAction extends BaseE2Action {
	private DeviceInfoPull pullResult;
	private boolean isFast = false;

	private DeviceInfoAction() {}
	
	public static DeviceInfoAction create(boolean isFast) {
		DeviceInfoAction action = new DeviceInfoAction();
		action.isFast = isFast;
		return action;
	}
	
	@Override
	public void parseResult(byte[] payload) throws InvalidProtocolBufferException {
		pullResult = DeviceInfoPull.parseFrom(payload);
	}

	@Override
	public byte[] buildPayload() {
		// The request always asks for the full reply, sends an empty pair code and passes along
		// the caller's fast flag.
		DeviceInfoPush.Builder builder = DeviceInfoPush.newBuilder().setOnlyReturnType(false);
		builder.setPairCode("");
		return builder.setIsFast(isFast).build().toByteArray();
	}

	@Override
	public int getCmdId() {
		return 1;
	}

	@Override
	protected Object getResult() {
		// Unlike the settings actions, this returns null when no reply was parsed, which makes the
		// base class report failure instead of success.
		return pullResult;
	}
}
