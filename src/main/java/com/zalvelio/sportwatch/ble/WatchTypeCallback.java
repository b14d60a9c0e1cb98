/*
 * Handles the watch-type reply made while connecting. Code 0 stores the type derived from the
 * watch code on the owner's search result and moves on to the pending reads. Other codes add one
 * to the shared retryCount, rerunning the pending notifies while it is at most 3 and failing the
 * connection after that.
 */
package com.zalvelio.sportwatch.ble;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.protocol.action.entity.WatchTypeHolder;
import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;

class WatchTypeCallback implements OnBleRequestCallback {
   
    final BluetoothConnector owner;

    WatchTypeCallback(BluetoothConnector ble) {
        this.owner = ble;
    }

    @Override
    public void onCallback(int retCode, Object ret) {
        WatchTypeHolder holder = (WatchTypeHolder) ret;
        switch (retCode) {
            case 0:
                owner.searchResult.setRealType(EzonWatchUtils.getType(holder.getWatchCode()));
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
