/*
 * Sends the device nine notification on/off flags as one ANCSPush under command 18 and reads back
 * a boolean success reply. The factory copies each flag from the entity into a field, and
 * buildPayload packs all of them into the message. The base class frames the request, gathers the
 * reply and calls parseResult, and getResult turns the parsed reply into true or false.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.Settings;
import com.zalvelio.sportwatch.ble.entity.ANCSEntity;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 
 <pre>
 <b>ANCS设置：</b>
 发送 ANCSPush（来电、短信、微信、QQ、LinkedIn、Line、WhatsApp、Skype、其他 提醒开关），返回 CommonBoolPull（isSuc：成功/失败）
 </pre>
 */
public class AncsSettingsAction extends BaseE2Action {
	/**
	 * Every flag starts off and is overwritten by create; instances come only from create because
	 * the constructor is private.
	 */
	private boolean callReminder = false;
	private boolean msgReminder = false;
	private boolean wechatReminder = false;
	private boolean qqReminder = false;
	private boolean linkedInReminder = false;
	private boolean lineReminder = false;
	private boolean whatsAppReminder = false;
	private boolean skypeReminder = false;
	private boolean otherReminder = false;
	
	private DeviceCommon.CommonBoolPull pullResult;
	
	private AncsSettingsAction() {}
	
	public static AncsSettingsAction create(ANCSEntity ancsEntity) {
		AncsSettingsAction action = new AncsSettingsAction();
		action.callReminder = ancsEntity.isCallIsOpen();
		action.msgReminder = ancsEntity.isMsgIsOpen();
		action.wechatReminder = ancsEntity.isWechatIsOpen();
		action.qqReminder = ancsEntity.isQQIsOpen();
		action.linkedInReminder = ancsEntity.isLinkedInIsOpen();
		action.lineReminder = ancsEntity.isLineIsOpen();
		action.whatsAppReminder = ancsEntity.isWhatAppIsOpen();
		action.skypeReminder = ancsEntity.isSkypeIsOpen();
		action.otherReminder = ancsEntity.isOthersIsOpen();
		return action;
	}
	
	@Override
	public void parseResult(byte[] payload) throws InvalidProtocolBufferException {
		pullResult = DeviceCommon.CommonBoolPull.parseFrom(payload);
	}

	@Override
	public byte[] buildPayload() {
		return Settings.ANCSPush.newBuilder()
				.setCallsReminder(callReminder)
				.setMessageReminder(msgReminder)
				.setWechatReminder(wechatReminder)
				.setQqReminder(qqReminder)
				.setLinkedinReminder(linkedInReminder)
				.setLineReminder(lineReminder)
				.setWhatsappReminder(whatsAppReminder)
				.setSkypeReminder(skypeReminder)
				.setOtherReminder(otherReminder)
				.build().toByteArray();
	}

	@Override
	public int getCmdId() {
		return 18;
	}

	@Override
	protected Object getResult() {
		// Gives false, not null, when nothing was parsed, so the base class reports success
		// carrying false instead of taking its failure path.
		return pullResult != null && pullResult.getIsSuc();
	}

}
