/*
 * Asks the user to switch Bluetooth on through a helper activity and reports the result to a
 * callback. requestEnable stores the callback, registers the manager's shared helper with
 * AsistActivity and starts that activity. startEnableActivity opens the system enable dialog with
 * request code 999. onActivityResult matches that code and posts the adapter's current state to
 * the callback's state handler.
 */
package com.zalvelio.sportwatch.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zalvelio.sportwatch.ble.listener.BleProtocol;

public class BluetoothEnableHelper {

    private BleProtocol callback;
    private boolean requesting = false;

    protected BluetoothEnableHelper() {
    }

    public void requestEnable(BleProtocol callback) {
        // The callback is replaced even while a request is pending, so the latest caller gets the
        // result.
        this.callback = callback;
        if (requesting) {
            return;
        }
        // Stays true until a matching result arrives, so repeated calls start no second activity.
        requesting = true;
        AsistActivity.setCallback(BleManager.getInstance().getEnableHelper());
        Intent intent = new Intent(BleManager.getApplication(), AsistActivity.class);
        // An Application context has no task, so the activity needs its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BleManager.getApplication().startActivity(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == getRequestCode()) {
            requesting = false;
            // The result code is ignored; the adapter's actual state decides true or false.
            if (BleManager.getInstance().isBluetoothEnabled()) {
                // The callback must be a CallbackBinder for this cast to succeed.
                CallbackBinder binder = (CallbackBinder) callback;
                binder.controller.stateHandler.post(new StateRunnable(binder, true));
            } else {
                CallbackBinder binder = (CallbackBinder) callback;
                binder.controller.stateHandler.post(new StateRunnable(binder, false));
            }
        }
    }

    public void onActivityReturned() {
    }

    public void startEnableActivity(Activity activity) {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableIntent, getRequestCode());
    }

    public int getRequestCode() {
        return 999;
    }
}
