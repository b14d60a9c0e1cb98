/*
 * Filters invalid points from a GPS locus on a worker thread. It then passes the same holder and
 * the original status to the callback on the main thread.
 */
package com.zalvelio.sportwatch.ble;

import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsLocusHolder;
import com.zalvelio.sportwatch.ble.util.GpsDataEntityFilter;

class GpsLocusFilterThread extends Thread {
    final OnBleRequestCallback<FileGpsLocusHolder> outer;
    final FileGpsLocusHolder locus;
    final int status;
    GpsLocusFilterThread(OnBleRequestCallback<FileGpsLocusHolder> outer,FileGpsLocusHolder locus,int status){
        this.outer = outer;
        this.locus = locus;
        this.status = status;
    }
    @Override
    public void run() {
        // The return value is not used, and the same locus object is delivered afterwards.
        GpsDataEntityFilter.filterInvalidGpsLocus(locus);
        BleManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // With a null callback the filtering still runs, but nothing is delivered.
                if (outer != null) {
                    outer.onCallback(status, locus);
                }
            }
        });
    }
}
