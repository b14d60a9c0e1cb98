/*
 * Sends a prebuilt SwitchSettingPush as command 83 and turns the device's CommonBoolPull reply
 * into a Boolean result. The payload is the message's own bytes, with nothing added.
 */
package com.zalvelio.sportwatch.ble.request.settings;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.Settings;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 开关项
 */
public class SwitchSettingRequest extends BaseE2Action {

    private Settings.SwitchSettingPush settings;
    private DeviceCommon.CommonBoolPull result;

    private SwitchSettingRequest() {
    }

    public static SwitchSettingRequest create(Settings.SwitchSettingPush settings) {
        SwitchSettingRequest req = new SwitchSettingRequest();
        req.settings = settings;
        return req;
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        result = DeviceCommon.CommonBoolPull.parseFrom(value);
    }

    @Override
    public byte[] buildPayload() {
        // settings must be non-null, because create stores whatever it is given.
        return settings.toByteArray();
    }

    @Override
    public int getCmdId() {
        return 83;
    }

    @Override
    protected Object getResult() {
        // Before any reply parses, result is null and this yields false, so no reply and a
        // rejected setting look the same.
        return result != null ? result.getIsSuc() : false;
    }
}
