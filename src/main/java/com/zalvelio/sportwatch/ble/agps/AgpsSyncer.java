/*
 * Pushes an AGPS file and then an almanac file to the connected watch over BLE as a blocking task,
 * ending with one OnBleRequestCallback report. run validates the location and both file
 * descriptors, syncs user time, then enables high-speed mode, whose reply fills deviceInfoPull.
 * For each file, a download time equal to the watch's stored time means the file is skipped;
 * otherwise it is read whole, given a CRC and sent in 200-byte chunks, one push runner per chunk,
 * with the inherited failed flag checked after each. High-speed mode is then disabled, and
 * progress reaches the optional listener through reportProgress.
 */
package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.protocbuf.entity.Agps;
import com.zalvelio.protocbuf.entity.DeviceInfo.DeviceInfoPull;
import com.zalvelio.sportwatch.ble.BleManager;
import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.AgpsFileInfo;
import com.zalvelio.sportwatch.ble.entity.LocationData;
import com.zalvelio.sportwatch.ble.outercallback.OnBleProgressListener;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;
import com.zalvelio.sportwatch.ble.util.FileUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import com.zalvelio.sportwatch.ble.util.RetryRunner;

/**
 * run clears callback and progressListener at its end, so a second run on the same instance
 * reports to neither.
 */
public class AgpsSyncer extends BlockingSyncTask {

    private final LocationData locationData;
    private final AgpsFileInfo agpsFileInfo;
    private final AgpsFileInfo agpsCalFileInfo;
    private OnBleRequestCallback<Integer> callback;
    private OnBleProgressListener progressListener;

    /**
     * Detail code handed to the callback as its data; it stays 0 unless a validation check or a
     * file phase sets a negative code.
     */
    private int resultCode = 0;

    public AgpsSyncer(LocationData locationData, AgpsFileInfo agpsFileInfo, AgpsFileInfo agpsCalFileInfo, OnBleRequestCallback<Integer> callback,OnBleProgressListener progressListener) {
        this.locationData = locationData;
        this.agpsFileInfo = agpsFileInfo;
        this.agpsCalFileInfo = agpsCalFileInfo;
        this.callback = callback;
        this.progressListener = progressListener;
    }
    /**
     * Sends the sync-mode request through a RetryRunner that is given this task; the listener's
     * start or end hook is called only after startRun returns.
     */
    private void setHighSpeedMode(boolean highSpeed){
        InnerLog.i(StringLog.newLog("Syncer syncAGPS ").append(highSpeed ? "开启" : "关闭").append("高速模式").toString());
        new RetryRunner(2, this, false) {
            @Override
            protected void doInterface() {
                BluetoothLERequest.setE2SyncMode(highSpeed, new OnBleRequestCallback() {
                    @Override
                    public void onCallback(int code, Object data) {
                        DeviceInfoPull deviceInfoPull = (DeviceInfoPull) data;
                        // Only the enable reply is stored, because run reads the watch's AGPS
                        // support flag and stored update times from it; the disable reply at the
                        // end is not kept.
                        if (highSpeed) {
                            AgpsSyncer.this.deviceInfoPull = deviceInfoPull;
                        }
                        StringBuilder builder = StringLog.newLog("Syncer syncAGPS ").append(highSpeed ? "开启" : "关闭").append("高速模式 result ：");
                        StringLog.appendBoolean(builder, code == 0);
                        publish(code == 0);
                    }
                });
            }
        }.startRun();
        if (progressListener != null) {
            if(highSpeed){
                progressListener.onStart();
            }else{
                // onEnd gets !failed, so a failure in either file phase reaches the listener here,
                // before the final callback.
                progressListener.onEnd(!failed);
            }
        }
    }
    /**
     * Forwards a value only when it differs from the last one sent, so a repeated value does not
     * re-notify; since progress starts at 0, a first report of 0 is swallowed.
     */
    private void reportProgress(int progress){
        if (progressListener != null && this.progress != progress) {
            progressListener.onProgress(progress);
            this.progress = progress;
        }
    }

    /**
     * Filled by the enable reply in setHighSpeedMode; while it is null or reports no AGPS support,
     * both file phases end at once without sending and without changing resultCode.
     */
    DeviceInfoPull deviceInfoPull;
    /**
     * Attempt state shared by both phase loops: 0 is the first attempt, 1 a retry, and 2 ends the
     * loop; the progress helpers scale differently for state 1.
     */
    int syncState = 0;
    /**
     * Cleared when a chunk push fails; reset to true at the start of every attempt.
     */
    boolean sendSucceeded = true;
    private int progress = 0;
    /**
     * Built once from locationData by prepareLocationInfo and then reused.
     */
    Agps.AGPSLocationInfo locationInfo = null;

    /**
     * Splits each coordinate into whole degrees and the fractional part times 600000, that is
     * minutes scaled by 10000; latitude 31.5 gives degree 31 and minute 300000, and -31.5 gives
     * -31 and -300000, because the int casts truncate toward zero.
     */
    private void prepareLocationInfo() {
        InnerLog.i(StringLog.newLog("Syncer syncAGPS readyLocationInfo locationData :").append(locationData).toString());
        // The null check on locationInfo makes the later call inside the AGPS loop a no-op once
        // the message exists.
        if (locationData != null && locationInfo == null) {
            locationInfo = Agps.AGPSLocationInfo.newBuilder()
                    .setLatDegree((int) locationData.getLatitude())
                    .setLatMinute((int) ((locationData.getLatitude() - (int) locationData.getLatitude()) * (10 * 60 * 1000)))
                    .setLonDegree((int) locationData.getLongitude())
                    .setLonMinute((int) ((locationData.getLongitude() - (int) locationData.getLongitude()) * (10 * 60 * 1000)))
                    .setTimezone(locationData.getTimeZone())
                    .setCurrTime((int) locationData.getTime())
                    .build();
        }
    }

    /**
     * Byte offset of the next chunk within the file being sent; reset to 0 before each file's
     * chunk loop.
     */
    int sendDataIndex;
    /**
     * Zero-based count of chunks sent so far for the current file, read by the progress helpers.
     */
    int sendFileIndex;

    /**
     * Returns null for a null descriptor and otherwise whatever FileUtil reads from srcFilePath;
     * run treats a null result as an unreadable file.
     */
    private byte[] readFileData(AgpsFileInfo fileInfo) {
        if (fileInfo == null) {
            return null;
        }
        InnerLog.i(StringLog.newLog("Syncer getFileData fileInfo : ").append(fileInfo.srcFilePath).append(", ").append(fileInfo.srcDownloadTime).toString());
        return FileUtil.readDataFromSDCard(fileInfo.srcFilePath);
    }

    // AGPS file progress, reported in the range 0..50
    void updateAgpsProgress(int fileLength) {
        if (deviceInfoPull != null && deviceInfoPull.getIsSupportAgps()) {
            // With fileLength 3 and the last chunk (sendFileIndex 2): on a first attempt 3*40/3
            // gives 40; on a retry (syncState 1) 3*10/3 plus 40 gives 50, and the cap keeps
            // results at 50 or below.
            int step = syncState == 1 ? 10 : 40;
            int value = (sendFileIndex + 1) * step / fileLength;
            if (syncState == 1) {
                value += 40;
            }
            reportProgress(Math.min(value, 50));
        }
    }

    // Almanac file progress, reported in the range 50..100
    void updateCalProgress(int fileLength) {
        if (deviceInfoPull != null && deviceInfoPull.getIsSupportAgps()) {
            int step = syncState == 1 ? 10 : 40;
            int value = (sendFileIndex + 1) * step / fileLength;
            if (syncState == 1) {
                value += 40;
            }
            // Same arithmetic as the AGPS version shifted by 50, so the last chunk gives 90 on a
            // first attempt and 100 on a retry.
            reportProgress(Math.min(value + 50, 100));
        }
    }

    /**
     * Set by run when exactly one of the two files matches the watch's stored time; only then does
     * a skipped file on a device passing the is937 check get an empty push.
     */
    private boolean sendEmptyData = false;

    /**
     * Callback code is -1 if failed, else 0; the data is resultCode: -2 bad location (time 0,
     * timezone outside ±720, i.e. 12*60, or coordinates out of range), -3 bad AGPS file info, -4
     * bad almanac file info, -5 AGPS chunk failed, -6 almanac chunk failed. A file that exists but
     * can't be read gives -3 or -4 as well.
     */
    @Override
    public void run() {
        // Each later check runs only while valid is still true, so the first failing check decides
        // resultCode.
        boolean valid = false;
        //首先做参数验证
        if (locationData != null
                && locationData.getTime() != 0L
                && (locationData.getTimeZone() <= 12 * 60 && locationData.getTimeZone() >= 12 * -60)
                && (locationData.getLatitude() <= 90 && locationData.getLatitude() >= -90)
                && (locationData.getLongitude() <= 180 && locationData.getLongitude() >= -180)
                ) {
            valid = true;
        } else {
            valid = false;
            failed = true;
            resultCode = -2;
        }
        // A file counts as unusable when its descriptor is missing, has a zero download time or
        // zero cacheDay, or its path does not exist.
        if (valid && (agpsFileInfo == null || agpsFileInfo.srcDownloadTime == 0L || agpsFileInfo.cacheDay == 0 || !FileUtil.existPathFile(agpsFileInfo.srcFilePath))) {
            valid = false;
            failed = true;
            resultCode = -3;
        }
        if (valid && (agpsCalFileInfo == null || agpsCalFileInfo.srcDownloadTime == 0L || agpsCalFileInfo.cacheDay == 0 || !FileUtil.existPathFile(agpsCalFileInfo.srcFilePath))) {
            valid = false;
            failed = true;
            resultCode = -4;
        }
        //开始 AGPS 细分任务同步
        if (valid) {
            InnerLog.i("Syncer syncAGPS 同步时间");
            // User time is synced before anything else, with this task passed to the runner.
            new UserTimeSyncRunner(this, 0, this, false).startRun();
            // Must come before the empty-packet check and both loops, since within this class its
            // reply is where deviceInfoPull gets set.
            setHighSpeedMode(true);

            //检查是否需要发送空包
            if (deviceInfoPull != null && deviceInfoPull.getIsSupportAgps()) {
                if(agpsFileInfo != null && agpsCalFileInfo != null){
                    int agpsTime = (int) agpsFileInfo.srcDownloadTime;
                    int sonyCalTime = (int) agpsCalFileInfo.srcDownloadTime;
                    if(((agpsTime == deviceInfoPull.getAgpsUpdateTime() && sonyCalTime != deviceInfoPull.getGpsCalUpdateTime()) ||
                            ( agpsTime != deviceInfoPull.getAgpsUpdateTime() && sonyCalTime == deviceInfoPull.getGpsCalUpdateTime()))){
                        sendEmptyData = true;
                    }
                }
            }
            StringLog.appendBoolean(StringLog.newLog("Syncer syncAGPS checkNeedSendEmptyData 是否需要发送空包 sendEmptyData :"), sendEmptyData);
            //准备经纬度
            prepareLocationInfo();

            // 发送AGPS数据重试机制
            syncState = 0;
            // The label lets a failed chunk leave the inner chunk loop and jump to the outer while
            // test; since syncState is set to 2 first, that ends the AGPS phase.
            agpsLoop:
            do {
                sendSucceeded = true;
                // One-based attempt number, used only in the log lines.
                int attempt = syncState + 1;
                InnerLog.i("Syncer syncAGPS 同步AGPS 第 " + attempt + " 次");
                // sync agps
                if (deviceInfoPull != null && deviceInfoPull.getIsSupportAgps()) {
                    int time = deviceInfoPull.getAgpsUpdateTime();
                    InnerLog.i(StringLog.newLog("Syncer syncAGPS pushAGPSData deviceInfoPull :").append(deviceInfoPull)
                            .append(",time :").append(time).toString());
                    BluetoothDeviceSearchResult device = BleManager.getInstance().getConnectedDevice();
                    String firmwareRevision = BleManager.getInstance().getFirmwareRevision();
                    if(agpsFileInfo == null){
                        InnerLog.i("Syncer syncAGPS pushAGPSData fileInfo is null");
                        syncState = 2;
                        continue;
                    }
					if(agpsFileInfo.srcDownloadTime <=0){
                        InnerLog.i(StringLog.newLog("Syncer syncAGPS pushAGPSData agpsFileInfo.srcDownloadTime :").append(agpsFileInfo.srcDownloadTime).toString());
                    }
                    int agpsTime = (int) agpsFileInfo.srcDownloadTime;
                    // Times are compared after truncating the long download time to int; a match
                    // means the watch already holds this file, so it is skipped and progress jumps
                    // to 50.
                    if (time == agpsTime) {
                        InnerLog.i("Syncer syncAGPS time == agpsTime return");
                        // A skipped file still gets an empty push carrying its time when the is937
                        // check holds and sendEmptyData was set.
                        if (EzonWatchUtils.is937(device) && sendEmptyData) {
                            InnerLog.i("Syncer syncAGPS 发送空包给937");
                            new AgpsEmptyPushRunner(this, 2, this, false, agpsTime).startRun();
                        }
	                    reportProgress(50);
                        syncState = 2;
                        continue;
                    }
                    prepareLocationInfo();
                    byte[] agpsData = readFileData(agpsFileInfo);
                    StringLog.appendBoolean(new StringBuilder().append("Syncer syncAGPS pushAGPSData deviceInfoPull deviceAgpsTime :").append(time)
                            .append(", agpsTime:").append(agpsTime)
                            .append(",agpsData is null :"), agpsData == null);
                    if (agpsData != null) {
                        InnerLog.i(StringLog.newLog("Syncer syncAGPS pushAGPSData agpsData len : ").append(agpsData.length).toString());
                        int cacheDay = agpsFileInfo.cacheDay;
                        int fullCrc;
                        // The AGPS file's CRC form depends on device and firmware revision:
                        // genCrcInt for the newer method, genCrc otherwise.
                        if(EzonWatchUtils.isNewCrcMethon(BleManager.getInstance().getConnectedDevice(), firmwareRevision)){
                            fullCrc = BleUtils.genCrcInt(agpsData);
                        }else{
                            fullCrc = BleUtils.genCrc(agpsData);
                        }
                        sendDataIndex = 0;
                        sendFileIndex = 0;
                        InnerLog.i("Syncer syncAGPS pushAGPSData cacheDay : " + cacheDay + ", fullCrc :" + fullCrc);
                        int fileLength = 0;
                        // Chunk count is the byte length divided by 200, rounded up: 450 bytes
                        // give 3 chunks of 200, 200 and 50, while 400 bytes give exactly 2.
                        if (agpsData.length % 200 == 0) {
                            fileLength = agpsData.length / 200;
                        } else {
                            fileLength = agpsData.length / 200 + 1;
                        }
                        // Each pass copies up to 200 bytes from sendDataIndex and pushes them
                        // together with the whole file's chunk count, time, cacheDay and CRC; the
                        // last chunk carries the remainder.
                        while (sendDataIndex < agpsData.length && sendSucceeded) {
                            int readLen = Math.min(200, agpsData.length - sendDataIndex);
                            byte[] sendData = new byte[readLen];
                            InnerLog.i(StringLog.newLog("Syncer syncAGPS pushAGPSData  sendFileIndex :").append(sendFileIndex)
                                    .append(",sendDataIndex :").append(sendDataIndex).append(",fileLength :").append(fileLength)
                                    .append(",agpsTime:").append(agpsTime)
                                    .append(",readLen :").append(readLen).toString());
                            System.arraycopy(agpsData, sendDataIndex, sendData, 0, readLen);
                            new AgpsDataPushRunner(this, 2, this, false, fileLength, agpsTime, sendData, cacheDay, fullCrc, readLen).startRun();
                            // Checking failed right after startRun stops the file at the first
                            // failed chunk, with resultCode -5.
                            if (this.failed) {
                                sendSucceeded = false;
                                resultCode = -5;
                                syncState = 2;
                                continue agpsLoop;
                            }
                            sendDataIndex += readLen;
                            sendFileIndex++;
                        }
                        // A completed chunk loop resets resultCode to 0 and ends the phase.
                        if (sendSucceeded) {
                            InnerLog.i("Syncer syncAGPS AGPS 正常结束");
                            syncState = 2;
                            resultCode = 0;
                        } else {
                            InnerLog.i("Syncer syncAGPS fileSendLoop = false 需要重试");
                            syncState++;
                        }
                    } else {
                        failed = true;
                        resultCode = -3;
                        syncState = 2;
                    }
                } else {
                    syncState = 2;
                }
                InnerLog.i("Syncer syncAGPS 同步AGPS 第 " + attempt + " 次结束");
            } while (syncState < 2);

            // sync sony agps almanac
            BluetoothDeviceSearchResult device = BleManager.getInstance().getConnectedDevice();
            String firmwareRevision = BleManager.getInstance().getFirmwareRevision();
            boolean supportSonyAgpsCal = false;
            // The almanac phase runs only if the AGPS phase left failed unset.
            if (!failed) {
                supportSonyAgpsCal = EzonWatchUtils.supportSonyAgpsCalSync(device, firmwareRevision);
                if (supportSonyAgpsCal) {
                    //构造同步重试机制
                    syncState = 0;
                    calLoop:
                    do {
                        sendSucceeded = true;
                        int attempt = syncState + 1;
                        InnerLog.i("Syncer syncSonyAgpsCal 同步年历文件 第 " + attempt + " 次");
                        // sync sony agps almanac
                        if (deviceInfoPull != null && deviceInfoPull.getIsSupportAgps()) {
                            int calTime = deviceInfoPull.getGpsCalUpdateTime();
                            InnerLog.i(StringLog.newLog("Syncer syncSonyAgpsCal pushAGPSData deviceInfoPull :").append(deviceInfoPull)
                                    .append(",time :").append(calTime).toString());
                            // Refreshed on each attempt for the is937 check and the logged
                            // CRC-method test.
                            firmwareRevision = BleManager.getInstance().getFirmwareRevision();
                            device = BleManager.getInstance().getConnectedDevice();
                            if(agpsCalFileInfo == null){
                                InnerLog.i("Syncer syncSonyAgpsCal pushAGPSData agpsCalFileInfo is null");
                                syncState = 2;
                                break;
                            }
                            if(agpsCalFileInfo.srcDownloadTime <=0){
                                InnerLog.i(StringLog.newLog("Syncer syncSonyAgpsCal pushAGPSData agpsCalFileInfo.srcDownloadTime :").append(agpsCalFileInfo.srcDownloadTime).toString());
                            }
                            int agpsTime = (int) agpsCalFileInfo.srcDownloadTime;
                            // Same skip rule as for AGPS; a match jumps progress to 99.
                            if (calTime == agpsTime) {
                                InnerLog.i("Syncer syncSonyAgpsCal time == agpsTime return");
                                if (EzonWatchUtils.is937(device) && sendEmptyData) {
                                    InnerLog.i("Syncer syncSonyAgpsCal 发送空包给937");
                                    new SonyCalEmptyPushRunner(this, 2, this, false, agpsTime).startRun();
                                }
                                reportProgress(99);
                                syncState = 2;
                                break;
                            }
                            byte[] agpsData = readFileData(agpsCalFileInfo);
                            StringLog.appendBoolean(new StringBuilder().append("Syncer syncSonyAgpsCal pushAGPSData deviceInfoPull deviceAgpsTime :").append(calTime)
                                    .append(", agpsTime:").append(agpsTime)
                                    .append(",agpsData is null :"), agpsData == null);
                            if (agpsData != null) {
                                InnerLog.i(StringLog.newLog("Syncer syncSonyAgpsCal pushAGPSData agpsData len : ").append(agpsData.length).toString());
                                int cacheDay = agpsCalFileInfo.cacheDay;
                                InnerLog.i(StringLog.newLog("Syncer syncSonyAgpsCal isNewCrcMethon :").append(EzonWatchUtils.isNewCrcMethon(BleManager.getInstance().getConnectedDevice(), firmwareRevision)).toString());
                                // Unlike the AGPS file, the almanac CRC is always genCrcInt; the
                                // method check above only feeds the log.
                                int fullCrc = BleUtils.genCrcInt(agpsData);
                                sendDataIndex = 0;
                                sendFileIndex = 0;
                                InnerLog.i("Syncer syncSonyAgpsCal pushAGPSData cacheDay : " + cacheDay + ", fullCrc :" + fullCrc);
                                int fileLength = 0;
                                if (agpsData.length % 200 == 0) {
                                    fileLength = agpsData.length / 200;
                                } else {
                                    fileLength = agpsData.length / 200 + 1;
                                }
                                InnerLog.i("BluetoothleConnector onCharacteristicWrite : syncSonyAgpsCal start agpsTime:" + agpsTime);
                                while (sendDataIndex < agpsData.length && sendSucceeded) {
                                    int readLen = Math.min(200, agpsData.length - sendDataIndex);
                                    byte[] sendData = new byte[readLen];
                                    InnerLog.i(StringLog.newLog("Syncer syncSonyAgpsCal pushAGPSData  sendFileIndex :").append(sendFileIndex)
                                            .append(",sendDataIndex :").append(sendDataIndex).append(",fileLength :").append(fileLength)
                                            .append(",agpsTime:").append(agpsTime)
                                            .append(",readLen :").append(readLen).toString());
                                    System.arraycopy(agpsData, sendDataIndex, sendData, 0, readLen);
                                    new SonyCalDataPushRunner(this, 2, this, false, fileLength, agpsTime, sendData, cacheDay, fullCrc, readLen).startRun();
                                    // A failed chunk ends the almanac phase with resultCode -6,
                                    // the same way the AGPS loop does.
                                    if (this.failed) {
                                        sendSucceeded = false;
                                        resultCode = -6;
                                        syncState = 2;
                                        continue calLoop;
                                    }
                                    sendDataIndex += readLen;
                                    sendFileIndex++;
                                }
                                InnerLog.i("BluetoothleConnector onCharacteristicWrite : syncSonyAgpsCal done agpsTime:" + agpsTime);
                                if (sendSucceeded) {
                                    // Reported as 99 here; within run, 100 is reported only when
                                    // almanac sync is unsupported.
                                    reportProgress(99);
                                    InnerLog.i("Syncer syncSonyAgpsCal 年历文件 正常结束");
                                    syncState = 2;
                                    resultCode = 0;
                                } else {
                                    InnerLog.i("Syncer syncSonyAgpsCal fileSendLoop = false 需要重试");
                                    syncState++;
                                }
                            } else {
                                // An unreadable almanac file sets failed with resultCode -4.
                                failed = true;
                                resultCode = -4;
                                syncState = 2;
                            }
                        } else {
                            syncState = 2;
                        }
                        InnerLog.i("Syncer syncSonyAgpsCal 同步年历文件 第 " + attempt + " 次结束");
                    } while (syncState < 2);
                } else {
                    // Without almanac support the AGPS result stands and progress is completed at
                    // 100.
                    reportProgress(100);
                }
            }
            // High-speed mode is turned off after both phases whatever their outcome, but not when
            // validation failed, because that path skips this block.
            setHighSpeedMode(false);
        }


        // Runs on every path, including failed validation; the code is -1 or 0 from failed, and
        // the data is resultCode.
        if (callback != null) {
            callback.onCallback(failed ? -1 : 0, resultCode);
        }
        // Dropped after the single report so later calls reach neither object.
        this.callback = null;
        this.progressListener = null;
    }
}
