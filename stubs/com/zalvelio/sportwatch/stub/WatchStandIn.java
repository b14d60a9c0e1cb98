/*
 * Stand-in for the sport watch: a plain Bluetooth LE peripheral on Robolectric's Bluetooth shadows.
 * The real watch is a device that can't be had here. This knows only its GATT layout, not its
 * protocol: every reply to a write on the data characteristic comes from the run's responder.
 */
package com.zalvelio.sportwatch.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class WatchStandIn {

    public static final UUID DATA_SERVICE = uuid("ffb0");
    public static final UUID DATA = uuid("ffb2");
    public static final UUID COMMAND = uuid("ffb4");
    public static final UUID ATTRIBUTE = uuid("ffb5");
    public static final UUID DFU = uuid("ffb6");
    public static final UUID SPORT_HR = uuid("ffb8");
    public static final UUID ECG = uuid("ffb9");
    public static final UUID HEART_RATE_SERVICE = uuid("180d");
    public static final UUID HEART_RATE = uuid("2a37");
    public static final UUID BATTERY_SERVICE = uuid("180f");
    public static final UUID BATTERY = uuid("2a19");
    public static final UUID DEVICE_INFO_SERVICE = uuid("180a");
    public static final UUID FIRMWARE = uuid("2a26");
    private static final UUID CLIENT_CONFIG = uuid("2902");

    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, List<byte[]>> written = new HashMap<>();
    private Function<byte[], List<byte[]>> responder = data -> Collections.emptyList();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** A watch with the whole GATT layout but the characteristics given in {@code leftOut}. */
    public WatchStandIn(String address, String name, UUID... leftOut) {
        device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        List<UUID> absent = List.of(leftOut);
        addService(DATA_SERVICE, absent, DATA, COMMAND, ATTRIBUTE, DFU, SPORT_HR, ECG);
        addService(HEART_RATE_SERVICE, absent, HEART_RATE);
        addService(BATTERY_SERVICE, absent, BATTERY);
        addService(DEVICE_INFO_SERVICE, absent, FIRMWARE);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Reports the watch to every active LE scan, as Android's scanner would. */
    public void advertise(int rssi) {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        byte[] nameBytes = device.getName() == null ? new byte[0] : device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        // Every active scan gets the result, whatever scan filters it was started with, unlike
        // Android's scanner, which reports a device only to scans whose filters it matches.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null) {
                continue;
            }
            // A scan with a report delay gets a one-item batch at once, whereas Android holds
            // results and delivers them in batches after the delay; every other scan gets
            // CALLBACK_TYPE_ALL_MATCHES, whatever callback type its settings ask for.
            if (scan.scanSettings() != null && scan.scanSettings().getReportDelayMillis() > 0) {
                callback.onBatchScanResults(Collections.singletonList(result));
            } else {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Sets the value a read of the characteristic answers; null leaves the read unanswered. */
    public void setReadValue(UUID characteristic, byte[] value) {
        characteristics.get(characteristic).setValue(value);
    }

    public void setBattery(int level) {
        setReadValue(BATTERY, new byte[] {(byte) level});
    }

    public void setFirmware(String revision) {
        setReadValue(FIRMWARE, revision.getBytes(StandardCharsets.UTF_8));
    }

    /** Written bytes in, reply packets out; the replies go back as data notifications. */
    public void setResponder(Function<byte[], List<byte[]>> responder) {
        this.responder = responder;
    }

    /** Every value written on the characteristic so far, in order. */
    public List<byte[]> written(UUID characteristic) {
        synchronized (written) {
            return new ArrayList<>(written.getOrDefault(characteristic, Collections.emptyList()));
        }
    }

    public void clearWritten() {
        synchronized (written) {
            written.clear();
        }
    }

    /** Sends a notification on the characteristic. */
    public void pushNotification(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic target = characteristics.get(characteristic);
        // The notification reaches the app whether or not it has enabled notifications through the
        // client configuration descriptor, unlike a Bluetooth LE peripheral, which sends
        // notifications only after that descriptor has been written to enable them.
        deliver(() -> {
            target.setValue(value);
            app.onCharacteristicChanged(gatt, target);
        });
    }

    /** Drops the link, as when the watch goes out of range. */
    public void dropLink() {
        deliver(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        app = shadowGatt.getGattCallback();
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        // Callbacks come later on the main looper, as from the Bluetooth stack, and none after close.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                deliver(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                deliver(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                deliver(() -> app.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                deliver(() -> app.onCharacteristicRead(g, characteristic, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                synchronized (written) {
                    written.computeIfAbsent(characteristic.getUuid(), k -> new ArrayList<>()).add(value);
                }
                deliver(() -> app.onCharacteristicWrite(g, characteristic, status));
                if (characteristic.getUuid().equals(DATA)) {
                    for (byte[] reply : responder.apply(value)) {
                        pushNotification(DATA, reply);
                    }
                }
            }
        });
        deliver(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    private void deliver(Runnable callback) {
        main.post(() -> {
            if (gatt != null && !shadowOf(gatt).isClosed()) {
                callback.run();
            }
        });
    }

    private void addService(UUID serviceUuid, List<UUID> absent, UUID... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristicUuids) {
            if (absent.contains(characteristicUuid)) {
                continue;
            }
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            characteristics.put(characteristicUuid, characteristic);
        }
        if (!service.getCharacteristics().isEmpty()) {
            services.add(service);
        }
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
