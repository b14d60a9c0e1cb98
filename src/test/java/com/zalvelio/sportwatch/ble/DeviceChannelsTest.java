package com.zalvelio.sportwatch.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnDeviceBatteryListener;
import com.zalvelio.sportwatch.ble.callback.OnHeartRateListener;
import com.zalvelio.sportwatch.stub.WatchStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class DeviceChannelsTest extends WatchTest {

    /**
     * The standard Client Characteristic Configuration descriptor; the library writes the
     * enable-notification value into it.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** An older watch (S2) that answers the type request and, when asked, the weight setting. */
    private static WatchStandIn olderWatch(String address, UUID... leftOut) {
        WatchStandIn watch = new WatchStandIn(address, "S2_1234", leftOut);
        if (!Arrays.asList(leftOut).contains(WatchStandIn.BATTERY)) {
            watch.setBattery(80);
        }
        if (!Arrays.asList(leftOut).contains(WatchStandIn.FIRMWARE)) {
            watch.setFirmware("V1.2");
        }
        // Answers the type request ('C') and the weight setting ('U','W'); every other frame goes
        // unanswered.
        watch.setResponder(data -> data[0] == 'C' ? Collections.singletonList(typeReply(1))
                : data[0] == 'U' && data[1] == 'W' ? Collections.singletonList(reply("UWOK"))
                : Collections.emptyList());
        return watch;
    }

    /** Whether the library wrote "enable notifications" into the characteristic's client configuration. */
    private static boolean subscribed(WatchStandIn watch, UUID service, UUID characteristic) {
        // Reads the descriptor of the first GATT connection the shadowed device opened.
        byte[] config = shadowOf(watch.getDevice()).getBluetoothGatts().get(0).getService(service)
                .getCharacteristic(characteristic).getDescriptor(CLIENT_CONFIG).getValue();
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config);
    }

    private static <T> List<T> list() {
        return Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Runs the main looper's due tasks one by one, without moving the clock, until the condition holds. Unlike
     * waitFor it can stop between two write acknowledgements, each of which is one task.
     */
    private static boolean stepUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Capped at 5000 steps. When the looper is idle it sleeps 1 ms and lets background work
        // post more tasks, without running anything early.
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            if (main.isIdle()) {
                Thread.sleep(1);
            } else {
                main.runOneTask();
            }
        }
        return condition.getAsBoolean();
    }

    @Test
    public void batteryLevelReachesListenersOnTheMainThread() {
        WatchStandIn watch = olderWatch("00:11:22:33:44:01");
        connect(watch);
        // Set after the connect, so the 64 delivered below comes from a read made when the
        // listener is added, not from the setup read of 80.
        watch.setBattery(64);
        List<Integer> levels = list();
        List<Boolean> onMain = list();
        OnDeviceBatteryListener listener = level -> {
            levels.add(level);
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        };
        manager.addOnDeviceBatteryListener(listener);
        assertTrue(waitFor(() -> levels.size() == 1, 1000));
        assertTrue(subscribed(watch, WatchStandIn.BATTERY_SERVICE, WatchStandIn.BATTERY));
        watch.setBattery(55);
        manager.readBatteryValue();
        assertTrue(waitFor(() -> levels.size() == 2, 1000));
        // The notified byte is read unsigned: 200, not -56.
        watch.pushNotification(WatchStandIn.BATTERY, new byte[] {(byte) 200});
        assertTrue(waitFor(() -> levels.size() == 3, 1000));
        manager.removeOnDeviceBatteryListener(listener);
        // After removal, neither this read nor this notification may reach the listener.
        manager.readBatteryValue();
        watch.pushNotification(WatchStandIn.BATTERY, new byte[] {30});
        // Only waits the full 200 ms, to give any late delivery time to arrive.
        waitFor(() -> false, 200);
        assertEquals(Arrays.asList(64, 55, 200), levels);
        assertEquals(Arrays.asList(true, true, true), onMain);
    }

    @Test
    public void batteryIsMinusOneWithoutCharacteristicOrReply() {
        List<Integer> levels = list();
        manager.addOnDeviceBatteryListener(levels::add);
        // With no battery characteristic, the read reports -1 at once.
        connect(olderWatch("00:11:22:33:44:02", WatchStandIn.BATTERY));
        manager.readBatteryValue();
        assertTrue(waitFor(() -> levels.size() == 1, 1000));

        WatchStandIn silent = olderWatch("00:11:22:33:44:03");
        silent.setReadValue(WatchStandIn.BATTERY, null);
        connect(silent);
        manager.readBatteryValue();
        // For a read that never gets a value, nothing arrives within 2.9 s, then -1 arrives within
        // 0.2 s more.
        waitFor(() -> false, 2900);
        assertEquals(1, levels.size());
        assertTrue(waitFor(() -> levels.size() == 2, 200));
        assertEquals(Arrays.asList(-1, -1), levels);
    }

    @Test
    public void versionIsTheRevisionCachedAtConnectOrReadAgain() {
        List<String> versions = list();
        manager.addOnDeviceVersionListener(versions::add);
        WatchStandIn watch = olderWatch("00:11:22:33:44:04");
        connect(watch);
        watch.setFirmware("V2.0");
        // The version read at connect (V1.2) is cached, so changing the firmware afterwards does
        // not change the result.
        manager.readDeviceVersion();
        assertTrue(waitFor(() -> versions.size() == 1, 1000));

        WatchStandIn unread = olderWatch("00:11:22:33:44:05");
        unread.setReadValue(WatchStandIn.FIRMWARE, null);
        connect(unread);
        // The read at connect got no value, so the library reads again and gets V1.3.
        unread.setFirmware("V1.3");
        manager.readDeviceVersion();
        assertTrue(waitFor(() -> versions.size() == 2, 1000));
        assertEquals(Arrays.asList("V1.2", "V1.3"), versions);
    }

    @Test
    public void versionIsEmptyWithoutFirmwareCharacteristic() {
        List<String> versions = list();
        manager.addOnDeviceVersionListener(versions::add);
        connect(olderWatch("00:11:22:33:44:06", WatchStandIn.FIRMWARE));
        manager.readDeviceVersion();
        assertTrue(waitFor(() -> versions.size() == 1, 1000));
        // With no firmware characteristic, the version is an empty string.
        assertEquals("", versions.get(0));
    }

    @Test
    public void heartRateNotificationReachesListenerUntilRemoved() {
        WatchStandIn watch = olderWatch("00:11:22:33:44:07");
        BluetoothDeviceSearchResult result = connect(watch);
        assertTrue(subscribed(watch, WatchStandIn.HEART_RATE_SERVICE, WatchStandIn.HEART_RATE));
        List<Integer> rates = list();
        List<BluetoothDeviceSearchResult> from = list();
        OnHeartRateListener listener = (device, bpm) -> {
            from.add(device);
            rates.add(bpm);
        };
        manager.addOnHeartRateListener(listener);
        // Flags byte 0 means the rate is one unsigned byte, so 172 arrives as 172.
        watch.pushNotification(WatchStandIn.HEART_RATE, new byte[] {0x00, (byte) 172});
        assertTrue(waitFor(() -> rates.size() == 1, 1000));
        manager.removeOnHeartRateListener(listener);
        watch.pushNotification(WatchStandIn.HEART_RATE, new byte[] {0x00, 90});
        waitFor(() -> false, 200);
        assertEquals(Collections.singletonList(172), rates);
        // The listener gets the same search result the connect returned.
        assertSame(result, from.get(0));
    }

    @Test
    public void ecgNotificationGivesTheShortsFromByteTwo() {
        WatchStandIn watch = olderWatch("00:11:22:33:44:08");
        connect(watch);
        assertTrue(subscribed(watch, WatchStandIn.DATA_SERVICE, WatchStandIn.ECG));
        List<List<Integer>> samples = list();
        manager.addEcgListener((device, ecgs) -> samples.add(ecgs));
        byte[] packet = new byte[20];
        packet[0] = 0x55;
        packet[2] = 0x01;
        packet[3] = 0x02;
        packet[4] = (byte) 0xff;
        packet[5] = (byte) 0xfe;
        packet[19] = 0x07;
        watch.pushNotification(WatchStandIn.ECG, packet);
        assertTrue(waitFor(() -> samples.size() == 1, 1000));
        // Bytes 2..19 are read as nine big-endian signed shorts: 01 02 gives 0x0102, ff fe gives
        // -2, and bytes 18,19 give 7. Bytes 0 and 1 are not part of the samples.
        assertEquals(Arrays.asList(0x0102, -2, 0, 0, 0, 0, 0, 0, 7), samples.get(0));
    }

    @Test
    public void sportHrIntervalChannelIsSubscribedAndHeartPacketsArrive() {
        // Enabled before the connect, so the subscription happens during setup.
        manager.enableCharacteristicChannel(BLEManager.CHANNEL_SPORT_HR_INTERVAL);
        WatchStandIn watch = olderWatch("00:11:22:33:44:09");
        connect(watch);
        assertTrue(subscribed(watch, WatchStandIn.DATA_SERVICE, WatchStandIn.SPORT_HR));
        List<int[]> intervals = list();
        manager.addOnSportHRIntervalListener((device, interval, time) -> intervals.add(new int[] {interval, time}));
        // A HEART packet with 3 and 200 gives interval 3 and time 200.
        watch.pushNotification(WatchStandIn.SPORT_HR, reply("HEART", 3, 200));
        assertTrue(waitFor(() -> intervals.size() == 1, 1000));
        assertArrayEquals(new int[] {3, 200}, intervals.get(0));
    }

    @Test
    public void writeQueueCountsWrittenBytesAndClearMsgDropsWhatIsQueued() throws InterruptedException {
        WatchStandIn watch = olderWatch("00:11:22:33:44:0A");
        connect(watch);
        List<Integer> codes = list();
        // 45 bytes go out as chunks of 20, 20 and 5.
        byte[] payload = new byte[45];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) ('a' + i % 26);
        }
        BluetoothLERequest.userSetWeight(70, (code, ok) -> codes.add(code));
        BluetoothLERequest.transData(0, payload, (code, ok) -> codes.add(code));
        BluetoothLERequest.userSetHeight(170, (code, ok) -> codes.add(code));
        // The payload goes out only after the weight reply, so the height request is queued by then. Written:
        // type request, weight setting, then the first two of the payload's three chunks.
        assertTrue(stepUntil(() -> watch.written(WatchStandIn.DATA).size() == 4));
        // Called while the third chunk and the height request are still queued.
        manager.clearMsg();
        assertTrue(waitFor(() -> codes.size() == 3, 1000));
        waitFor(() -> false, 500);
        // The weight request succeeded (0), and the dropped data transfer and height request both
        // report -1.
        assertEquals(Arrays.asList(0, -1, -1), codes);
        List<byte[]> written = watch.written(WatchStandIn.DATA);
        assertEquals(4, written.size());
        assertArrayEquals(reply("UW", 70), written.get(1));
        assertArrayEquals(Arrays.copyOfRange(payload, 0, 20), written.get(2));
        assertArrayEquals(Arrays.copyOfRange(payload, 20, 40), written.get(3));
        // Counts only the bytes of the four frames that were actually written; the dropped third
        // chunk is not included.
        assertEquals(80, manager.getWriteDataLen());
    }
}
