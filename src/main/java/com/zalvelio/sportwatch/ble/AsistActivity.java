/*
 * Bridge activity that lets a statically registered BluetoothEnableHelper start its enable request
 * from a real Activity, then passes the result back to it after a short delay and closes.
 */
package com.zalvelio.sportwatch.ble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class AsistActivity extends Activity {

    /**
     * Static so it can be set before the activity starts; with none set, both onCreate and
     * onActivityResult just finish.
     */
    private static BluetoothEnableHelper callback;

    public static void setCallback(BluetoothEnableHelper c) {
        callback = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == callback) {
            finish();
        } else {
            callback.startEnableActivity(this);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (null == callback) {
            finish();
        } else {
            callback.onActivityReturned();
            if (requestCode == 999) {

                // The result is passed on after 50 ms when the user accepted and after 2000 ms
                // otherwise.
                int timeDelay = (resultCode == Activity.RESULT_OK) ? 50 : 2000;
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Checked again because setCallback may have replaced or cleared the
                        // callback during the delay.
                        if (null != callback) {
                            callback.onActivityResult(requestCode, resultCode, data);
                        }
                        AsistActivity.this.finish();

                    }
                }, timeDelay);

            }
        }
    }
}
