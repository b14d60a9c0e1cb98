/*
 * Holds one connection helper, one device searcher, one Bluetooth-enable helper and one data
 * parser, all built together when the singleton is first made. The parser is handed this object as
 * its data sink, so decoded watch data comes back here. Battery, version, heart-rate, ECG and
 * sport-interval events go to per-type listener lists, always through runnables posted to the
 * main-looper handler. The application and handler are static and set by init, so they outlive
 * destroy(), which tears down the helpers and drops the singleton.
 */
package com.zalvelio.sportwatch.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.text.TextUtils;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;
import com.zalvelio.sportwatch.ble.callback.OnDeviceBatteryListener;
import com.zalvelio.sportwatch.ble.callback.OnDeviceConnectListener;
import com.zalvelio.sportwatch.ble.callback.OnDeviceVersionListener;
import com.zalvelio.sportwatch.ble.callback.OnEcgListener;
import com.zalvelio.sportwatch.ble.callback.OnHeartRateListener;
import com.zalvelio.sportwatch.ble.callback.OnSportHRIntervalListener;
import com.zalvelio.sportwatch.ble.encslib.NotifyDispatcher;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;
import com.zalvelio.sportwatch.ble.listener.BleProtocol;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.zalvelio.sportwatch.ble.writer.BluetoothDataParser;
import com.zalvelio.sportwatch.ble.writer.Observer;
import com.zalvelio.sportwatch.ble.writer.WriteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Process-wide singleton that fans device events from BluetoothConnector out to listener lists and routes
 * reads and writes through BluetoothDataParser. init(Application) must run before getInstance().
 */
public class BleManager implements Observer{

    /**
     * Set only by init. getInstance checks it, and isBleSupported and isBluetoothEnabled read it
     * directly.
     */
    private static Application application;
    /**
     * Bound to the main looper by init and null before then. Every notify method, connect's result
     * delivery and disconnect post their work here.
     */
    static Handler mainHandler;
    private static BleManager instance;

    /**
     * destroy() sets this, searchManager and connector to null. Of the methods that use them, only
     * applyOptions, getBytesWritten, clearWriteQueues and removeConnectListener check for null
     * first.
     */
    private BluetoothDataParser dataParser;
    private BleSearchManager searchManager;
    private BluetoothEnableHelper enableHelper;
    private ExecutorService executor;
    BluetoothConnector connector;

    /**
     * The device address is ignored and the raw string is passed on unchanged. readVersion is the
     * only place this callback is handed to the connector.
     */
    private BluetoothConnector.Callback versionListener = new BluetoothConnector.Callback() {
        @Override
        public void onResult(String address, String value) {
            notifyVersionListeners(value);
        }
    };
    /**
     * The constructor registers this with the connector, so battery readings are forwarded from
     * the moment the manager exists.
     */
    private BluetoothConnector.Callback batteryListener = new BluetoothConnector.Callback() {
        @Override
        public void onResult(String address, String value) {
            // An empty or non-numeric battery value reaches listeners as -1.
            int intValue = parseIntOrDefault(value, -1);
            notifyBatteryListeners(intValue);
        }
    };

    /**
     * The synchronized wrappers make each single add, remove, contains or get atomic. A
     * contains-then-add pair in the methods below is still two separate calls.
     */
    private List<OnDeviceBatteryListener> batteryListeners = Collections.synchronizedList(new ArrayList<OnDeviceBatteryListener>());
    private List<OnDeviceVersionListener> versionListeners = Collections.synchronizedList(new ArrayList<OnDeviceVersionListener>());
    private List<OnHeartRateListener> heartRateListeners = Collections.synchronizedList(new ArrayList<OnHeartRateListener>());
    private List<OnEcgListener> ecgListeners = Collections.synchronizedList(new ArrayList<OnEcgListener>());
    /**
     * A bitmask that stays 0 until setFeatureFlags runs, so hasFeature returns false for every
     * feature before then.
     */
    private int featureFlags = 0;
    private List<OnSportHRIntervalListener> sportHrIntervalListeners = Collections.synchronizedList(new ArrayList<OnSportHRIntervalListener>());

    /**
     * Private, so only getInstance builds a manager. Each new manager gets fresh helper and parser
     * objects.
     */
    private BleManager() {
        this.connector = new BluetoothConnector();
        this.searchManager = new BleSearchManager();
        this.enableHelper = new BluetoothEnableHelper();
        this.dataParser = new BluetoothDataParser();
        // Links the parser back to this object as its Observer, so data the parser decodes is
        // reported here.
        this.dataParser.setDataSink(this);
        this.connector.setBatteryCallback(batteryListener);
    }

    /**
     * Throws until init() has set the application. After destroy() clears instance, the next call
     * builds a fresh manager while the application and main handler stay.
     */
    public static synchronized BleManager getInstance() {
        if (application == null) {
            throw new RuntimeException("need call initApplication");
        }
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Not synchronized, and it may be called again. A second call replaces the application and
     * creates a new main handler, but keeps any existing instance.
     */
    public static void init(Application application) {
        BleManager.application = application;
        // Tying the handler to the application's main looper makes posted listener work run on the
        // UI thread.
        BleManager.mainHandler = new Handler(application.getMainLooper());
    }

    public static Application getApplication() {
        return application;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Returns def for null, empty or unparsable input, e.g. "87" gives 87 and "abc" gives def.
     */
    private int parseIntOrDefault(String str, int def) {
        try {
            if (!TextUtils.isEmpty(str)) {
                return Integer.parseInt(str);
            }
        } catch (Exception e) {
        }
        return def;
    }

    /**
     * Listeners are called on the main looper, whatever thread BluetoothConnector reported from.
     */
    private void notifyBatteryListeners(final int battery) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0;i<batteryListeners.size();i++){
                    batteryListeners.get(i).onBattery(battery);
                }
            }
        });
    }

    private void notifyVersionListeners(final String version) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0;i<versionListeners.size();i++){
                    versionListeners.get(i).onVersion(version);
                }
            }
        });
    }

    /**
     * Hands the listener service class to the NotifyDispatcher singleton. destroy() later calls
     * NotifyDispatcher.release().
     */
    public void registerNotificationService(Class<? extends NotificationListenerService> cls) {
        NotifyDispatcher.getInstance().startListening(cls);
    }

    protected BluetoothEnableHelper getEnableHelper() {
        return this.enableHelper;
    }

    /**
     * Null options are ignored. Each part is updated only when it still exists, so after destroy()
     * this does nothing.
     */
    public void applyOptions(BluetoothOptions bluetoothOptions) {
        if (bluetoothOptions == null){
            return;
        }
        if (dataParser != null){
            dataParser.applyOptions(bluetoothOptions);
        }
        if (searchManager != null){
            // The options' sign-valid value becomes the searcher's RSSI threshold.
            searchManager.setRssiThreshold(bluetoothOptions.getSignValidValue());
        }
    }

    /**
     * Goes straight to the connector's sendCommand, skipping the parser's write handling that
     * sendRequest uses.
     */
    public void writeData(byte[] data) {
        connector.sendCommand(data);
    }

    protected int getBytesWritten(){
        if (connector != null)
            return connector.getBytesWritten();
        // After destroy() connector is null, so this reports 0.
        return 0;
    }

    /**
     * Clearing the write queue keeps queued messages from going out once the link resumes.
     */
    protected void clearWriteQueues() {
        if (connector != null) {
            connector.clearWriteQueue();
        }
        if (dataParser != null) {
            this.dataParser.clearWriteQueue();
        }
    }

    /**
     * Unlike writeData, this uses the connector's sendBytes, and it also skips the parser.
     */
    public void sendData(byte[] data) {
        connector.sendBytes(data);
    }

    /**
     * Synchronized on this instance. The answer comes entirely from the connector.
     */
    public synchronized boolean isConnected() {
        return this.connector.isConnected();
    }

    /**
     * Only heart-rate and sport-interval listeners are cleared here. The battery, version and ECG
     * lists survive on the old object, which getInstance() no longer returns.
     */
    public void destroy() {
        // Releasing the notification dispatcher comes first, then the listener lists, then the
        // parser, connector and searcher in that order.
        NotifyDispatcher.release();
        heartRateListeners.clear();
        sportHrIntervalListeners.clear();
        InnerLog.innerInfo("BleManager destory");
        if (dataParser != null) {
            dataParser.destroy();
            dataParser = null;
        }
        if (connector != null) {
            connector.release();
            connector = null;
        }
        if (searchManager != null) {
            searchManager.destroy();
            searchManager = null;
        }
        // Acts only if an executor was set. shutdownNow also interrupts running tasks.
        if (executor != null) {
            executor.shutdownNow();
        }
        if (mainHandler != null) {
            mainHandler.removeMessages(0);
        }
        // Dropping the singleton makes the next getInstance() create new BluetoothConnector, searcher and
        // parser objects.
        instance = null;
    }


    // search ..................

    public boolean isBleSupported() {
        // Support is checked against the static application context.
        return BleUtils.isSupportBle(application);
    }

    public void startSearch(OnBluetoothDeviceSearchListener bleDeviceSearchListener) {
        InnerLog.innerInfo("startSearch...");
        // Only adds the listener to the searcher. No separate scan-start call is made here.
        searchManager.addSearchListener(bleDeviceSearchListener);
    }
    public void removeSearchListener(OnBluetoothDeviceSearchListener listener){
        searchManager.removeSearchListener(listener);
    }

    public void restartSearch() {
        searchManager.requestRestartScan();
    }

    public void stopSearch() {
        searchManager.requestStopScan();
    }

    public boolean isSearching() {
        return this.searchManager.isScanning();
    }

    /**
     * Passes the callback to the enable helper this manager created.
     */
    protected void requestBluetoothEnable(BleProtocol callback) {
        enableHelper.requestEnable(callback);
    }

    /**
     * The caller's listener is wrapped, so the result reaches it on the main thread. A null
     * listener is allowed and simply gets no callback. clearCache is passed to the connector
     * unchanged.
     */
    public void connect(BluetoothDeviceSearchResult bluetoothDeviceSearchResult,final OnDeviceConnectListener listener, boolean clearCache) {

        connector.connect(bluetoothDeviceSearchResult, new OnDeviceConnectListener() {
            @Override
            public void onConnect(final int result, BluetoothDeviceSearchResult searchResult) {
                // Connect state is reset on the reporting thread before the result is posted to
                // the main thread.
                connector.clearConnectListener();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // only 0 (connected) and -1 (failed) are forwarded
                        if (result != OnDeviceConnectListener.DEVICE_CONNECT_FAIL) {
                            if (result == OnDeviceConnectListener.DEVICE_CONNECTED && listener != null) {
                                // The forwarded device is whatever the connector holds when this
                                // runs, not the searchResult argument of the callback.
                                listener.onConnect(OnDeviceConnectListener.DEVICE_CONNECTED, connector.getSearchResult());
                            }
                        } else {
                            if (listener != null) {
                                listener.onConnect(OnDeviceConnectListener.DEVICE_CONNECT_FAIL, connector.getSearchResult());
                            }
                        }
                    }
                });
            }
        }, clearCache);
    }

    /**
     * The connector field is read when the delayed runnable runs, not when disconnect is called.
     */
    public void disconnect() {
        InnerLog.innerError("ble disconnect");
        // The disconnect runs on the main thread 300 ms later, not at the time of the call.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connector.disconnect();
            }
        }, 300);
    }

    /**
     * Unlike removeConnectListener, this does not check connector for null.
     */
    public void addConnectListener(OnDeviceConnectListener listener) {
        connector.addConnectListener(listener);
    }
    public void removeConnectListener(OnDeviceConnectListener listener){
        if (connector != null){
            connector.removeConnectListener(listener);
        }
    }

    /**
     * Synchronized, so on one instance the parser resolves incoming packets one at a time, in
     * arrival order.
     */
    protected synchronized void handleData(byte[] data) {
        dataParser.resolveReadData(data);
    }

    /**
     * Returns the parser's boolean from writeToWatch, and the message's type parameter is passed
     * through untouched.
     */
    public <T> boolean sendRequest(WriteMessage<T> writeMessage){
        return dataParser.writeToWatch(writeMessage);
    }

    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        // The BluetoothManager system service supplies the adapter, which is null on hardware
        // without Bluetooth.
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A device with no Bluetooth adapter reports false.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * This is the same object the connect wrapper forwards to its listener.
     */
    public BluetoothDeviceSearchResult getConnectedDevice(){
        return this.connector.getSearchResult();
    }

    /**
     * Returns the value the connector already holds and sends no request. readVersion starts the
     * request.
     */
    public String getFirmwareRevision() {
        return this.connector.getOtaValue();
    }

    /**
     * The constructor registers only the battery callback, so version listeners hear nothing until
     * this is called.
     */
    protected void readVersion() {
        this.connector.requestOtaValue(versionListener);
    }
    /**
     * Does nothing while disconnected. When connected, the reading arrives later through
     * batteryListener and is posted to every battery listener.
     */
    protected void requestBattery(){
        if (isConnected()) {
            this.connector.readBatteryLevel();
        }
    }
    /**
     * Duplicates are ignored. A battery read is requested straight away so a new listener gets a
     * value, but only while connected.
     */
    protected void addBatteryListener(OnDeviceBatteryListener listener){
        if (!batteryListeners.contains(listener)){
            batteryListeners.add(listener);
        }
        requestBattery();
    }
    /**
     * Removal uses equals, like the contains check before it, so an equal listener is removed.
     */
    protected void removeBatteryListener(OnDeviceBatteryListener listener){
        if (batteryListeners.contains(listener)){
            batteryListeners.remove(listener);
        }
    }
    /**
     * Duplicates are ignored. Unlike addBatteryListener, this triggers no read, so a value arrives
     * only after readVersion.
     */
    protected void addVersionListener(OnDeviceVersionListener listener)
    {
        if (!versionListeners.contains(listener))
        {
            versionListeners.add(listener);
        }
    }
    protected void removeVersionListener(OnDeviceVersionListener listener)
    {
        if (versionListeners.contains(listener)){
            versionListeners.remove(listener);
        }
    }

    /**
     * Duplicates are skipped, and adding a listener requests no data from the watch.
     */
    protected void addHeartRateListener(OnHeartRateListener listener) {
        if (!heartRateListeners.contains(listener)){
            heartRateListeners.add(listener);
        }
    }
    protected void removeHeartRateListener(OnHeartRateListener listener)
    {
        if (heartRateListeners.contains(listener)){
            heartRateListeners.remove(listener);
        }
    }

    /**
     * The list is read when the runnable runs, so a listener added between post and run still gets
     * this value.
     */
    protected void notifyHeartRate(final BluetoothDeviceSearchResult result,final int heartRate)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0;i<heartRateListeners.size();i++){
                    heartRateListeners.get(i).onHeartRate(result,heartRate);
                }
            }
        });
    }

    protected void addEcgListener(OnEcgListener listener){
        if (!ecgListeners.contains(listener)){
            ecgListeners.add(listener);
        }
    }

    protected void removeEcgListener(OnEcgListener listener)
    {
        if (ecgListeners.contains(listener)){
            ecgListeners.remove(listener);
        }
    }
    /**
     * The same list object goes to every listener in order, so a listener that changes it affects
     * the listeners after it.
     */
    protected void notifyEcg(final BluetoothDeviceSearchResult result,final List<Integer> ecgList)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < ecgListeners.size(); i++) {
                    ecgListeners.get(i).onCallback(result, ecgList);
                }
            }
        });
    }

    /**
     * Replaces every bit at once. Bits are not merged with earlier values.
     */
    protected void setFeatureFlags(int featureFlags){
        this.featureFlags = featureFlags;
    }
    /**
     * True when the two values share a set bit and the result is positive, e.g. flags 6 and
     * feature 2 give 2 > 0, while feature 8 gives 0.
     */
    protected boolean hasFeature(int feature){
        return (featureFlags & feature) > 0;
    }

    protected void addSportHrIntervalListener(OnSportHRIntervalListener listener) {
        if (!sportHrIntervalListeners.contains(listener)){
            sportHrIntervalListeners.add(listener);
        }
    }
    protected void removeSportHrIntervalListener(OnSportHRIntervalListener listener){
        if (sportHrIntervalListeners.contains(listener)){
            sportHrIntervalListeners.remove(listener);
        }
    }
    /**
     * Interval and arrays reach each listener exactly as given, with the device result first.
     */
    protected void notifySportHrInterval(final BluetoothDeviceSearchResult result,final int interval,final int arrays)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0;i<sportHrIntervalListeners.size();i++){
                    sportHrIntervalListeners.get(i).onSportHrInterval(result,interval,arrays);
                }
            }
        });
    }
}
