/*
 * Callback for a BLE request result: status is zero on success or one of the negative codes below,
 * with a typed payload.
 */
package com.zalvelio.sportwatch.ble.callback;

public interface OnBleRequestCallback<T> {
    
	int STATUS_SUCEESS = 0;
	int STATUS_FAIL = -1;
	int STATUS_INVALID_PARAMS = -2;
    int STATUS_FAIL_DEVICE_SPORTING = -3;
	int STATUS_INVALID_DEVICE = -4;

	void onCallback(int status, T data);
}
