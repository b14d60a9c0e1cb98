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

    private static Application application;
    static Handler mainHandler;
    private static BleManager instance;

    private BluetoothDataParser requestManager;
    private BleSearchManager searchManager;
    private BluetoothEnableHelper enableHelper;
    private ExecutorService executor;
    BluetoothConnector bleCore;

    private BluetoothConnector.Callback versionListener = new BluetoothConnector.Callback() {
        @Override
        public void onResult(String address, String value) {
            notifyVersionListeners(value);
        }
    };
    private BluetoothConnector.Callback batteryListener = new BluetoothConnector.Callback() {
        @Override
        public void onResult(String address, String value) {
            // An empty or non-numeric battery value reaches listeners as -1.
            int intValue = parseIntOrDefault(value, -1);
            notifyBatteryListeners(intValue);
        }
    };

    private List<OnDeviceBatteryListener> batteryListeners = Collections.synchronizedList(new ArrayList<OnDeviceBatteryListener>());
    private List<OnDeviceVersionListener> versionListeners = Collections.synchronizedList(new ArrayList<OnDeviceVersionListener>());
    private List<OnHeartRateListener> heartRateListeners = Collections.synchronizedList(new ArrayList<OnHeartRateListener>());
    private List<OnEcgListener> ecgListeners = Collections.synchronizedList(new ArrayList<OnEcgListener>());
    private int featureFlags = 0;
    private List<OnSportHRIntervalListener> sportHrIntervalListeners = Collections.synchronizedList(new ArrayList<OnSportHRIntervalListener>());

    private BleManager() {
        this.bleCore = new BluetoothConnector();
        this.searchManager = new BleSearchManager();
        this.enableHelper = new BluetoothEnableHelper();
        this.requestManager = new BluetoothDataParser();
        this.requestManager.setDataSink(this);
        this.bleCore.setBatteryCallback(batteryListener);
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

    public static void init(Application application) {
        BleManager.application = application;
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
            if (TextUtils.isEmpty(str) == false) {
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

    public void registerNotificationService(Class<? extends NotificationListenerService> cls) {
        NotifyDispatcher.getInstance().startListening(cls);
    }

    protected BluetoothEnableHelper getEnableHelper() {
        return this.enableHelper;
    }

    public void applyOptions(BluetoothOptions bluetoothOptions) {
        if (bluetoothOptions == null){
            return;
        }
        if (requestManager != null){
            requestManager.applyOptions(bluetoothOptions);
        }
        if (searchManager != null){
            searchManager.setRssiThreshold(bluetoothOptions.getSignValidValue());
        }
    }

    public void writeData(byte[] data) {
        bleCore.sendCommand(data);
    }

    protected int getBytesWritten(){
        if (bleCore != null)
            return bleCore.getBytesWritten();
        // After destroy() bleCore is null, so this reports 0.
        return 0;
    }

    /**
     * Clearing the write queue keeps queued messages from going out once the link resumes.
     */
    protected void clearWriteQueues() {
        if (bleCore != null) {
            bleCore.clearWriteQueue();
        }
        if (requestManager != null) {
            this.requestManager.clearWriteQueue();
        }
    }

    public void sendData(byte[] data) {
        bleCore.sendBytes(data);
    }

    public synchronized boolean isConnected() {
        return this.bleCore.isConnected();
    }

    /**
     * Only heart-rate and sport-interval listeners are cleared here. The battery, version and ECG
     * lists survive on the old object, which getInstance() no longer returns.
     */
    public void destroy() {
        NotifyDispatcher.release();
        heartRateListeners.clear();
        sportHrIntervalListeners.clear();
        InnerLog.innerInfo("BleManager destory");
        if (requestManager != null) {
            requestManager.destroy();
            requestManager = null;
        }
        if (bleCore != null) {
            bleCore.release();
            bleCore = null;
        }
        if (searchManager != null) {
            searchManager.destroy();
            searchManager = null;
        }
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
        return BleUtils.isSupportBle(application);
    }

    public void startSearch(OnBluetoothDeviceSearchListener bleDeviceSearchListener) {
        InnerLog.innerInfo("startSearch...");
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

    protected void requestBluetoothEnable(BleProtocol callback) {
        enableHelper.requestEnable(callback);
    }

    public void connect(BluetoothDeviceSearchResult bluetoothDeviceSearchResult,final OnDeviceConnectListener listener, boolean clearCache) {

        bleCore.connect(bluetoothDeviceSearchResult, new OnDeviceConnectListener() {
            @Override
            public void onConnect(final int result, BluetoothDeviceSearchResult searchResult) {
                // Connect state is reset on the reporting thread before the result is posted to
                // the main thread.
                bleCore.clearConnectListener();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // only 0 (connected) and -1 (failed) are forwarded
                        if (result != -1) {
                            if (result == 0 && listener != null) {
                                listener.onConnect(0, bleCore.getSearchResult());
                            }
                        } else {
                            if (listener != null) {
                                listener.onConnect(-1, bleCore.getSearchResult());
                            }
                        }
                    }
                });
            }
        }, clearCache);
    }

    public void disconnect() {
        InnerLog.innerError("ble disconnect");
        // The disconnect runs on the main thread 300 ms later, not at the time of the call.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleCore.disconnect();
            }
        }, 300);
    }

    public void addConnectListener(OnDeviceConnectListener listener) {
        bleCore.addConnectListener(listener);
    }
    public void removeConnectListener(OnDeviceConnectListener listener){
        if (bleCore != null){
            bleCore.removeConnectListener(listener);
        }
    }

    protected synchronized void handleData(byte[] data) {
        requestManager.resolveReadData(data);
    }

    public <T> boolean sendRequest(WriteMessage<T> writeMessage){
        return requestManager.writeToWatch(writeMessage);
    }

    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A device with no Bluetooth adapter reports false.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    public BluetoothDeviceSearchResult getConnectedDevice(){
        return this.bleCore.getSearchResult();
    }

    public String getFirmwareRevision() {
        return this.bleCore.getOtaValue();
    }

    /**
     * The constructor registers only the battery callback, so version listeners hear nothing until
     * this is called.
     */
    protected void readVersion() {
        this.bleCore.requestOtaValue(versionListener);
    }
    protected void requestBattery(){
        if (isConnected()) {
            this.bleCore.readBatteryLevel();
        }
    }
    /**
     * Duplicates are ignored. A battery read is requested straight away so a new listener gets a
     * value, but only while connected.
     */
    protected void addBatteryListener(OnDeviceBatteryListener listener){
        if (batteryListeners.contains(listener) == false){
            batteryListeners.add(listener);
        }
        requestBattery();
    }
    protected void removeBatteryListener(OnDeviceBatteryListener listener){
        if (batteryListeners.contains(listener)){
            batteryListeners.remove(listener);
        }
    }
    protected void addVersionListener(OnDeviceVersionListener listener)
    {
        if (versionListeners.contains(listener) == false)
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

    protected void addHeartRateListener(OnHeartRateListener listener) {
        if (heartRateListeners.contains(listener) == false){
            heartRateListeners.add(listener);
        }
    }
    protected void removeHeartRateListener(OnHeartRateListener listener)
    {
        if (heartRateListeners.contains(listener)){
            heartRateListeners.remove(listener);
        }
    }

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
        if (ecgListeners.contains(listener) == false){
            ecgListeners.add(listener);
        }
    }

    protected void removeEcgListener(OnEcgListener listener)
    {
        if (ecgListeners.contains(listener) == true){
            ecgListeners.remove(listener);
        }
    }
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
        if (sportHrIntervalListeners.contains(listener) == false){
            sportHrIntervalListeners.add(listener);
        }
    }
    protected void removeSportHrIntervalListener(OnSportHRIntervalListener listener){
        if (sportHrIntervalListeners.contains(listener)){
            sportHrIntervalListeners.remove(listener);
        }
    }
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
