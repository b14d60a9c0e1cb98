package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;

import java.util.Collections;

public class ConnectTest extends WatchTest {

    @Test
    public void olderWatchConnectsAfterTheTypeRequest() {
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:55", "S2_1234");
        watch.setBattery(80);
        watch.setFirmware("V1.2");
        watch.setResponder(data -> data[0] == 'C' ? Collections.singletonList(typeReply(1)) : Collections.emptyList());
        BluetoothDeviceSearchResult result = connect(watch);
        assertTrue(manager.isChannelWriteEnable());
        assertEquals("S2", result.getRealType());
    }
}
