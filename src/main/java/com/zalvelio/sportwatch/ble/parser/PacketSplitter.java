/*
 * Splits one received buffer into separate packets; BluetoothDataParser posts each non-null packet
 * it returns to the sink.
 */
package com.zalvelio.sportwatch.ble.parser;

public interface PacketSplitter {
	
	byte[][] splitPackets(byte[] data);
	
}
