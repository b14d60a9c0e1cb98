package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvelio.protocbuf.entity.DeviceInfo;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectTest extends WatchTest {

    @Test
    public void olderWatchConnectsAfterTheTypeRequest() {
        // Battery and firmware are set before connecting, because setup reads them during the
        // connect.
        WatchStandIn watch = olderWatch();
        watch.setBattery(80);
        watch.setFirmware("V1.2");
        List<Integer> battery = Collections.synchronizedList(new ArrayList<>());
        manager.addOnDeviceBatteryListener(battery::add);
        BluetoothDeviceSearchResult result = connect(watch);
        assertTrue(manager.isChannelWriteEnable());
        assertEquals("S2", result.getRealType());
        // The first data write is the type request.
        assertArrayEquals(reply("C"), watch.written(WatchStandIn.DATA).get(0));
        assertTrue("battery read in the setup", battery.contains(80));
    }

    @Test
    public void e2WatchConnectsAfterNoPairAndDeviceInfo() {
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:88", "E2_5678");
        byte[] pull = DeviceInfo.DeviceInfoPull.newBuilder().setType(DeviceInfo.DT.E2).build().toByteArray();
        // Answers only frames that start with 'A', and echoes byte 1 of the request into its
        // reply.
        watch.setResponder(data -> data[0] == 'A' ? e2Reply(data[1], 1, pull) : Collections.emptyList());
        BluetoothDeviceSearchResult result = connect(watch);
        assertTrue(manager.isChannelWriteEnable());
        assertEquals("E2", result.getRealType());
        // The E2 setup first writes NOPAIR to the DFU characteristic.
        assertArrayEquals(reply("NOPAIR"), watch.written(WatchStandIn.DFU).get(0));
        byte[] request = watch.written(WatchStandIn.DATA).get(0);
        byte[] push = DeviceInfo.DeviceInfoPush.newBuilder().setOnlyReturnType(false).setPairCode("").setIsFast(false)
                .build().toByteArray();
        // The device-info request reuses byte 1 of the frame that was written, so it is compared
        // against a frame built with that same byte.
        assertArrayEquals(e2Frame(request[1], 1, push), request);
    }

    @Test
    public void globalListenerHearsStateAndDisconnect() {
        List<Integer> global = Collections.synchronizedList(new ArrayList<>());
        manager.registerGlobalListener((code, result) -> global.add(code));
        // Registering reports the current state at once, -1 before any connect.
        assertEquals("current state at once", Collections.singletonList(-1), global);
        WatchStandIn watch = olderWatch();
        BluetoothDeviceSearchResult result = connect(watch);
        // A connect adds code 0, so there is no duplicate -1 between the two.
        assertEquals(Arrays.asList(-1, 0), global);
        assertSame(result, manager.getBluetoothDeviceSearchResult());
        manager.disconnect();
        assertTrue(waitFor(() -> global.size() == 3, 2000));
        // Disconnecting adds a third code, -1.
        assertEquals(-1, (int) global.get(2));
        assertFalse(manager.isChannelWriteEnable());
        assertFalse(watch.isConnected());
    }

    @Test
    public void watchNeverAnsweringTheTypeRequestFails() {
        manager.setBluetoothOptions(new BluetoothOptions(500, 1));
        WatchStandIn watch = new WatchStandIn("00:11:22:33:44:55", "S2_1234");
        BluetoothDeviceSearchResult found = find(watch);
        List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        // The connect is started by hand, without the connect helper that waits for success.
        manager.connect(found, (code, result) -> codes.add(code), true);
        assertTrue(waitFor(() -> !codes.isEmpty(), 10000));
        assertEquals(Collections.singletonList(-1), codes);
        assertFalse(manager.isChannelWriteEnable());
        assertEquals("first request and three retries", 4, watch.written(WatchStandIn.DATA).size());

        // The retries count afresh for the next connect: a watch answering only the second request connects.
        WatchStandIn slow = new WatchStandIn("00:11:22:33:44:66", "S2_5678");
        AtomicInteger typeRequests = new AtomicInteger();
        // Ignores the first type request and answers only from the second one on, so the connect
        // succeeds only if retries run again.
        slow.setResponder(data -> typeRequests.incrementAndGet() > 1
                ? Collections.singletonList(typeReply(1)) : Collections.emptyList());
        List<Integer> again = Collections.synchronizedList(new ArrayList<>());
        manager.connect(find(slow), (code, result) -> again.add(code), true);
        assertTrue(waitFor(() -> !again.isEmpty(), 10000));
        assertEquals(Collections.singletonList(0), again);
    }
}
