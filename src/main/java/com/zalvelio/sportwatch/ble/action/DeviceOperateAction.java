/*
 * Sends a single uuid string as DeviceOpratePush under command 21 and reports whether the
 * DeviceOpratePull reply marked success.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceOp.DeviceOpratePull;
import com.zalvelio.protocbuf.entity.DeviceOp.DeviceOpratePush;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 
 <pre>
 <b>通用操作</b>
 发送 DeviceOpratePush（uuid），返回 DeviceOpratePull（isSuc：成功/失败）
 </pre>
 */
public class DeviceOperateAction extends BaseE2Action {
	/**
	 * Starts as the empty string; create replaces it with the caller's value.
	 */
	private String uuid = "";
	private DeviceOpratePull pullResult;
	
	private DeviceOperateAction() {}
	
	public static DeviceOperateAction create(String uuid) {
		DeviceOperateAction action = new DeviceOperateAction();
		action.uuid = uuid;
		return action;
	}
	
	@Override
	public void parseResult(byte[] payload) throws InvalidProtocolBufferException {
		pullResult = DeviceOpratePull.parseFrom(payload);
	}

	@Override
	public byte[] buildPayload() {
		return DeviceOpratePush.newBuilder().setUuid(uuid).build().toByteArray();
	}

	@Override
	public int getCmdId() {
		return 21;
	}

	@Override
	protected Object getResult() {
		// Returns false rather than null for a missing reply, so the callback gets code 0 with
		// false instead of the failure code.
		return pullResult != null && pullResult.getIsSuc();
	}

}
