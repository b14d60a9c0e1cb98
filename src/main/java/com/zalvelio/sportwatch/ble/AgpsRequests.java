package com.zalvelio.sportwatch.ble;

import com.zalvelio.protocbuf.entity.Agps.AGPSLocationInfo;
import com.zalvelio.protocbuf.entity.Agps.AgpsFileType;
import com.zalvelio.protocbuf.entity.Agps.SetAGPSPull;
import com.zalvelio.sportwatch.ble.action.AgpsAction;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

public class AgpsRequests {
    /**
     * Sends one AGPS packet built from length bytes of data starting at position; returns
     * BleManager's send result.
     */
    public static boolean sendAgpsRequest(
            final int uid,
            int fileId,
            int packetsCount,
            final byte[] data,
            int position,
            int length,
            AGPSLocationInfo locationInfo,
            final AgpsFileType fileType,
            final OnBleRequestCallback<SetAGPSPull> callback) {

        final AgpsAction action = AgpsAction.create(uid, fileId, packetsCount, data, position, length, locationInfo, fileType);
        // The callback is attached before sending so the reply has somewhere to go.
        action.setCallback(callback);
        return BleManager.getInstance().sendRequest(action);
    }
}
