/*
 * Manages one Bluetooth LE GATT link to a watch, or to another device that has a heart-rate
 * measurement characteristic, and handles connecting, finding the characteristics it uses,
 * switching on notifications, running startup reads and sending byte commands. connect posts a
 * teardown-and-open sequence to gattHandler. The GATT callback then posts discovery and service
 * handling back to it, stepping connectionState from 1 through 3 until it reaches 0. Notification
 * setups and reads go through two UUID-keyed queues that taskHandler drains one item at a time;
 * for devices outside the watch-name check, the connected report is scheduled once the read queue
 * empties. Outgoing data is cut into 20-byte chunks in writeQueue, and one chunk is sent per write
 * acknowledgement. Notified values go to BleManager, the PacketHandler, or the OTA and battery
 * callbacks.
 */
package com.zalvelio.sportwatch.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnDeviceConnectListener;
import com.zalvelio.sportwatch.ble.uuid.BleUuids;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one link at a time: gatt, searchResult and the characteristic fields are replaced on each
 * new connection, and all handlers post to the main looper, so handler work runs one message at a
 * time on that thread.
 */
public class BluetoothConnector {

    /**
     * Standard Bluetooth service UUID in full 128-bit form; checkBondAndPair needs both this
     * Immediate Alert service and the Link Loss service below before it writes anything.
     */
    public static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    /**
     * Link Loss service; its Alert Level characteristic is the one that receives pairCommand.
     */
    public static final UUID LINK_LOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    /**
     * Alert Level characteristic, looked up inside each of the two alert services.
     */
    private static final UUID ALERT_LEVEL_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
    /**
     * Single byte written by checkBondAndPair to the link-loss Alert Level once the device reports
     * it is bonded.
     */
    private static final byte[] pairCommand = {0x01};

    /**
     * Client characteristic configuration descriptor: addPendingNotify queues only characteristics
     * that have it, and processPendingNotifies writes ENABLE_NOTIFICATION_VALUE to it.
     */
    public static String DESCRIPTOR_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Static but assigned in the constructor, so each new instance replaces the handler seen by
     * all instances; the same holds for the two below.
     */
    private static Handler taskHandler;
    /**
     * Carries only message -1, the 25-second connect timeout posted by connectGatt and removed by
     * removeConnectTimeout.
     */
    private static Handler connectTimeoutHandler;
    /**
     * Runs the connection state machine, with these message codes: 3 closes the old link, -2
     * disconnects and closes, 1 opens the GATT, 0 starts discovery, 2 handles discovered services,
     * 5 checks bonding, 4 reports connected and -1 fails.
     */
    private static Handler gattHandler;

    /**
     * Fires the OTA and battery timeouts: message 0 reports an empty OTA value, and message 1
     * reports battery level "-1".
     */
    private Handler callbackHandler;

    /**
     * Receives one firmware revision or battery result; id is the prefix constant from BleUuids,
     * not the full characteristic UUID.
     */
    public interface Callback {
        /**
         * 
         * @param id
         *            回调结果对应的特征UUID
         * @param value
         *            回调的数值
         */
        void onResult(String id, String value);
    }

    /**
     * Listener from the latest connect call; callbackDeviceConnect tells it first, and it is kept
     * across connections until clearConnectListener or release.
     */
    private OnDeviceConnectListener connectListener;

    /**
     * Told of every connect result while notifyGlobalListeners is true; guarded by synchronizing
     * on the list itself.
     */
    private List<OnDeviceConnectListener> globalConnectListeners = new ArrayList<>();

    /**
     * Set by each connect call; false keeps that attempt's outcome to the single connectListener.
     */
    private boolean notifyGlobalListeners = true;

    // -1: disconnected, 0: connected, other values are intermediate connection steps
    int connectionState = -1;

    /**
     * Handle from connectGatt; null until the first connect, and not set back to null when it is
     * closed.
     */
    private BluetoothGatt gatt;

    /**
     * Device being connected or already connected; connect sets it only when it starts a new link.
     */
    BluetoothDeviceSearchResult searchResult;

    /**
     * Firmware revision characteristic from the device information service; read at startup and by
     * requestOtaValue.
     */
    private BluetoothGattCharacteristic otaCharacteristic;
    /**
     * Battery level characteristic; it is both notified and read at startup.
     */
    private BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * Heart-rate measurement characteristic; a device outside the watch-name check fails to
     * connect without it.
     */
    private BluetoothGattCharacteristic heartRateCharacteristic;

    /**
     * Target of sendCommand; without it, commands are dropped.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Its notifications are handed to the PacketHandler.
     */
    BluetoothGattCharacteristic msgAttrCharacteristic;
    /**
     * Receives the 20-byte flag for new-protocol devices once notifications are set up.
     */
    private BluetoothGattCharacteristic e2DfuCharacteristic;
    /**
     * Kept only when BleManager reports the sport heart-rate interval feature; its notifications
     * carry a position byte and a value byte.
     */
    private BluetoothGattCharacteristic sportHrIntervalCharacteristic;
    /**
     * Its notifications are decoded into a list of 16-bit samples.
     */
    private BluetoothGattCharacteristic ecgCharacteristic;

    /**
     * Data channel chosen for watches: sendBytes writes to it, its notifications go to
     * BleManager.handleData, and write acknowledgements advance writeQueue only while it is set.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    // 用于保存已经调用过的characteristic value 防止多次调用。
    private Map<String, String> characteristicValues = new HashMap<>();

    /**
     * Running total of bytes acknowledged in onCharacteristicWrite; nothing in this class resets
     * it.
     */
    private volatile int bytesWritten = 0;

    /**
     * Pending writes of at most 20 bytes each. The head is the chunk in flight and is removed only
     * when its write is acknowledged; compound steps also lock writeLock.
     */
    private List<WriteChunk> writeQueue = Collections.synchronizedList(new ArrayList<WriteChunk>());
    private Object writeLock = new Object();

    int packetCount = 0;
    int retryCount;
    List<byte[]> packets = new ArrayList<>();

    /**
     * Builds every handler on the application's main looper, so the state machine, the timeouts
     * and the queue re-runs never run at the same time on that thread.
     */
    protected BluetoothConnector() {

        callbackHandler = new Handler(BleManager.getApplication().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 is the OTA timeout or no-characteristic case and reports an empty
                // string; callbackOta removes it if a real value arrives first.
                if (msg.what == 0) {
                    callbackOta("");
                } else if (msg.what == 1) {
                    // Battery timeout or no-characteristic case; callbackBattery removes a pending
                    // one when a real reading arrives.
                    callbackBattery("-1");
                }
            }
        };
        connectTimeoutHandler = new Handler(BleManager.getApplication().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Ignored when the link reached connectionState 0 within 25 seconds; otherwise the
                // attempt is failed.
                if (msg.what == -1) {
                    if (!isConnected()) {
                        InnerLog.innerInfo("connectTimeOut connect fail 25s............");
                        failConnection();
                    }
                }
            }

        };

        gattHandler = new Handler(BleManager.getApplication().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Uses the device from the searchResult that connect stored.
                        connectGatt(searchResult.getDevice());
                        break;
                    case 3:
                        // State 1: the previous link is closed without a disconnect and its queued
                        // writes are dropped, so chunks meant for the old device are not sent on
                        // the new link.
                        connectionState = 1;
                        InnerLog.e("closeBluetoothGatt");
                        if (gatt != null) {
                            gatt.close();
                        }
                        clearPendingWrites();
                        break;
                    case -2:
                        // Disconnects and closes the same handle again, 200 ms after message 3;
                        // closeGatt swallows any errors.
                        closeGatt();
                        break;
                    case -1:
                        // Failure path: the pending step messages and the timeout are cancelled
                        // before listeners hear DEVICE_CONNECT_FAIL, so no later step resumes the
                        // dead attempt.
                        connectionState = -1;
                        closeGatt();
                        removeConnectTimeout();
                        removeAllMessages();
                        callbackDeviceConnect(OnDeviceConnectListener.DEVICE_CONNECT_FAIL);
                        break;
                    case 0:
                        // Posted 600 ms after the stack reports STATE_CONNECTED; failConnection
                        // removes this message, so discovery cannot start after a failure.
                        connectionState = 2;
                        InnerLog.i("mBluetoothGatt discoverServices ");
                        gatt.discoverServices();
                        break;
                    case 2:
                        // Posted 200 ms after discovery succeeds; the dump below only logs the
                        // service tree.
                        connectionState = 3;
                        StringLog.appendInfo(StringLog.newLog("onServicesDiscovered gatt :"), gatt);
                        final List<BluetoothGattService> gattServices = gatt.getServices();

                        InnerLog.innerInfo("=======================print Services start=========================");
                        for (BluetoothGattService service : gattServices) {
                            InnerLog.innerInfo(StringLog.newLog("service.uuid start--------").append(service.getUuid().toString()).toString());
                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            if (characteristics.size() > 0) {
                                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
                                    InnerLog.innerInfo(StringLog.newLog(" |-").append(bluetoothGattCharacteristic.getUuid().toString()).toString());
                                    List<BluetoothGattDescriptor> descriptors = bluetoothGattCharacteristic.getDescriptors();
                                    if (descriptors.size() > 0) {
                                        for (BluetoothGattDescriptor descriptor : descriptors) {
                                            InnerLog.innerInfo(StringLog.newLog("   |-").append(descriptor.getUuid().toString()).toString());
                                        }
                                    }
                                }
                            }
                            InnerLog.innerInfo("service.uuid end--------------------------------------------------------");
                        }
                        InnerLog.innerInfo("=======================print Services end=========================\n");

                        // For watches, the data channel is the first characteristic, in discovery
                        // order, that sits in a supported service and whose own UUID also passes
                        // isSupportedService. The return skips failConnection; if no such
                        // characteristic exists, the attempt fails.
                        if (EzonWatchUtils.isEzonWatch(searchResult.getName())) {
                            assignCharacteristics(gattServices);
                            for (BluetoothGattService bluetoothGattService : gattServices) {
                                Log.e("TAG", StringLog.newLog("getConnectWriteableChannel: ").append(bluetoothGattService.getUuid().toString()).toString());
                                if (BleUuids.isSupportedService(bluetoothGattService.getUuid().toString())) {
                                    for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
                                        Log.e("TAG", StringLog.newLog("getConnectWriteableCharacteristics: ").append(bluetoothGattService.getUuid().toString()).toString());
                                        if (BleUuids.isSupportedService(bluetoothGattCharacteristic.getUuid().toString())) {
                                            enableNotifications(bluetoothGattCharacteristic);
                                            return;
                                        }
                                    }
                                }
                            }
                            failConnection();
                        } else {
                            // Other devices need a heart-rate measurement characteristic; this
                            // path leaves notifyCharacteristic unchanged.
                            assignCharacteristics(gattServices);
                            if (heartRateCharacteristic != null) {
                                enableNotifications(null);
                            } else {
                                failConnection();
                            }
                        }
                        break;
                    case 4:
                        // Connected: the timeout is cancelled and listeners receive
                        // DEVICE_CONNECTED. Reached from scheduleConnectedCallback, or at once
                        // from connect when the same device is already connected.
                        connectionState = 0;

                        removeConnectTimeout();
                        InnerLog.i("callbackDeviceConnect DEVICE_CONNECTED");
                        callbackDeviceConnect(OnDeviceConnectListener.DEVICE_CONNECTED);
                        break;
                    case 5:
                        // Uses the current gatt; the check may re-post itself every 5 seconds
                        // until the device is bonded.
                        checkBondAndPair(gatt);
                        break;
                    default:
                        break;
                }
            }

        };
        // Drives the two startup queues: messages 8 and 9 re-run a drain step 600 ms after each
        // attempt, which covers an acknowledgement that never arrives.
        taskHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                if (msg.what == TASK_SEND_NOTIFIES) {
                    processPendingNotifies();
                } else if (msg.what == TASK_SEND_READS) {
                    processPendingReads();
                }
            }

        };

        // Receives notification bytes from msgAttrCharacteristic as message 0.
        dataHandler = new PacketHandler(this, BleManager.getApplication().getMainLooper());
    }

    /**
     * Cancels every gattHandler step, the OTA timeout and both queue re-runs; the battery timeout
     * and the connect timeout are left in place.
     */
    private void removeAllMessages() {
        if (gattHandler != null) {
            gattHandler.removeMessages(-2);
            gattHandler.removeMessages(-1);
            gattHandler.removeMessages(0);
            gattHandler.removeMessages(1);
            gattHandler.removeMessages(2);
            gattHandler.removeMessages(3);
            gattHandler.removeMessages(4);
            gattHandler.removeMessages(5);
        }
        if (callbackHandler != null) {
            callbackHandler.removeMessages(0);
        }
        if (taskHandler != null) {
            taskHandler.removeMessages(TASK_SEND_NOTIFIES);
            taskHandler.removeMessages(TASK_SEND_READS);
        }
    }

    /**
     * writeLock keeps this from interleaving with enqueueWrite or writeNextData on other threads.
     */
    private void clearPendingWrites() {
        synchronized (writeLock) {
            writeQueue.clear();
        }
    }

    /**
     * Callable from any thread. Removing message 0 first stops a pending discovery step, and the
     * actual teardown runs as message -1 on gattHandler.
     */
    final void failConnection() {
        gattHandler.removeMessages(0);
        gattHandler.sendEmptyMessage(-1);
    }

    /**
     * Every characteristic field is reset here, so none from an earlier link is used. The cached
     * OTA value is dropped so getOtaValue cannot return a value from a previous device.
     */
    private void assignCharacteristics(final List<BluetoothGattService> gattServices) {
        if (otaCharacteristic != null) {
            characteristicValues.remove(otaCharacteristic.getUuid().toString());
        }
        otaCharacteristic = null;
        heartRateCharacteristic = null;
        commandCharacteristic = null;
        msgAttrCharacteristic = null;
        batteryCharacteristic = null;
        e2DfuCharacteristic = null;
        sportHrIntervalCharacteristic = null;
        ecgCharacteristic = null;
        // Within a supported service a later match overwrites an earlier one, except in the
        // battery loop, which stops at its first match; UUIDs are compared as strings, some by
        // prefix.
        for (final BluetoothGattService service : gattServices) {
            if (BleUuids.isSupportedService(service.getUuid().toString())) {
                for (final BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                    if (BleUuids.isFfb4Service(gattCharacteristic.getUuid().toString())) {
                        commandCharacteristic = gattCharacteristic;
                    } else if (BleUuids.isFfb5Service(gattCharacteristic.getUuid().toString())) {
                        msgAttrCharacteristic = gattCharacteristic;
                    } else if (BleUuids.isFfb6Service(gattCharacteristic.getUuid().toString())) {
                        e2DfuCharacteristic = gattCharacteristic;
                    } else if (BleUuids.isFfb8Service(gattCharacteristic.getUuid().toString())
                            && BleManager.getInstance().hasFeature(BLEManager.CHANNEL_SPORT_HR_INTERVAL)) {
                        // The sport heart-rate interval channel is kept only when the feature is
                        // enabled, so without the feature no notification is ever set up for it.
                        sportHrIntervalCharacteristic = gattCharacteristic;
                    } else if (BleUuids.isFfb9Service(gattCharacteristic.getUuid().toString())) {
                        ecgCharacteristic = gattCharacteristic;
                    }
                }
            } else if (BleUuids.isHeartRateService(service.getUuid().toString())) {
                for (final BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                    if (gattCharacteristic.getUuid().toString().startsWith(BleUuids.heartRateMeasurementUuid)) {
                        heartRateCharacteristic = gattCharacteristic;
                    }
                }
            } else if (service.getUuid().toString().startsWith(BleUuids.batteryServiceUuid)) {
                for (final BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                    if (gattCharacteristic.getUuid().toString().startsWith(BleUuids.batteryLevelUuid)) {
                        batteryCharacteristic = gattCharacteristic;
                        break;
                    }
                }
            } else if (BleUuids.isDeviceInfoService(service.getUuid().toString())) {
                for (final BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                    if (gattCharacteristic.getUuid().toString().startsWith(BleUuids.firmwareRevisionUuid)) {
                        otaCharacteristic = gattCharacteristic;
                    }
                }
            }
        }
    }

    /**
     * Fills the notify and read queues, then starts draining them. Both queues are HashMaps keyed
     * by UUID string, so the order of calls here does not set the order in which descriptors are
     * written.
     */
    private void enableNotifications(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        if (bluetoothGattCharacteristic != null) {
            // A non-null argument becomes the data channel; null, from the heart-rate-only path,
            // leaves it as it was.
            notifyCharacteristic = bluetoothGattCharacteristic;
            StringLog.appendInfo(StringLog.newLog("notify mBluetoothGattCharacteristic ----------------->> "), notifyCharacteristic);
            addPendingNotify(notifyCharacteristic);
        }

        StringLog.appendInfo(StringLog.newLog("notify heartRateGattCharacteristic ----------------->> "), heartRateCharacteristic);
        if (heartRateCharacteristic != null) {
            StringLog.appendInfo(StringLog.newLog("pushNeedWriteDescriptor heartRateGattCharacteristic ----------------->> "), heartRateCharacteristic);
            addPendingNotify(heartRateCharacteristic);
        }

        if (msgAttrCharacteristic != null) {
            StringLog.appendInfo(StringLog.newLog("notify msgAttrGattCharacteristic ----------------->> "), msgAttrCharacteristic);
            addPendingNotify(msgAttrCharacteristic);
        }

        if (otaCharacteristic != null) {
            StringLog.appendInfo(StringLog.newLog("notify otaGattCharacteristic ----------------->> "), otaCharacteristic);
            // The firmware revision is read, not notified; the read queue is drained only after
            // the notification chain ends.
            addPendingRead(otaCharacteristic);
        }

        StringLog.appendInfo(StringLog.newLog("notify e2DfuGattCharacteristic ----------------->> "), e2DfuCharacteristic);
        if (sportHrIntervalCharacteristic != null) {
            InnerLog.innerInfo(StringLog.newLog("pushNeedWriteDescriptor e2DfuGattCharacteristic ----------------->> ").append(sportHrIntervalCharacteristic.getUuid().toString()).toString());
            addPendingNotify(sportHrIntervalCharacteristic);
        }

        StringLog.appendInfo(StringLog.newLog("notify e2DfuGattCharacteristic ----------------->> "), e2DfuCharacteristic);
        if (e2DfuCharacteristic != null) {
            InnerLog.innerInfo(StringLog.newLog("pushNeedWriteDescriptor e2DfuGattCharacteristic ----------------->> ").append(e2DfuCharacteristic.getUuid().toString()).toString());
            addPendingNotify(e2DfuCharacteristic);
        }

        StringLog.appendInfo(StringLog.newLog("notify batteryGattCharacteristic ----------------->> "), batteryCharacteristic);
        if (batteryCharacteristic != null) {
            InnerLog.innerInfo(StringLog.newLog("pushNeedWriteDescriptor batteryGattCharacteristic ----------------->> ").append(batteryCharacteristic.getUuid().toString()).toString());
            addPendingNotify(batteryCharacteristic);
            // Battery gets both a notification and an initial read.
            addPendingRead(batteryCharacteristic);
        }

        StringLog.appendInfo(StringLog.newLog("notify C202GattCharacteristic ----------------->> "), e2DfuCharacteristic);
        if (ecgCharacteristic != null) {
            InnerLog.innerInfo(StringLog.newLog("pushNeedWriteDescriptor C202GattCharacteristic ----------------->> ").append(ecgCharacteristic.getUuid().toString()).toString());
            addPendingNotify(ecgCharacteristic);
        }
        // Starts the descriptor-write chain; onDescriptorWritten and the 600 ms re-run keep it
        // going.
        processPendingNotifies();
    }

    /**
     * Runs once the read queue is empty. Example: delay 100 posts the bond check at 100 ms and the
     * connected report at 400 ms; earlier copies are removed first, so a repeat call does not
     * report twice.
     */
    private void scheduleConnectedCallback(long delay) {
        InnerLog.innerInfo(StringLog.newLog("callbackConnect : ").append(gatt.getDevice().getAddress()).append(" is connectd").toString());
        gattHandler.removeMessages(5);
        gattHandler.removeMessages(4);
        gattHandler.sendEmptyMessageDelayed(5, delay);
        gattHandler.sendEmptyMessageDelayed(4, delay + 300);
    }

    /**
     * Acts only when the device has both the Link Loss and the Immediate Alert service, each with
     * an Alert Level characteristic; otherwise nothing is written.
     */
    private void checkBondAndPair(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        BluetoothGattCharacteristic ALCharacteristic = null;
        BluetoothGattCharacteristic IMCharacteristic = null;
        BluetoothGattService ALService = gatt.getService(LINK_LOSS_SERVICE_UUID);
        if (ALService != null) {
            ALCharacteristic = ALService.getCharacteristic(ALERT_LEVEL_UUID);
        }
        if (ALCharacteristic != null) {
            BluetoothGattService IMService = gatt.getService(IMMEDIATE_ALERT_SERVICE_UUID);
            if (IMService != null) {
                IMCharacteristic = IMService.getCharacteristic(ALERT_LEVEL_UUID);
            }
            if (IMCharacteristic != null) {
                // Bonded: pairCommand goes through the write queue to the link-loss Alert Level.
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                    enqueueWrite(pairCommand, ALCharacteristic);
                } else {
                    // Not bonded yet: message 5 runs this check again in 5 seconds, and keeps
                    // repeating until bonding completes or the messages are cleared.
                    gattHandler.sendEmptyMessageDelayed(5, 5000);
                }
            }
        }
    }

    /**
     * Reports the state to the per-connect listener first, then, if allowed, to each global
     * listener, skipping null entries.
     */
    private void callbackDeviceConnect(int state) {
        InnerLog.innerInfo("callbackDeviceConnect :" + state);
        if (connectListener != null) {
            connectListener.onConnect(state, searchResult);
        }
        StringLog.appendInfo(StringLog.newLog("mGlobalConnectListeners: "), globalConnectListeners);
        if (notifyGlobalListeners) {
            // Indexed loop under the list's own lock, the same lock that add and remove use.
            synchronized (globalConnectListeners) {
                for (int i = 0; i < globalConnectListeners.size(); i++) {
                    OnDeviceConnectListener item = globalConnectListeners.get(i);
                    if (item != null) {
                        item.onConnect(state, searchResult);
                    }
                }
            }
        }
    }

    private void removeConnectTimeout() {
        if (connectTimeoutHandler != null) {
            connectTimeoutHandler.removeMessages(-1);
        }
    }

    /**
     * Disconnects and closes the current handle; any exception from the stack is logged and
     * dropped, so the teardown continues.
     */
    private void closeGatt() {
        try {
            if (gatt != null) {
                InnerLog.innerInfo("clearGattList  mBluetoothGatt :");
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An entry in the notify or read queue. retryCount counts attempts already made, and the entry
     * is dropped once it reaches maxRetries, which is 2 at every call site.
     */
    private class PendingCharacteristic {
        BluetoothGattCharacteristic characteristic;
        int retryCount;
        int maxRetries;

        public PendingCharacteristic(BluetoothGattCharacteristic gattCharacteristic, int maxRetry) {
            characteristic = gattCharacteristic;
            maxRetries = maxRetry;
        }
    }

    /**
     * Writes to the data channel chosen during discovery; before that the channel is null and
     * writeNextData leaves the chunk unsent.
     */
    protected void sendBytes(byte[] value) {
        enqueueWrite(value, notifyCharacteristic);
    }

    /**
     * One queued write: at most 20 bytes, plus the characteristic to write them to.
     */
    private class WriteChunk {
        byte[] data;
        BluetoothGattCharacteristic characteristic;

        public WriteChunk(final byte[] value, BluetoothGattCharacteristic characteristic) {
            this.data = value;
            this.characteristic = characteristic;
        }
    }

    /**
     * Values of up to 20 bytes are queued as they are; longer ones are cut into 20-byte chunks,
     * with the last one zero-padded. Example: 45 bytes gives size 3 and copy lengths 20, 20 and 5,
     * so the third chunk holds 5 data bytes and 15 zeros; 40 bytes gives exactly 2 chunks.
     */
    final void enqueueWrite(byte[] value, BluetoothGattCharacteristic characteristic) {
        synchronized (writeLock) {
            if (value.length <= 20) {
                // The caller's array is stored without a copy, so changing it before it is sent
                // changes what goes out.
                writeQueue.add(new WriteChunk(value, characteristic));
            } else {
                int size = value.length % 20 == 0 ? value.length / 20 : value.length / 20 + 1;
                for (int i = 0; i < size; i++) {
                    int copylen = (i + 1) * 20 <= value.length ? 20 : value.length - i * 20;
                    InnerLog.innerInfo("size :" + size + ",copylen :" + copylen);
                    byte[] data = new byte[20];
                    System.arraycopy(value, i * 20, data, 0, copylen);
                    InnerLog.innerInfo("data copy :" + BleUtils.byteArrayToStringForPrint(data, data.length));
                    writeQueue.add(new WriteChunk(data, characteristic));
                }
            }
        }
        // Sends the head chunk, which is the new one only if the queue was empty before.
        writeNextData();
    }

    /**
     * Called after a successful write acknowledgement: drops the chunk just sent and sends the
     * next one.
     */
    private void onWriteCompleted() {
        InnerLog.innerInfo(StringLog.newLog("startWriteNextData size :").append(writeQueue.size()).toString());
        synchronized (writeLock) {
            if (writeQueue.size() > 0) {
                writeQueue.remove(0);
            }
        }
        writeNextData();
    }

    /**
     * Sends the head without removing it, so onWriteCompleted can remove it after the
     * acknowledgement. If the data, gatt or characteristic is null, the chunk stays at the head
     * and nothing is sent.
     */
    private void writeNextData() {
        InnerLog.innerInfo(StringLog.newLog("startWriteNextData size :").append(writeQueue.size()).toString());
        synchronized (writeLock) {
            if (writeQueue.size() > 0) {
                WriteChunk chunk = writeQueue.get(0);
                byte[] data = chunk.data;
                BluetoothGattCharacteristic characteristic = chunk.characteristic;
                if (data == null || gatt == null || characteristic == null) {
                    return;
                }

                InnerLog.innerInfo("writeData :" + BleUtils.byteArrayToStringForPrint(data, data.length));
                characteristic.setValue(data);
                gatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * autoConnect is false, so Android tries a direct connection; the 25-second timeout fails the
     * attempt if connectionState has not reached 0 by then.
     */
    private void connectGatt(BluetoothDevice device) {
        InnerLog.innerInfo("device connectGatt");
        gatt = device.connectGatt(BleManager.getApplication(), false, gattCallback);
        StringLog.appendInfo(StringLog.newLog("mBluetoothGatt :"), gatt);
        // connectGatt can return null; the attempt then fails at once.
        if (gatt == null) {
            failConnection();
        } else {
            connectTimeoutHandler.sendEmptyMessageDelayed(-1, 25000);
        }
    }

    /**
     * One-shot: cancels the OTA timeout, delivers the value and clears the callback, so a late
     * read or timeout finds no callback to call.
     */
    private void callbackOta(String v) {
        InnerLog.innerInfo(StringLog.newLog("mOTACallback :").append(otaCallback).append(" , callbackOTA >>>").append(v).toString());
        callbackHandler.removeMessages(0);
        if (otaCallback != null) {
            otaCallback.onResult(BleUuids.firmwareRevisionUuid, v);
        }
        otaCallback = null;
    }

    /**
     * Unlike callbackOta, this keeps the callback, so every later battery read or notification
     * reaches it.
     */
    private void callbackBattery(String v) {
        InnerLog.innerInfo(StringLog.newLog("mBatteryCallback :").append(batteryCallback).append(" , callbackBattery >>>").append(v).toString());
        callbackHandler.removeMessages(1);
        if (batteryCallback != null) {
            batteryCallback.onResult(BleUuids.batteryLevelUuid, v);
        }
    }

    private Callback otaCallback;

    private Callback batteryCallback;

    private Handler dataHandler;

    /**
     * Message codes on taskHandler for the 600 ms re-run of the notify drain and the read drain.
     */
    private static final int TASK_SEND_NOTIFIES = 8;
    private static final int TASK_SEND_READS = 9;

    /**
     * Keyed by characteristic UUID string, so each characteristic is queued at most once; HashMap
     * iteration order decides which one is tried next.
     */
    private Map<String, PendingCharacteristic> descriptorQueue = new HashMap<>();
    private Map<String, PendingCharacteristic> readQueue = new HashMap<>();

    /**
     * Guards descriptorQueue; readLock below guards readQueue.
     */
    private Object descriptorLock = new Object();

    private Object readLock = new Object();

    /**
     * Called from onDescriptorWrite: cancels the pending re-run, drops the finished entry and
     * starts the next one, so one descriptor write is in flight at a time.
     */
    private void onDescriptorWritten(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            processPendingNotifies();
            return;
        }

        String uuid = characteristic.getUuid().toString();
        synchronized (descriptorLock) {
            taskHandler.removeMessages(TASK_SEND_NOTIFIES);
            if (descriptorQueue.containsKey(uuid)) {
                descriptorQueue.remove(uuid);
            }
            processPendingNotifies();
        }
    }

    /**
     * Queues a read with 2 attempts unless that UUID is already queued; null is ignored.
     */
    protected void addPendingRead(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        String uuid = characteristic.getUuid().toString();
        synchronized (readLock) {
            if (!readQueue.containsKey(uuid)) {
                readQueue.put(uuid, new PendingCharacteristic(characteristic, 2));
            }
        }
    }

    /**
     * Called for a successful read while connectionState is not 0; cancels the re-run, drops the
     * entry and moves on.
     */
    protected void onCharacteristicReadDone(BluetoothGattCharacteristic gattCharacteristic) {
        if (gattCharacteristic == null) {
            processPendingReads();
            return;
        }
        String uuid = gattCharacteristic.getUuid().toString();
        synchronized (readLock) {
            taskHandler.removeMessages(TASK_SEND_READS);
            if (readQueue.containsKey(uuid)) {
                readQueue.remove(uuid);
            }
        }
        processPendingReads();
    }

    /**
     * Picks the first entry, in map order, that still has attempts left, and removes the exhausted
     * ones. The read is issued 100 ms later and a re-run follows at 600 ms. When nothing is left,
     * it schedules the bond check and the connected report.
     */
    protected void processPendingReads() {
        synchronized (readLock) {
            if (readQueue.size() > 0) {
                PendingCharacteristic retChar = null;
                Iterator iterator = readQueue.keySet().iterator();
                List<String> needRemove = new ArrayList<>();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    PendingCharacteristic ptc = readQueue.get(key);
                    if (ptc.retryCount >= ptc.maxRetries) {
                        needRemove.add(key);
                    } else {
                        if (retChar == null) {
                            retChar = ptc;
                        }
                    }
                }
                for (int i = 0; i < needRemove.size(); i++) {
                    readQueue.remove(needRemove.get(i));
                }

                final PendingCharacteristic ch = retChar;
                if (gatt != null) {
                    if (ch != null) {
                        taskHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gatt.readCharacteristic(ch.characteristic);
                                // The attempt counts whether or not readCharacteristic was
                                // accepted; after 2 attempts the entry is dropped.
                                ch.retryCount++;
                            }
                        }, 100);
                        taskHandler.sendEmptyMessageDelayed(TASK_SEND_READS, 600);
                    } else {
                        // ch is null only when every entry was exhausted and removed, so this call
                        // finds an empty queue and schedules the connected report.
                        processPendingReads();
                    }

                } else {
                    processPendingReads();
                }
            } else {
                scheduleConnectedCallback(100);
            }
        }
    }

    /**
     * Queues a notification setup only if the characteristic has the configuration descriptor, so
     * the write step always finds it; duplicate UUIDs are ignored.
     */
    protected void addPendingNotify(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return;
        }
        String uuid = characteristic.getUuid().toString();
        synchronized (descriptorLock) {
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(DESCRIPTOR_CONFIG_UUID));
            if (!descriptorQueue.containsKey(uuid)) {
                if (clientConfig != null) {
                    descriptorQueue.put(uuid, new PendingCharacteristic(characteristic, 2));
                }
            }
        }
    }

    /**
     * Runs one descriptor write per call. Example with two pending entries: the chosen one gets
     * its write at 100 ms. Either its onDescriptorWrite removes it and calls this again, or the
     * 600 ms re-run tries it once more with retryCount 1, and a second miss drops it. When the
     * queue is empty, setup finishes below.
     */
    protected void processPendingNotifies() {
        PendingCharacteristic retChar = null;
        synchronized (descriptorLock) {
            if (descriptorQueue.size() > 0) {
                Iterator iterator = descriptorQueue.keySet().iterator();
                List<String> needRemove = new ArrayList<>();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    PendingCharacteristic ptc = descriptorQueue.get(key);
                    if (ptc.retryCount >= ptc.maxRetries) {
                        needRemove.add(key);
                    } else {
                        if (retChar == null) {
                            retChar = ptc;
                        }
                    }
                }
                for (int i = 0; i < needRemove.size(); i++) {
                    descriptorQueue.remove(needRemove.get(i));
                }
            }
        }

        final PendingCharacteristic ch = retChar;
        if (gatt != null) {
            if (ch != null) {
                taskHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gatt != null) {
                            InnerLog.innerInfo("set callback");
                            // Android needs both the local notification switch and the descriptor
                            // write before the device sends notifications.
                            gatt.setCharacteristicNotification(ch.characteristic, true);
                            BluetoothGattDescriptor clientConfig = ch.characteristic.getDescriptor(UUID.fromString(DESCRIPTOR_CONFIG_UUID));
                            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(clientConfig);
                        }
                        // The attempt counts even when gatt went null in the meantime.
                        ch.retryCount++;
                    }
                }, 100);
                taskHandler.sendEmptyMessageDelayed(TASK_SEND_NOTIFIES, 600);
            } else {
                // Queue is empty: new-protocol devices get the flag below written to the e2Dfu
                // characteristic before the 200 ms finishing step.
                if (EzonWatchUtils.isNewDeviceProtocol(searchResult)) {
                    InnerLog.innerInfo("writeNoPair ..... ");
                    // no-pair flag, zero-padded to 20 bytes
                    byte[] nopairFlag = {0x4E, 0x4F, 0x50, 0x41, 0x49, 0x52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    // Exactly 20 bytes, so it is sent as one chunk.
                    enqueueWrite(nopairFlag, e2DfuCharacteristic);
                }
                // Finishing step. Watches set connectionState to 0 and ask the watch for its type
                // through BluetoothLERequest. Other devices set it to 0 and run the read queue,
                // whose end schedules the connected report.
                taskHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (EzonWatchUtils.isEzonWatch(searchResult.getName())) {
                            InnerLog.innerInfo("getType ..... ");
                            connectionState = 0;
                            // The type is the part of the name before the first underscore, so a
                            // name such as ABC_1234 gives ABC, and a name without an underscore is
                            // used whole.
                            String type = searchResult.getName().split("_")[0];
                            if (EzonWatchUtils.isNewDeviceProtocol(type)) {
                                BluetoothLERequest.setE2SyncMode(false, new ProtocolTypeCallback(BluetoothConnector.this, type));
                            } else {
                                BluetoothLERequest.getDeviceTypeAndStatus(new WatchTypeCallback(BluetoothConnector.this));
                            }
                        } else {
                            connectionState = 0;
                            processPendingReads();
                        }
                    }
                }, 200);
            }
        } else {
            // Without a GATT handle, no descriptor is written and the same finishing steps run
            // straight away.
            if (EzonWatchUtils.isNewDeviceProtocol(searchResult)) {
                InnerLog.innerInfo("writeNoPair ..... ");
                // no-pair flag, zero-padded to 20 bytes
                byte[] nopairFlag = {0x4E, 0x4F, 0x50, 0x41, 0x49, 0x52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                enqueueWrite(nopairFlag, e2DfuCharacteristic);
            }
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (EzonWatchUtils.isEzonWatch(searchResult.getName())) {
                        InnerLog.innerInfo("getType ..... ");
                        connectionState = 0;
                        String type = searchResult.getName().split("_")[0];
                        if (EzonWatchUtils.isNewDeviceProtocol(type)) {
                            BluetoothLERequest.setE2SyncMode(false, new ProtocolTypeCallback(BluetoothConnector.this, type));
                        } else {
                            BluetoothLERequest.getDeviceTypeAndStatus(new WatchTypeCallback(BluetoothConnector.this));
                        }
                    } else {
                        connectionState = 0;
                        processPendingReads();
                    }
                }
            }, 200);
        }
    }

    /**
     * Connection steps are forwarded to gattHandler with short delays, while read, write and
     * notification results are handled inside the callback itself.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            InnerLog.innerInfo("BluetoothleConnector onConnectionStateChange status:" + status + ",newState :" + newState + ", BluetoothProfile.STATE_CONNECTED =" + BluetoothProfile.STATE_CONNECTED);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Discovery starts 600 ms later as message 0.
                gattHandler.sendEmptyMessageDelayed(0, 600);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                InnerLog.e("STATE_DISCONNECTED ..");
                // Any disconnect, during setup or after, goes through failConnection, so listeners
                // get DEVICE_CONNECT_FAIL.
                failConnection();
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            InnerLog.i("BluetoothleConnector onServicesDiscovered status :" + status + ", BluetoothGatt.GATT_SUCCESS = " + BluetoothGatt.GATT_SUCCESS);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Services are handled 200 ms later as message 2; a failed discovery fails the
                // attempt.
                gattHandler.sendEmptyMessageDelayed(2, 200);
            } else {
                InnerLog.e("onServicesDiscovered fail ..");
                failConnection();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            InnerLog.innerInfo("onCharacteristicRead status :" + status);
            // Only successful reads are handled; a failed read leaves its entry for the 600 ms
            // re-run to retry.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                InnerLog.innerInfo("-------------------------------------");
                String uuid = characteristic.getUuid().toString();
                InnerLog.innerInfo("uuid :" + uuid);
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    // Decodes the bytes as text in the platform charset, which suits the firmware
                    // revision string; for battery the stored text is then replaced by the number.
                    String value = new String(data);
                    InnerLog.innerInfo("onCharacteristicRead serviceValueMaps put key: " + uuid + " , value :" + value + ", data :" + BleUtils.byteArrayToStringForPrint(data, data.length));
                    characteristicValues.put(uuid, value);

                    if (uuid.startsWith(BleUuids.firmwareRevisionUuid)) {
                        callbackOta(value);
                    } else if (uuid.startsWith(BleUuids.batteryLevelUuid)) {
                        // The battery byte is read unsigned: 0x55 is stored and reported as "85".
                        characteristicValues.put(uuid, (data[0] & 0xff) + "");
                        callbackBattery((data[0] & 0xff) + "");
                    }
                }
                // Once connectionState is 0, the read queue is not advanced here; the 600 ms
                // re-run moves it on instead.
                if (connectionState != 0) {
                    onCharacteristicReadDone(characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            InnerLog.innerInfo("onCharacteristicWrite status :" + status);
            // Only a successful write moves the queue; after a failure, the head chunk stays until
            // the next enqueueWrite sends it again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                InnerLog.innerInfo("*************************************");
                InnerLog.innerInfo("uuid :" + characteristic.getUuid().toString() + ", write GATT_SUCCESS");
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    // Adds the length of the value the characteristic holds on acknowledgement, so
                    // chunked writes add 20 per chunk, padding included.
                    bytesWritten += data.length;
                    InnerLog.innerInfo(StringLog.newLog("onCharacteristicWrite : ").append(BleUtils.byteArrayToHexString(data)).toString());
                }
                if (notifyCharacteristic != null) {
                    onWriteCompleted();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            InnerLog.innerInfo(StringLog.newLog("onCharacteristicChanged ---------------- :").append(characteristic.getUuid().toString()).toString());
            InnerLog.innerInfo("onCharacteristicChanged " + BleUtils.byteArrayToStringForPrint(characteristic.getValue(), characteristic.getValue().length));

            // Data-channel notifications go to BleManager; everything else is sorted by UUID in
            // handleNotification.
            if (notifyCharacteristic != null && characteristic.getUuid().toString().equals(notifyCharacteristic.getUuid().toString())) {
                BleManager.getInstance().handleData(characteristic.getValue());
            } else {
                handleNotification(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is not checked, so a failed descriptor write also removes its entry and
            // moves the chain on.
            super.onDescriptorWrite(gatt, descriptor, status);
            InnerLog.innerInfo("BaseConenctor onDescriptorWrite  status:" + status + ",descriptor.getUuid():" + descriptor.getUuid().toString() + ",Characteristic:" + descriptor.getCharacteristic().getUuid().toString());
            onDescriptorWritten(descriptor.getCharacteristic());
        }
    };

    /**
     * Total bytes acknowledged since this instance was created.
     */
    protected int getBytesWritten() {
        return bytesWritten;
    }

    /**
     * Duplicates are ignored. A new listener is told the current state at once: DEVICE_CONNECTED
     * when connectionState is 0, otherwise DEVICE_CONNECT_FAIL, even while a connection is in
     * progress.
     */
    public void addConnectListener(OnDeviceConnectListener connectListener) {
        if (globalConnectListeners.contains(connectListener)) {
            return;
        }
        synchronized (globalConnectListeners) {
            globalConnectListeners.add(connectListener);
        }
        if (connectListener != null) {
            connectListener.onConnect(isConnected() ? OnDeviceConnectListener.DEVICE_CONNECTED : OnDeviceConnectListener.DEVICE_CONNECT_FAIL, searchResult);
        }
    }

    protected void removeConnectListener(OnDeviceConnectListener connectListener) {
        synchronized (globalConnectListeners) {
            globalConnectListeners.remove(connectListener);
        }
    }

    /**
     * Clears only the per-connect listener; the global listeners stay.
     */
    protected void clearConnectListener() {
        connectListener = null;
    }

    /**
     * The device is compared by address. The watch that is already connected reuses the link, and
     * then only message 4 fires. Anything else tears down and reconnects.
     */
    protected void connect(BluetoothDeviceSearchResult searchResult, final OnDeviceConnectListener connectListener, boolean notifyGlobalListeners) {
        // The per-connect listener and the global flag are replaced even when the existing link is
        // reused.
        this.connectListener = connectListener;
        this.notifyGlobalListeners = notifyGlobalListeners;
        BluetoothDevice device = searchResult.getDevice();
        boolean alreadyConnected = false;
        // Reuse needs the same device and connectionState 0; in that case searchResult keeps its
        // value from the earlier connect.
        if (gatt != null && gatt.getDevice().equals(device) && isConnected()) {
            InnerLog.innerInfo("device is connected");
            gattHandler.sendEmptyMessageDelayed(4, 0);
            alreadyConnected = true;
        }
        if (alreadyConnected) {
            return;
        }
        // Cancels any step of an earlier attempt that is still queued, so two sequences do not
        // interleave.
        removeAllMessages();
        this.searchResult = searchResult;
        // The type-request retries count per connection attempt.
        retryCount = 0;
        InnerLog.innerInfo(StringLog.newLog("new connect uuid : ").append(searchResult.getUUid()).toString());
        // Teardown and reconnect run in order: message 3 now, message -2 at 200 ms, then message 1
        // opens the new GATT at 400 ms.
        gattHandler.sendEmptyMessage(3);
        gattHandler.sendEmptyMessageDelayed(-2, 200);
        gattHandler.sendEmptyMessageDelayed(1, 400);
    }

    /**
     * 手动设置断开连接
     */
    public void disconnect() {
        // Only asks the stack to disconnect; the STATE_DISCONNECTED callback that follows runs
        // failConnection, which closes the handle and reports DEVICE_CONNECT_FAIL.
        InnerLog.e("disConnect");
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Drops the battery callback and every listener, and cancels queued steps and the connect
     * timeout, after asking the stack to disconnect.
     */
    public void release() {
        batteryCallback = null;
        disconnect();
        removeAllMessages();
        this.globalConnectListeners.clear();
        clearConnectListener();
        removeConnectTimeout();
    }

    /**
     * A null command, or a device without a command characteristic, is ignored and nothing is
     * reported.
     */
    public void sendCommand(byte[] command) {
        if (command == null) {
            return;
        }
        if (commandCharacteristic != null) {
            enqueueWrite(command, commandCharacteristic);
        }

    }

    /**
     * Also drops the chunk in flight; its later acknowledgement then finds the queue empty and
     * sends nothing.
     */
    public void clearWriteQueue() {
        synchronized (writeLock) {
            if (writeQueue.size() > 0) {
                writeQueue.clear();
            }
        }
    }

    public BluetoothDeviceSearchResult getSearchResult() {
        return searchResult;
    }

    /**
     * True from the finishing step of setup onward, which can be before listeners hear
     * DEVICE_CONNECTED.
     */
    public boolean isConnected() {
        return connectionState == 0;
    }

    /**
     * Returns "0" when there is no firmware revision characteristic, and null when one exists but
     * no read of it has succeeded.
     */
    protected String getOtaValue() {
        if (otaCharacteristic == null) {
            return "0";
        }
        return characteristicValues.get(otaCharacteristic.getUuid().toString());
    }

    /**
     * Answers through otaCallback in one of three ways: an empty string via message 0 when there
     * is no link or characteristic, the cached value at once, or a fresh read with a 3-second
     * timeout that reports an empty string.
     */
    protected void requestOtaValue(Callback otaCallback) {
        this.otaCallback = otaCallback;
        if (gatt == null || otaCharacteristic == null) {
            callbackHandler.sendEmptyMessage(0);
        } else {
            String currentVersion = characteristicValues.get(otaCharacteristic.getUuid().toString());
            if (TextUtils.isEmpty(currentVersion)) {
                StringLog.appendInfo(StringLog.newLog("mBluetoothGatt :").append(gatt).append(",otaGattCharacteristic :"), otaCharacteristic);
                callbackHandler.sendEmptyMessageDelayed(0, 3000);
                StringLog.appendInfo(new StringBuilder().append("readCharacteristic otaGattCharacteristic ----------------->> "), otaCharacteristic);
                if (otaCharacteristic != null) {
                    InnerLog.innerInfo(StringLog.newLog("readCharacteristic otaGattCharacteristic ----------------- pro :").append(otaCharacteristic.getProperties()).toString());
                    gatt.readCharacteristic(otaCharacteristic);
                }
            } else {
                callbackOta(currentVersion);
            }
        }
    }

    protected void setBatteryCallback(Callback batteryCallback) {
        this.batteryCallback = batteryCallback;
    }

    /**
     * Reports "-1" when there is no battery characteristic. Otherwise it reads the characteristic
     * with a 3-second timeout that also reports "-1"; without a gatt, only the timeout fires.
     */
    public void readBatteryLevel() {
        if (batteryCharacteristic == null) {
            callbackHandler.sendEmptyMessage(1);
        } else {
            callbackHandler.removeMessages(1);
            callbackHandler.sendEmptyMessageDelayed(1, 3000);
            StringLog.appendInfo(new StringBuilder().append("readCharacteristic batteryGattCharacteristic ----------------->> "), batteryCharacteristic);
            if (batteryCharacteristic != null && gatt != null) {
                InnerLog.innerInfo(StringLog.newLog("readCharacteristic batteryGattCharacteristic ----------------- pro :").append(batteryCharacteristic.getProperties()).toString());
                gatt.readCharacteristic(batteryCharacteristic);
            }
        }
    }

    /**
     * Routes the notifications that are not on the data channel by UUID; each branch reads fixed
     * byte positions.
     */
    protected void handleNotification(BluetoothGattCharacteristic characteristic) {
        final String uuid = characteristic.getUuid().toString();
        final byte[] data = characteristic.getValue();

        if (uuid.startsWith(BleUuids.heartRateMeasurementUuid)) {
            try {
                if (data.length < 2) {
                    return;
                }
                // Byte 1 is taken as beats per minute; for {0x00, 0x48} this gives 72.
                int bpm = characteristic.getValue()[1] & 0xff;
                BleManager.getInstance().notifyHeartRate(searchResult, bpm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BleUuids.isFfb5Service(uuid)) {
            // Any pending message 1 on the PacketHandler is cancelled before the new bytes are
            // queued as message 0.
            dataHandler.removeMessages(1);
            dataHandler.obtainMessage(0, data).sendToTarget();
        } else if (uuid.startsWith(BleUuids.batteryLevelUuid)) {
            // Same unsigned first-byte reading as the battery read.
            callbackBattery((data[0] & 0xff) + "");
        } else if (BleUuids.isFfb8Service(uuid)) {
            if (BleUtils.byteContainText(data, "HEART", 0)) {
                // After the HEART text match at offset 0, byte 5 is the position and byte 6 the
                // value, both read unsigned.
                int position = data[5] & 0xff;
                int value = data[6] & 0xff;
                BleManager.getInstance().notifySportHrInterval(searchResult, position, value);
            }
        } else if (BleUuids.isFfb9Service(uuid)) {
            try {
                List<Integer> values = new ArrayList<>();
                values.clear();
                // Frames shorter than 20 bytes are ignored. From index 2, bytes are read in pairs,
                // so a 20-byte frame yields 9 values from bytes 2 to 19; an odd length reads past
                // the end, and the catch drops that frame.
                if (data.length >= 20) {
                    for (int i = 2; i < data.length; i += 2) {
                        values.add((int) ByteUtil.getShort(new byte[]{data[i], data[i + 1]}, 0));
                    }
                    BleManager.getInstance().notifyEcg(searchResult, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
