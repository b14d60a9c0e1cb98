/*
 * Receives scan progress: statusCode is one of the search phases or a negative error, passed with
 * the device result.
 */
package com.zalvelio.sportwatch.ble.callback;

public interface OnBluetoothDeviceSearchListener {
	int SEARCHING_READY = 0;
	int SEARCHING_PERFORM = 1;
	int SEARCHING_DONE = 2;
	int SEARCHING_CANCEL = 3;
	int SEARCH_ERROR_BLUETOOTH_OPENFAIL = -2;

	void onSearch(int statusCode,	BluetoothDeviceSearchResult deviceResult);
}
