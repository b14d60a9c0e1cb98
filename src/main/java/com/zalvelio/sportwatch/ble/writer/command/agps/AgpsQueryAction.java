/*
 * Sends only the AGPS header and reads two ints from the reply, at 6 and at 10, into the timestamp
 * entity. deliverResult always reports success; if doneLoop runs with no packet parsed, for
 * example after onWriteFailed, the entity keeps its initial values.
 */
package com.zalvelio.sportwatch.ble.writer.command.agps;

import com.zalvelio.sportwatch.ble.entity.AgpsTimestampEntity;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.command.BaseAction;

public class AgpsQueryAction extends BaseAction<AgpsTimestampEntity> {
    private String header = "AGPS";
    private AgpsTimestampEntity info = new AgpsTimestampEntity();

    private AgpsQueryAction() {
    }

    public static AgpsQueryAction create() {
        return new AgpsQueryAction();
    }

    @Override
    public boolean isValidResult(byte[] bt) {
        return BleUtils.byteArrayToString(bt, 4).equals(header);
    }

    @Override
    public void fillData(byte[] data) {
        for (int i = 0; i < header.length(); i++) {
            // Only bytes 0-3 are written; the rest stays as BleUtils.getByte returned it.
            data[i] = (byte) header.charAt(i);
        }
    }

    @Override
    public void parseResult(byte[] bt) {
        // Each packet overwrites both fields, so the last packet parsed wins.
        info.setAgpsTime(ByteUtil.getInt(bt, 6));
        info.setAgpsCalTime(ByteUtil.getInt(bt, 10));
    }

    @Override
    protected void deliverResult() {
        onSuccess(info);
    }
}
