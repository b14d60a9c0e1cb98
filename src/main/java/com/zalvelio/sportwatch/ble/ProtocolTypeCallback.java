/*
 * Handles the reply to a device-info request made while connecting. On code 0 the reported device
 * type and protocol name are mapped to a type string, stored on the owner's search result, and the
 * pending reads continue. Any other code adds one to the owner's retryCount: while it is at most 3
 * the pending notifies run again, and once it passes 3 the connection fails.
 */
package com.zalvelio.sportwatch.ble;

import com.zalvelio.protocbuf.entity.DeviceInfo;
import com.zalvelio.protocbuf.entity.DeviceInfo.DeviceInfoPull;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;

class ProtocolTypeCallback implements OnBleRequestCallback {
   
    final BluetoothConnector owner;
    final String protocolName;

    ProtocolTypeCallback(BluetoothConnector ble,String protocolName) {
        this.owner = ble;
        this.protocolName = protocolName;
    }

    @Override
    public void onCallback(int callBackCode, Object result) {
    	// The cast happens before the code check; the result is only used when the code is 0.
    	DeviceInfoPull mDeviceInfoPull = (DeviceInfoPull) result;
        switch (callBackCode) {
            case 0:
            	DeviceInfo.DT deviceType = mDeviceInfoPull.getType();
            	String realType = EzonWatchUtils.getNewProtocolType(deviceType, protocolName);
            	owner.searchResult.setRealType(realType);
	            owner.processPendingReads();
                return;
            default:
                owner.retryCount = owner.retryCount + 1;
                if (owner.retryCount <= 3) {
                    owner.processPendingNotifies();
                    return;
                } else {
                    owner.failConnection();
                    return;
                }
        }
    }
}
