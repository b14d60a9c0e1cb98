/*
 * Builds the command-1 device-info request, optionally carrying a pairing code for the watch, and
 * keeps the DeviceInfoPull it gets back. create fixes the code once, buildPayload reads it every
 * time a payload is built, and parseResult must run before getResult gives anything.
 */
package com.zalvelio.sportwatch.ble.action;

import android.text.TextUtils;

import com.zalvelio.protocbuf.entity.DeviceInfo.DeviceInfoPull;
import com.zalvelio.protocbuf.entity.DeviceInfo.DeviceInfoPush;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.google.protobuf.InvalidProtocolBufferException;

import java.security.SecureRandom;

public class PairCodeAction extends BaseE2Action {
	/**
	 * Shared by all instances, so create does not set up a new generator on each call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private DeviceInfoPull pull;
	private static String DIGITS = "0123456789";
	/**
	 * Stays empty when create is called with false, and the empty string is then also what
	 * getResult returns after a reply.
	 */
	private String pairCode = "";
	private boolean isFast = false;

	/**
	 * When showPairCode is true, builds a 4-digit code, each digit drawn independently from
	 * SecureRandom. Leading zeros are kept, as in "0427". Otherwise pairCode stays empty.
	 */
	public static PairCodeAction create(boolean showPairCode) {
		PairCodeAction action = new PairCodeAction();
		if(showPairCode){
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				b.append(DIGITS.charAt(RANDOM.nextInt(DIGITS.length())));
			}
			action.pairCode = b.toString();
		}
		return action;
	}

	private PairCodeAction() {}

	@Override
	public void parseResult(byte[] result) throws InvalidProtocolBufferException {
		// A malformed reply throws before the assignment, so pull keeps its earlier value and
		// getResult stays null if nothing was parsed yet.
		this.pull = DeviceInfoPull.parseFrom(result);
	}

	@Override
	public byte[] buildPayload() {
		DeviceInfoPush.Builder builder = DeviceInfoPush.newBuilder().setOnlyReturnType(false);
		// An empty code leaves the field unset instead of sending "".
		if(!TextUtils.isEmpty(pairCode)){
			builder.setPairCode(pairCode);
		}
		DeviceInfoPush push = builder.setIsFast(isFast).build();
		InnerLog.innerInfo("DeviceInfoPush :" + push);
		return push.toByteArray();
	}

	@Override
	public int getCmdId() {
		return 1;
	}

	@Override
	protected Object getResult() {
		// Returns the locally generated pair code, not data from the reply. Null only until a
		// reply has been parsed.
		if(this.pull != null){
			return pairCode;
		}
		return null;
	}
}
