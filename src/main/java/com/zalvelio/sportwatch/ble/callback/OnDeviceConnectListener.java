/*
 * Reports a connection outcome, zero for connected and minus one for failure, with the device
 * concerned.
 */
package com.zalvelio.sportwatch.ble.callback;

public interface OnDeviceConnectListener {
	 int DEVICE_CONNECTED = 0;
	 int DEVICE_CONNECT_FAIL = -1;

	 
	 void onConnect(int code, BluetoothDeviceSearchResult searchResult);
}
