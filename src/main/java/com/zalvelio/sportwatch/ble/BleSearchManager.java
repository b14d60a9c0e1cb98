/*
 * Scans for BLE devices and reports them to registered listeners, first connecting to devices that
 * the unnamed-device check matches so their type and id can be read. Scan control runs as
 * stateHandler messages on the main looper: a request checks that Bluetooth is on, starts a
 * low-latency scan and schedules a restart after 30 s. Scan callbacks post each device to
 * resultHandler, which drops weak late signals and passes the rest to onDeviceFound. Named devices
 * are reported at once. Unnamed ones are queued for ConnectThread, which connects, reads the type
 * and id, disconnects and reports the device under a new name, caching it by address so later
 * sightings skip the connection.
 */
package com.zalvelio.sportwatch.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.callback.OnBluetoothDeviceSearchListener;
import com.zalvelio.sportwatch.ble.callback.OnDeviceConnectListener;
import com.zalvelio.sportwatch.ble.protocol.action.entity.WatchTypeHolder;
import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleSearchManager {
	private final BluetoothAdapter bluetoothAdapter;
	private final BluetoothManager bluetoothManager;
	/**
	 * A scan result is posted only when its rssi is strictly above this value; setRssiThreshold
	 * changes it.
	 */
	private int rssiThreshold = -200;
	/**
	 * Set when the first 500 ms of a scan end. It stays 0 until then, so weak devices seen before
	 * the first MSG_SCAN_FINISHED are not dropped.
	 */
	private long lastScanTime = 0l;
	/**
	 * Read on the main thread in callbackSearch; addSearchListener keeps duplicates out.
	 */
	private final CopyOnWriteArrayList<OnBluetoothDeviceSearchListener> searchListeners = new CopyOnWriteArrayList<OnBluetoothDeviceSearchListener>();
	/**
	 * Set under scanLock so performStartScan starts at most one scan; scan callbacks read it to
	 * drop results that arrive after a stop.
	 */
	private boolean scanning = false;
	private final Object scanLock = new Object();
	private final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
	/**
	 * Created once and reused, so stopScan receives the same instance that startScan was given.
	 */
	private ScanCallback scanCallback;
	
	/**
	 * ConnectThread is started here and idles until onDeviceFound queues a device; it runs until
	 * destroy.
	 */
	protected BleSearchManager() {
		this.bluetoothManager = (BluetoothManager) BleManager.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = this.bluetoothManager.getAdapter();
		this.connectThread = new ConnectThread();
		this.connectThread.start();
	}
	
	/**
	 * Collects LE devices that are already connected, from the GATT connected list and from bonded
	 * devices whose hidden isConnected returns true, and posts each one to resultHandler as a
	 * found device.
	 */
	private void searchConnectedDevices() {
		List<BluetoothDevice> deviceList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
		List<BluetoothDevice> connectedDevice = new ArrayList<BluetoothDevice>();
		for (BluetoothDevice bluetoothDevice : deviceList) {
			if(bluetoothDevice != null && bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE){
				connectedDevice.add(bluetoothDevice);
			}
		}
			
		Set<BluetoothDevice> list;
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		try {
			list = defaultAdapter.getBondedDevices();
			InnerLog.i("BluetoothLESearcher getConnect devices:" + list.size() + ",deviceList :" + deviceList.size());
			for (BluetoothDevice device : list) {         
				try {  
				    // 不用“isConnected”是因为这个方法是包外私有权限，外部无法直接使用，需要另辟它法
					Method method = BluetoothDevice.class.getDeclaredMethod("isConnected");         
				    method.setAccessible(true); // 使用此方法突破它的权限         
				    // A failure for one bonded device is caught below, so the remaining bonded
				    // devices are still checked.
				    boolean isConnected = (Boolean) method.invoke(device);
				    if(isConnected && device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE ){
				    	boolean nameEmpty = TextUtils.isEmpty(device.getName());
				    	boolean isContain = false;
				    	// Only named devices are checked against the GATT list; a device with an
				    	// empty name is added again, and onDeviceFound drops empty names anyway.
				    	if(!nameEmpty){
				    		for (int i = 0; i < connectedDevice.size(); i++) {
								if(connectedDevice.get(i).getAddress().equals(device.getAddress())){
									isContain = true;
									break;
								}
							}
				    	}
				    	
				    	if(!isContain){
				    		connectedDevice.add(device);
				    	}
				    }
				} catch (Exception e1) {  
				    e1.printStackTrace();  
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		for (int i = 0; i < connectedDevice.size(); i++) {
			BluetoothDevice btDevice = connectedDevice.get(i);
			// A fixed rssi of 20 is above the -70 cut in resultHandler, so connected devices are
			// never dropped as weak.
			int rssi = 20;
			Message obtainMessage = resultHandler.obtainMessage(MSG_DEVICE_FOUND, rssi, rssi, btDevice);
			obtainMessage.sendToTarget();
			InnerLog.i("BluetoothLESearcher search getConnectedDevice device :" + btDevice.getName() + ",address :" + btDevice.getAddress());
		}
	}
	
	/**
	 * Filled by onDeviceFound on the main thread and drained by ConnectThread; add, poll and clear
	 * all synchronize on this list.
	 */
	private final LinkedList<BluetoothDeviceSearchResult> pendingResults = new LinkedList<BluetoothDeviceSearchResult>();
	private final ConnectThread connectThread;
	/**
	 * destroy clears this so ConnectThread leaves its loop.
	 */
	private boolean running = true;
	/**
	 * Devices whose type was resolved, keyed by address. Written on ConnectThread, read by
	 * onDeviceFound to report a cached result instead of connecting again.
	 */
	private final Map<String, BluetoothDeviceSearchResult> resultsByAddress = new HashMap<>();
	/**
	 * Checks one queued device at a time. Each asynchronous step (connect, read type, read id) is
	 * turned into a blocking step by pairing its callback's notifyResponse with waitForResponse.
	 */
	private class ConnectThread extends Thread {
		private final Object lock = new Object();
		private boolean connectSucceeded = false;
		private String deviceType;
		private String deviceName;
		/**
		 * True only during the idle wait, so onDeviceFound does not end a step of a check early.
		 */
		private boolean idle = false;
		/**
		 * The address being checked; onDeviceFound does not queue it again meanwhile.
		 */
		private volatile String checkingAddress;
		/**
		 * Set by a callback that comes before the wait, so that it is not lost.
		 */
		private boolean responded = false;
			
		/**
		 * Returns at once if the callback already answered; otherwise blocks until notifyResponse,
		 * notifyIfIdle or an interrupt. responded is cleared afterwards so the next step waits for
		 * its own answer.
		 */
		private void waitForResponse(){
			synchronized (lock) {
				 try {
					if (!responded) {
						lock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				responded = false;
			}
		}
			
		private void notifyResponse(){
			synchronized (lock) {
				responded = true;
				lock.notify();
			}
		}

		/**
		 * Wakes the thread without setting responded. It acts only in the idle wait; a device
		 * queued while a check runs is picked up on the next loop pass.
		 */
		private void notifyIfIdle(){
			synchronized (lock) {
				if (idle) {
					lock.notify();
				}
			}
		}
			
		@Override
		public void run() {
			while(running){
				InnerLog.e(StringLog.newLog("ConnectThread run .... size:").append(pendingResults.size()).toString());
				BluetoothDeviceSearchResult result;
				synchronized (pendingResults) {
					// pollFirst returns null on an empty queue, which leads to the idle branch.
					result = pendingResults.pollFirst();
				}
				if(result != null){
					checkingAddress = result.getDevice().getAddress();
					InnerLog.e(StringLog.newLog("device:").append(result.getDevice().getAddress()).toString());
					// Reset so values from the previous device cannot carry over to this one.
					connectSucceeded = false;
					deviceType = null;
					deviceName = null;
					BleManager.getInstance().connect(result, new OnDeviceConnectListener() {
							
						@Override
						public void onConnect(int retCode, BluetoothDeviceSearchResult result) {
							// Any retCode other than connected or failed leaves connectSucceeded
							// false but still releases the wait.
							switch (retCode) {
							case OnDeviceConnectListener.DEVICE_CONNECTED:
								connectSucceeded = true;
								break;
							case OnDeviceConnectListener.DEVICE_CONNECT_FAIL:
								connectSucceeded = false;
								break;
							}
							notifyResponse();
						}
					}, false);
					waitForResponse();
						
					// Without a connection deviceType stays null, so the device is skipped below.
					if(connectSucceeded){
						BluetoothLERequest.getDeviceTypeAndStatus(new OnBleRequestCallback() {
								
							@Override
							public void onCallback(int retCode, Object ret) {
								WatchTypeHolder t = (WatchTypeHolder) ret;
								switch (retCode) {
								// Only retCode 0 sets the type; any other code leaves deviceType
								// null.
								case 0:
									deviceType = EzonWatchUtils.getType(t.getWatchCode());
									InnerLog.e("t :" + t + ",type :" + deviceType);
									break;
								}
								notifyResponse();
							}
						});
						waitForResponse();
					}
						
						
					InnerLog.e(StringLog.newLog("before  type :").append(deviceType).toString());
					// A device whose type could not be read is dropped without a report, and its link is
					// closed. Otherwise its name becomes type_id, e.g. type T and id 1234 give T_1234.
					if(!TextUtils.isEmpty(deviceType)){
						BluetoothLERequest.readWatchIdName(new OnBleRequestCallback() {
								
							@Override
							public void onCallback(int retCode, Object ret) {
								String watchIdStr = (String) ret;
								switch (retCode) {
								case 0:
									// If the id read fails or is empty, deviceName stays null and
									// the result is still cached and reported with a null name.
									if(!TextUtils.isEmpty(watchIdStr)){
										deviceName = deviceType + "_" + watchIdStr;
									}
									break;
								}
								notifyResponse();
							}
						});
						waitForResponse();
						
						result.setName(deviceName);
						result.setRealType(deviceType);
						resultsByAddress.put(result.getDevice().getAddress(), result);
						// The link is closed before listeners hear of the device.
						BleManager.getInstance().disconnect();
						callbackSearch(OnBluetoothDeviceSearchListener.SEARCHING_PERFORM, result);
					} else if (connectSucceeded) {
						BleManager.getInstance().disconnect();
					}
	
					InnerLog.e(StringLog.newLog(" type:").append(deviceType).toString());
					// From here onDeviceFound may queue this address again.
					checkingAddress = null;
				}else{
					// Idle until onDeviceFound queues a device or destroy interrupts. The queue is
					// checked under the lock that notifyIfIdle takes, so a device queued just
					// before the wait still wakes it.
					synchronized (lock) {
						idle = pendingResults.isEmpty();
						if (idle) {
							// waitForResponse re-enters the same monitor, and wait releases it
							// fully, so notifyIfIdle can still take the lock.
							waitForResponse();
							idle = false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * All scan starts and stops run as messages on the main looper, so they never overlap.
	 */
	final Handler stateHandler = new Handler(BleManager.getApplication().getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_BLUETOOTH_AND_SCAN:
				checkAndStartScan();
				break;
			case MSG_START_SCAN:
				performStartScan();
				break;
			case MSG_ANYHOW_RESTART_SCAN:
				// The stop comes first so that scanning is false and performStartScan does not
				// return early.
				performStopScan();
				checkAndStartScan();
				break;
			case MSG_ANYHOW_STOP_SCAN:
				performStopScan();
				break;
			}
		}
	};
	
	/**
	 * Drops any queued scan messages, then either posts MSG_START_SCAN or, when the adapter is
	 * off, asks BleManager to enable Bluetooth and checks again 10 s later.
	 */
	final void checkAndStartScan() {
		cancelPendingMessages();
		boolean blueToothStatus = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
		if (!blueToothStatus) {
			if (!BleManager.getInstance().isBluetoothEnabled()) {
				BleManager.getInstance().requestBluetoothEnable(new CallbackBinder(this));
			} else {
				checkAndStartScan();
			}
			stateHandler.sendEmptyMessageDelayed(MSG_CHECK_BLUETOOTH_AND_SCAN, 10000);
			return;
		}
		InnerLog.i("BluetoothLESearcher performStartScan");
		stateHandler.sendEmptyMessage(MSG_START_SCAN);
	}
	
	private static final int MSG_CHECK_BLUETOOTH_AND_SCAN = 1;
	private static final int MSG_START_SCAN = 2;
	private static final int MSG_ANYHOW_RESTART_SCAN = 3;
	private static final int MSG_ANYHOW_STOP_SCAN = 4;
	
	/**
	 * Clears all four stateHandler messages so only the newest request acts; resultHandler
	 * messages are left alone.
	 */
	private void cancelPendingMessages() {
		stateHandler.removeMessages(MSG_CHECK_BLUETOOTH_AND_SCAN);
		stateHandler.removeMessages(MSG_ANYHOW_STOP_SCAN);
		stateHandler.removeMessages(MSG_START_SCAN);
		stateHandler.removeMessages(MSG_ANYHOW_RESTART_SCAN);
	}
	
	/**
	 * Message 0 marks the end of the first 500 ms of a scan. 1 carries a device, with its
	 * rssi in arg1.
	 */
	private static final int MSG_SCAN_FINISHED = 0;
	private static final int MSG_DEVICE_FOUND = 1;
	/**
	 * Also on the main looper, so onDeviceFound and callbackSearch are always entered from the
	 * main thread.
	 */
	private final Handler resultHandler = new Handler(BleManager.getApplication().getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCAN_FINISHED:
				lastScanTime = System.currentTimeMillis();
				// 将已经连接上的设备上报回去
				searchConnectedDevices();
				break;
			case MSG_DEVICE_FOUND:
				try {
					BluetoothDevice device = (BluetoothDevice) msg.obj;
					int rssi = msg.arg1;
					long currentTime = System.currentTimeMillis();
					InnerLog.e("BluetoothLESearcher ScanCallback onScanResult search :" + device.getName() + ",rssi :" + msg.arg1 + ",device :" + device.getAddress());
					// 信号不高于-70且距上次搜索开始不足15s时忽略
					if (rssi <= -70 && currentTime - lastScanTime < 15 * 1000) {
						break;
					}
					onDeviceFound(device, msg.arg1);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		}
	};
	
	/**
	 * Only posts a message; the Bluetooth check and the scan itself run later on the main looper.
	 */
	public void requestStartScan() {
		cancelPendingMessages();
		stateHandler.sendEmptyMessage(MSG_CHECK_BLUETOOTH_AND_SCAN);
	}
	
	public void requestStopScan() {
		cancelPendingMessages();
		stateHandler.sendEmptyMessage(MSG_ANYHOW_STOP_SCAN);
	}
	
	public void requestRestartScan() {
		cancelPendingMessages();
		stateHandler.sendEmptyMessage(MSG_ANYHOW_RESTART_SCAN);
	}
	
	/**
	 * Multiplied by 10 in performStartScan, so MSG_SCAN_FINISHED arrives 500 ms after the scan
	 * starts.
	 */
	private static final int SCAN_DURATION = 50;
	/**
	 * Every running scan is stopped and started again after this many milliseconds, 30 s.
	 */
	private static final int SCAN_INTERVAL = 30 * 1000;

	/**
	 * Starts a scan unless one is running. Devices still queued from an earlier scan are dropped,
	 * and listeners first get SEARCHING_READY with a null result.
	 */
	private void performStartScan() {
		StringLog.appendBoolean(StringLog.newLog("BluetoothLESearcher isStartScan :"), scanning);
		synchronized (scanLock) {
			if (scanning) {
				return;
			}
			scanning = true;
		}
		synchronized (pendingResults) {
			pendingResults.clear();
		}
		callbackSearch(OnBluetoothDeviceSearchListener.SEARCHING_READY, null);
		if(scanCallback == null){
			scanCallback = new ScanCallback() {
				
				@Override
				public void onScanResult(int callbackType, final ScanResult result) {
					if (!scanning) {
						return;
					}
					BluetoothDevice btDevice = result.getDevice();
					// Strictly above the threshold; an rssi equal to it is dropped.
					if (btDevice != null && result.getRssi() > rssiThreshold) {
						Message obtainMessage = resultHandler.obtainMessage(MSG_DEVICE_FOUND, result.getRssi(), result.getRssi(), btDevice);
						obtainMessage.sendToTarget();
					}
				}
				
				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					// With a 500 ms report delay the scanner delivers results in batches, so this
					// is the usual path for found devices.
					for (int i = 0; i < results.size(); i++) {
						if (!scanning) {
							return;
						}
						final ScanResult result = results.get(i);
						BluetoothDevice btDevice = result.getDevice();
						if (btDevice != null && result.getRssi() > rssiThreshold) {
							Message obtainMessage = resultHandler.obtainMessage(MSG_DEVICE_FOUND, result.getRssi(), result.getRssi(), btDevice);
							obtainMessage.sendToTarget();
						}
					}
				}
				
				@Override
				public void onScanFailed(int errorCode) {
					InnerLog.i("BluetoothLESearcher ScanCallback" + " onScanFailed errorCode :" + errorCode);
					// A failed scan is restarted through the same stop-then-check path.
					requestRestartScan();
				}
			};
		}
		BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
		ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setReportDelay(500)
				.setUseHardwareBatchingIfSupported(false).build();
		try {
			scanner.startScan(scanFilters, settings, scanCallback);
			// This restart message is what repeats the scan every 30 s.
			stateHandler.sendEmptyMessageDelayed(MSG_ANYHOW_RESTART_SCAN, SCAN_INTERVAL);
			resultHandler.sendEmptyMessageDelayed(MSG_SCAN_FINISHED, SCAN_DURATION * 10);
		} catch (Exception e) {
			e.printStackTrace();
			// If startScan throws, another attempt comes 4 s later; the restart stops first, which
			// clears scanning.
			stateHandler.sendEmptyMessageDelayed(MSG_ANYHOW_RESTART_SCAN, 4 * 1000);
		}
	}

	/**
	 * Clears scanning and drops any undelivered scan results before stopping the scanner; an
	 * exception from stopScan is only logged.
	 */
	private void performStopScan() {
		synchronized (scanLock) {
			scanning = false;
		}
		try {
			resultHandler.removeMessages(MSG_SCAN_FINISHED);
			resultHandler.removeMessages(MSG_DEVICE_FOUND);
			BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Devices without a name or address are ignored. A cached address is reported with its
	 * resolved result; an unnamed device is queued for ConnectThread unless it is being checked or
	 * already queued; any other device is reported at once with its advertised name.
	 */
	private void onDeviceFound(BluetoothDevice device, int rssi) {
		if (device == null) {
			return;
		}
		String address = device.getAddress();
		if(TextUtils.isEmpty(device.getName())){
			return;
		}

		if (TextUtils.isEmpty(address)) {
			return;
		}

		String addr = device.getAddress();
		String deviceName = device.getName();
		if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(addr)) {
			return;
		}
		BluetoothDeviceSearchResult btSearchResult = null;
		if(resultsByAddress.get(addr) != null){
			callbackSearch(OnBluetoothDeviceSearchListener.SEARCHING_PERFORM, resultsByAddress.get(addr));
		}else{
			if (EzonWatchUtils.isEzonUnNameDevice(device.getName())) {
				// 未命名设备交给连接线程读取类型和名称
				boolean deviceExist = addr.equals(connectThread.checkingAddress);
				for(int i=0; i< pendingResults.size();i++){
					BluetoothDeviceSearchResult pending = pendingResults.get(i);
					String pendingAddress = pending.getDevice().getAddress();
					if(pendingAddress.equals(addr)){
						deviceExist = true;
						break;
					}
				}
				if(!deviceExist){
					BluetoothDeviceSearchResult data = new BluetoothDeviceSearchResult();
					data.setName(deviceName);
					data.setDevice(device);
					data.setRssi(rssi);
					synchronized (pendingResults) {
						pendingResults.add(data);
					}
					// Wakes ConnectThread only if it is in its idle wait.
					connectThread.notifyIfIdle();
				}
			} else {
				btSearchResult = new BluetoothDeviceSearchResult();
				btSearchResult.setName(deviceName);
				btSearchResult.setRssi(rssi);
				btSearchResult.setDevice(device);
				callbackSearch(OnBluetoothDeviceSearchListener.SEARCHING_PERFORM, btSearchResult);
			}
		}
	}

	/**
	 * Listeners are called on the main handler. result is null for SEARCHING_READY.
	 */
	void callbackSearch(final int searchStatus, final BluetoothDeviceSearchResult result) {
		if (result != null) {
			InnerLog.i((StringLog.newLog("callbackSearch :").append(result.getName()).append(",device :").append(result.getDevice().getAddress()).toString()));
		}
		BleManager.getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				synchronized (searchListeners) {
					for (OnBluetoothDeviceSearchListener listener : searchListeners) {
						if (listener != null)
							listener.onSearch(searchStatus, result);
					}
				}
			}
		});
	}

	protected void setRssiThreshold(int rssiThreshold) {
		this.rssiThreshold = rssiThreshold;
	}

	/**
	 * Adding a listener also restarts scanning if no scan is running.
	 */
	protected synchronized void addSearchListener(OnBluetoothDeviceSearchListener listener) {
		synchronized (searchListeners) {
			if (!searchListeners.contains(listener)) {
				searchListeners.add(listener);
			}
		}
		if (!isScanning()) {
			requestRestartScan();
		}
	}

	protected synchronized void removeSearchListener(OnBluetoothDeviceSearchListener listener) {
		synchronized (searchListeners) {
			searchListeners.remove(listener);
		}
	}

	protected boolean isScanning() {
		return scanning;
	}
	
	/**
	 * Stops scanning, drops queued devices and results, and ends ConnectThread: running false
	 * stops its loop at the next check, and the interrupt wakes it if it is waiting.
	 */
	public void destroy(){
		cancelPendingMessages();
		performStopScan();
		resultHandler.removeMessages(MSG_SCAN_FINISHED);
		resultHandler.removeMessages(MSG_DEVICE_FOUND);
		synchronized (pendingResults) {
			pendingResults.clear();
		}
		running = false;
		try {
			if(connectThread != null)
				connectThread.interrupt();
		} catch (Exception e) {
		}
	}
}
