/*
 * Asks the device for its file count as command 40. It sends an empty FileCountPush, parses the
 * reply bytes as FileCountPull, logs the result and returns it from getResult. Instances are built
 * only through create.
 */
package com.zalvelio.sportwatch.ble.request.data;

import app.logging.StringLog;

import com.zalvelio.protocbuf.entity.FileCount;
import com.zalvelio.sportwatch.ble.action.BaseE2Action;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.google.protobuf.InvalidProtocolBufferException;

public class FileCountRequest extends BaseE2Action {
    private FileCount.FileCountPull result;

    private FileCountRequest() {
    }

    public static FileCountRequest create() {
        return new FileCountRequest();
    }

    @Override
    public void parseResult(byte[] value) throws InvalidProtocolBufferException {
        // Malformed bytes throw InvalidProtocolBufferException before the assignment, so result
        // keeps its earlier value, null if nothing was parsed.
        result = FileCount.FileCountPull.parseFrom(value);
        InnerLog.i(StringLog.newLog("NewGetFileCount result :").append(result).toString());
    }

    @Override
    public byte[] buildPayload() {
        return FileCount.FileCountPush.newBuilder().build().toByteArray();
    }

    @Override
    public int getCmdId() {
        return 40;
    }

    @Override
    protected Object getResult() {
        return result;
    }
}
