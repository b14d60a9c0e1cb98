/*
 * Process-wide facade over the BleManager singleton: nearly every method forwards one call to
 * BleManager.getInstance() and returns its result unchanged. Its own state is only the lazily
 * created instance and the last BluetoothOptions passed to setBluetoothOptions, which are also
 * forwarded through applyOptions. initApplication hands the Application to BleManager.init, and
 * destory tears BleManager down before dropping this singleton. The search, connect and global
 * connect-listener methods ignore a null argument, while the heart-rate, ECG, version, battery and
 * sport interval listener methods pass theirs through unchecked.
 */
package com.zalvelio.sportwatch.ble;

import android.app.Application;
import android.service.notification.NotificationListenerService;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;
import com.zalvelio.sportwatch.ble.callback.OnDeviceBatteryListener;
import com.zalvelio.sportwatch.ble.callback.OnDeviceConnectListener;
import com.zalvelio.sportwatch.ble.callback.OnDeviceVersionListener;
import com.zalvelio.sportwatch.ble.callback.OnEcgListener;
import com.zalvelio.sportwatch.ble.callback.OnHeartRateListener;
import com.zalvelio.sportwatch.ble.callback.OnSportHRIntervalListener;
import com.zalvelio.sportwatch.ble.entity.BluetoothOptions;
import com.zalvelio.sportwatch.ble.util.InnerLog;

public class BLEManager {
    public static final String ACTION_ENCS_NOTIFY = "com.zalvelio.www.ezonlib.ACTION_ENCS_NOTIFY";
	public static final String KEY_ENCS_NOTIFY = "KEY_ENCS_NOTIFY_PACKAGE";
	
    public final static int CHANNEL_DEFAULT = 0;
    public final static int CHANNEL_SPORT_HR_INTERVAL = 1;
    public final static int CHANNEL_ALL = 1;

    /**
     * Registers the notification listener service; {@code null} uses the default one.
     */
    public void initENCS(Class<? extends NotificationListenerService> clazz) {
    	BleManager.getInstance().registerNotificationService(clazz);
    }
    
	public void initENCS() {
		initENCS(null);
	}
	
    /**
     * Created on the first getInstance call and set back to null by destory, so the next
     * getInstance call builds a fresh facade whose options stay null until they are set again.
     */
    private static BLEManager mInstance;
    private static final String VERSION = "1.7.7";
    /**
     * Last options given to setBluetoothOptions, kept only so getBluetoothOptions can return them;
     * null until then.
     */
    private BluetoothOptions options;

    private BLEManager() {

    }
    
    /**
     * Synchronized so threads racing on the first call share one instance.
     */
    public synchronized static BLEManager getInstance() {
        if (null == mInstance) {
            mInstance = new BLEManager();
        }
        return mInstance;
    }

    public static void initApplication(Application app) {
        BleManager.init(app);
    }

    public String getVersion() {
        return VERSION;
    }

    public void debugMode(boolean debug) {
        InnerLog.debug(debug);
    }

    /**
     * BleManager is torn down first, then the singleton reference is cleared; callers still
     * holding the old object keep forwarding to BleManager.getInstance().
     */
    public void destory() {
        BleManager.getInstance().destroy();
        mInstance = null;
    }

    public void setBluetoothOptions(BluetoothOptions options) {
        this.options = options;
        BleManager.getInstance().applyOptions(options);
    }

    public int getWriteDataLen() {
        return BleManager.getInstance().getBytesWritten();
    }

    public void clearMsg() {
        BleManager.getInstance().clearWriteQueues();
    }


    protected BluetoothOptions getBluetoothOptions() {
        return options;
    }

    /**
     * Tells whether BLE is supported at all; isBluetoothAdapterEnable is the check for whether the
     * adapter is switched on.
     */
    public boolean isEnableBle() {
        return BleManager.getInstance().isBleSupported();
    }

    /**
     * A null listener is ignored and no search starts.
     */
    public void startSearch(OnBluetoothDeviceSearchListener listener) {
        if (null == listener) {
            return;
        }
        BleManager.getInstance().startSearch(listener);
    }

    public void removeSearchLisenter(OnBluetoothDeviceSearchListener listener) {
        if (null == listener) {
            return;
        }
        BleManager.getInstance().removeSearchListener(listener);
    }

    public void reSearch() {
        BleManager.getInstance().restartSearch();
    }

    public void stopSearch() {
        BleManager.getInstance().stopSearch();
    }

    public boolean isScaning() {
        return BleManager.getInstance().isSearching();
    }

    /**
     * Without a search result nothing is connected; the listener may be null and is forwarded as
     * is, and fromUser is passed through to BleManager.
     */
    public void connect(BluetoothDeviceSearchResult result, OnDeviceConnectListener listener, boolean fromUser) {
        if (null == result) {
            return;
        }
        BleManager.getInstance().connect(result, listener, fromUser);
    }

    public void disconnect() {
        BleManager.getInstance().disconnect();
    }

    public void registerGlobalListener(OnDeviceConnectListener listener) {
        if (null == listener) {
            return;
        }
        BleManager.getInstance().addConnectListener(listener);
    }

    public void removeGlobalListener(OnDeviceConnectListener listener) {
        if (null == listener) {
            return;
        }
        BleManager.getInstance().removeConnectListener(listener);
    }

    public boolean isBluetoothAdapterEnable() {
        return BleManager.getInstance().isBluetoothEnabled();
    }

    /**
     * Synchronized on this facade; writing counts as enabled exactly when BleManager reports a
     * connection.
     */
    public synchronized boolean isChannelWriteEnable() {
        return BleManager.getInstance().isConnected();
    }

    public BluetoothDeviceSearchResult getBluetoothDeviceSearchResult() {
        return BleManager.getInstance().getConnectedDevice();
    }

    /**
     * No null check here, unlike the connect listeners; the listener goes straight to BleManager.
     */
    public void addOnHeartRateListener(OnHeartRateListener listener) {
        BleManager.getInstance().addHeartRateListener(listener);
    }

    public void removeOnHeartRateListener(OnHeartRateListener listener) {
        BleManager.getInstance().removeHeartRateListener(listener);
    }

    public void addEcgListener(OnEcgListener listener) {
        BleManager.getInstance().addEcgListener(listener);
    }


    public void removeEcgListener(OnEcgListener listener) {
        BleManager.getInstance().removeEcgListener(listener);
    }

    public void addOnDeviceVersionListener(OnDeviceVersionListener listener) {
        BleManager.getInstance().addVersionListener(listener);
    }

    public void removeOnDeviceVersionListener(OnDeviceVersionListener listener) {
        BleManager.getInstance().removeVersionListener(listener);
    }

    public void readDeviceVersion() {
        BleManager.getInstance().readVersion();
    }

    /**
     * This only starts the request; the method itself returns nothing.
     */
    public void readBatteryValue() {
        BleManager.getInstance().requestBattery();
    }

    public void addOnDeviceBatteryListener(OnDeviceBatteryListener listener) {
        BleManager.getInstance().addBatteryListener(listener);
    }

    public void removeOnDeviceBatteryListener(OnDeviceBatteryListener listener) {
        BleManager.getInstance().removeBatteryListener(listener);
    }

    public void addOnSportHRIntervalListener(OnSportHRIntervalListener listener) {
        BleManager.getInstance().addSportHrIntervalListener(listener);
    }

    public void removeOnSportHRIntervalListener(OnSportHRIntervalListener listener) {
        BleManager.getInstance().removeSportHrIntervalListener(listener);
    }

    /**
     * The feature value, such as CHANNEL_DEFAULT (0) or CHANNEL_SPORT_HR_INTERVAL (1), goes to
     * setFeatureFlags without validation.
     */
    public void enableCharacteristicChannel(int feature) {
        BleManager.getInstance().setFeatureFlags(feature);
    }

}
