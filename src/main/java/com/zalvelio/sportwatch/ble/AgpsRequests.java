/*
 * Packs one AGPS chunk with its index, length, update time, cache days, file CRC, location and
 * file type into an AgpsAction and hands it to the BleManager singleton.
 */
package com.zalvelio.sportwatch.ble;

import com.zalvelio.protocbuf.entity.Agps.AGPSLocationInfo;
import com.zalvelio.protocbuf.entity.Agps.AgpsFileType;
import com.zalvelio.protocbuf.entity.Agps.SetAGPSPull;
import com.zalvelio.sportwatch.ble.action.AgpsAction;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;

public class AgpsRequests {
    /**
     * Sends one SetAGPSPush built from these fields; returns BleManager's send result.
     */
    public static boolean sendAgpsRequest(
            final int index,
            int length,
            int agpsUpdateTime,
            final byte[] data,
            int cacheDay,
            int fullFileCrc,
            AGPSLocationInfo locationInfo,
            final AgpsFileType fileType,
            final OnBleRequestCallback<SetAGPSPull> callback) {

        final AgpsAction action = AgpsAction.create(index, length, agpsUpdateTime, data, cacheDay, fullFileCrc, locationInfo, fileType);
        // The callback is attached before sendRequest so the action already carries it when
        // BleManager takes it over; the reply it receives is typed as SetAGPSPull.
        action.setCallback(callback);
        return BleManager.getInstance().sendRequest(action);
    }
}
