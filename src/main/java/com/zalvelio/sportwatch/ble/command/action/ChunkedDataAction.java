/*
 * Sends a prebuilt payload as-is and checks the watch's replies against it as text. ofPayload
 * stores the payload and works out how many chunks of ActionConfig.chunkSize it spans. Each reply
 * given to parseResult raises a counter and is added to the collected text while fewer replies
 * than chunks have arrived. The action counts as acknowledged once the collected text occurs
 * inside the payload text, and deliverResult then reports true or calls onFail.
 */
package com.zalvelio.sportwatch.ble.command.action;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.action.ActionConfig;
import com.zalvelio.sportwatch.ble.util.ByteUtil;

public class ChunkedDataAction extends BaseAction<Boolean> {

    private boolean acked = false;
    private byte[] payload;
    private int chunkCount = 0;
    private int receivedCount = 0;
    private String received = "";

    private ChunkedDataAction() {
    }

    public static ChunkedDataAction ofPayload(byte[] payload) {
        ChunkedDataAction action = new ChunkedDataAction();
        // The chunk count below is a ceiling division: a 45-byte payload with a chunk size of 20
        // gives 45 / 20 + 1 = 3, a 40-byte one gives exactly 2, and an empty payload gives 0.
        action.payload = payload;
        // number of chunks, rounded up
        action.chunkCount = ((payload.length % ActionConfig.chunkSize == 0)
                ? (payload.length / ActionConfig.chunkSize)
                : (payload.length / ActionConfig.chunkSize + 1));
        return action;
    }

    @Override
    public boolean isValidResult(byte[] data) {
        String string = ByteUtil.getString(payload);
        // A reply is valid when its decoded text appears anywhere inside the decoded payload, so
        // any fragment of the payload passes.
        if (string.contains(ByteUtil.getString(data))) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] buildRequestBytes() {
        return payload;
    }

    @Override
    public void fillData(byte[] data) {
    }

    @Override
    public void parseResult(byte[] data) {
        receivedCount++;
        String string = ByteUtil.getString(payload);
        if (receivedCount < chunkCount) {
            received += ByteUtil.getString(data);
        }
        if (string.contains(received)) {
            acked = true;
        }
    }

    @Override
    protected void deliverResult() {
        if (acked) {
            onSuccess(acked);
        } else {
            onFail();
        }
    }

    @Override
    public boolean isMultiResult() {
        return true;
    }

}
