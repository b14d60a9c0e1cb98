/*
 * Sends daily distance and step targets to the watch under command id 0x19 and returns the watch's
 * success flag once its reply is parsed.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.Settings.SportTargetPush;
import com.google.protobuf.InvalidProtocolBufferException;

public class SportTargetAction extends BaseE2Action {
	private DeviceCommon.CommonBoolPull pull;
	private int metresTarget, stepsTarget, kcalTarget;
	
	public static SportTargetAction create(int metresTarget, int stepsTarget) {
		SportTargetAction action = new SportTargetAction();
		action.metresTarget = metresTarget;
		action.stepsTarget = stepsTarget;
		// create takes no calorie argument, so every payload sends a calorie target of 0.
		action.kcalTarget = 0;
		return action;
	}
	
	private SportTargetAction() {}
	
	@Override
	public void parseResult(byte[] result) throws InvalidProtocolBufferException {
		this.pull = DeviceCommon.CommonBoolPull.parseFrom(result);
	}

	@Override
	public byte[] buildPayload() {
		SportTargetPush build = SportTargetPush.newBuilder()
				.setStepsTarget(stepsTarget)
				.setMetresTarget(metresTarget)
				.setKcalTarget(kcalTarget)
				.build();
		return build.toByteArray();
	}
	
	@Override
	public int getCmdId() {
		return 0x19;
	}

	@Override
	protected Object getResult() {
		if (pull != null) {
			return pull.getIsSuc();
		}
		return false;
	}

}
