/*
 * Runs one blocking AGPS session with the watch. It checks the location and both files, then syncs
 * the time and opens the GPS file session. It reads the watch's stored timestamps, may write the
 * location, pushes the AGPS file and then the calibration file, and closes the session. Each BLE
 * request is followed by threadWait, so its callback must set failed as needed and call
 * threadWakeup, as AgpsCalWriteCallback does. The shared failed flag makes every later push stage
 * skip once set, and the outcome reaches resultCallback as a status plus resultCode.
 */
package com.zalvelio.sportwatch.ble.agps;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.BleManager;
import com.zalvelio.sportwatch.ble.BluetoothLERequest;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.AgpsFileInfo;
import com.zalvelio.sportwatch.ble.entity.AgpsTimestampEntity;
import com.zalvelio.sportwatch.ble.entity.LocationData;
import com.zalvelio.sportwatch.ble.outercallback.OnBleProgressListener;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;
import com.zalvelio.sportwatch.ble.util.FileUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

public class AgpsSyncRunnable extends BlockingSyncTask {
    private OnBleRequestCallback<Integer> resultCallback;
    OnBleProgressListener progressListener;
    /**
     * Second value given to resultCallback: 1 when the watch already holds this AGPS time, -5 or
     * -6 when an AGPS or calibration packet write fails, otherwise 0 or an input code.
     */
    private int resultCode = 0;
    int progress = 0;
    private final LocationData locationData;
    private final AgpsFileInfo agpsFile;
    private final AgpsFileInfo agpsCalFile;
    private BluetoothDeviceSearchResult connectedDevice;
    /**
     * Not assigned in this file; both push stages are skipped while it is null.
     */
    AgpsTimestampEntity timestampEntity;

    public AgpsSyncRunnable(LocationData locationData, AgpsFileInfo agpsFile, AgpsFileInfo agpsCalFile, OnBleRequestCallback<Integer> callback, OnBleProgressListener progressListener) {
        this.locationData = locationData;
        this.agpsFile = agpsFile;
        this.agpsCalFile = agpsCalFile;
        this.resultCallback = callback;
        this.progressListener = progressListener;
    }

    private void reportState(boolean isBefore) {
        OnBleProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            if (isBefore) {
                progressListener.onStart();
            } else {
                progressListener.onEnd(!failed);
            }
        }
    }

    void reportProgress(int progress) {
        OnBleProgressListener progressListener = this.progressListener;
        // Repeated values are dropped, so a second reportProgress(90) does nothing.
        if (progressListener != null && this.progress != progress) {
            progressListener.onProgress(progress);
            this.progress = progress;
        }

    }

    private byte[] readFileData(AgpsFileInfo info) {
        if (info == null) {
            return null;
        }
        InnerLog.i(StringLog.newLog("Syncer getFileData fileInfo : ").append(info.srcFilePath).append(", ")
            .append(info.srcDownloadTime).toString());
        return FileUtil.readDataFromSDCard(info.srcFilePath);
    }

    @Override
    public void run() {
        InnerLog.i("AgpsSyncRunnable 同步AGPS");
        connectedDevice = BleManager.getInstance().getConnectedDevice();
        InnerLog.i(StringLog.newLog("AgpsSyncRunnable 同步AGPS locationData :")
            .append(locationData)
            .toString());
        // -2: invalid location, -3: missing AGPS file, -4: missing calibration file
        boolean inputValid = false;
        // The time zone must lie within ±720 (12*60), latitude within ±90 and longitude within
        // ±180, and a zero time is invalid.
        if (locationData == null || locationData.getTime() == 0 || locationData.getTimeZone() > 12 * 60 || locationData.getTimeZone() < -12 * 60 || locationData.getLatitude() > 90 || locationData.getLatitude() < -90 || locationData.getLongitude() > 180 || locationData.getLongitude() < -180) {
            failed = true;
            resultCode = -2;
        } else if (agpsFile == null || agpsFile.srcDownloadTime == 0 || agpsFile.cacheDay == 0 || !FileUtil.existPathFile(agpsFile.srcFilePath)) {
            failed = true;
            resultCode = -3;
        } else if (agpsCalFile == null || agpsCalFile.srcDownloadTime == 0 || agpsCalFile.cacheDay == 0 || !FileUtil.existPathFile(agpsCalFile.srcFilePath)) {
            failed = true;
            resultCode = -4;
        } else {
            inputValid = true;
        }
        // With invalid input no BLE request is made and the callback gets -1 with the code set
        // above.
        if (inputValid) {
            InnerLog.i("AgpsSyncRunnable Syncer 同步时间");
            new UserSetTimeRunnable(this, this).startRun();
            // threadWait returns only after some threadWakeup, so a callback that never wakes this
            // task leaves the thread blocked until interrupted.
            BluetoothLERequest.getGpsFileStart(new SyncWakeCallback(this));
            threadWait();
            reportState(true);
            BluetoothLERequest.getAGPSTimestampEntity(new AgpsTimestampReadCallback(this));
            threadWait();
            // The location write goes only to devices that support it, with latitude, longitude, 0
            // and the time zone.
            if (EzonWatchUtils.supportAGPSLocation(connectedDevice)) {
                InnerLog.i(StringLog.newLog("AgpsSyncRunnable Syncer writeAGPSLocation  写定位信息  locationData :")
                    .append(locationData)
                    .toString());
                BluetoothLERequest.writeAGPSLocation(locationData.getLatitude(), locationData.getLongitude(), 0, locationData.getTimeZone(), new AgpsLocationWriteCallback(this));
                threadWait();
            }
            // The label lets a failed packet write jump past the rest of this stage; the
            // calibration stage then sees failed and is skipped, but the session is still closed.
            agpsPush:
            if (!failed && timestampEntity != null) {
                int agpsTime = (int) agpsFile.srcDownloadTime;
                int deviceAgpsTime = timestampEntity.getAgpsTime();
                InnerLog.i(("AgpsSyncRunnable Syncer agpsTime :" + agpsTime) + " , deviceAgpsTime :" + deviceAgpsTime);
                // When the watch already holds this download time nothing is sent, resultCode
                // becomes 1 and progress is not moved.
                if (deviceAgpsTime == agpsTime) {
                    InnerLog.i("AgpsSyncRunnable Syncer time == agpsTime return");
                    resultCode = 1;
                } else {
                    byte[] agpsData = readFileData(agpsFile);
                    StringLog.appendBoolean(new StringBuilder().append("AgpsSyncRunnable Syncer pushAGPSData Device agpsTime :").append(deviceAgpsTime).append(", agpsTime:").append(agpsTime).append(",agpsData is null :"), agpsData == null);
                    if (agpsData != null) {
                        // Expanded-data devices take 512-byte packets with a CRC from genCrcInt;
                        // others take 256-byte packets and a CRC of 0. For example, 1000 bytes at
                        // 256 give 1000/256 = 3 with 232 left over, so ceilCount is 4.
                        int maxPacketSize = EzonWatchUtils.supportExpandAGPSData(connectedDevice) ? 512 : 256;
                        int totalLength = agpsData.length;
                        int ceilCount = agpsData.length % maxPacketSize == 0 ? agpsData.length / maxPacketSize : (agpsData.length / maxPacketSize) + 1;
                        int crc = EzonWatchUtils.supportExpandAGPSData(connectedDevice) ? BleUtils.genCrcInt(agpsData) : 0;
                        // The header carries time, packet count, byte length and CRC; packets
                        // follow only if its callback left failed clear.
                        BluetoothLERequest.writeAGPSInfo(agpsTime, ceilCount, totalLength, crc, new AgpsTimestampWriteCallback(this));
                        threadWait();
                        if (!failed) {
                            int readIndex = 0;
                            int writeIndex = 0;
                            while (readIndex < totalLength) {
                                int len = Math.min(maxPacketSize, totalLength - readIndex);
                                // Every packet has the full size and Java zero-fills the tail, so
                                // the last packet of the 1000-byte example carries 232 data bytes
                                // and 24 zeros.
                                byte[] packet = new byte[maxPacketSize];
                                InnerLog.i(("AgpsSyncRunnable Syncer pushAGPSData  sendFileIndex :" + writeIndex) + ",sendDataIndex :" + readIndex + ",allLength :" + totalLength + ",agpsTime:" + agpsTime + ",readLen :" + len);
                                System.arraycopy(agpsData, readIndex, packet, 0, len);
                                BluetoothLERequest.writeAGPSData(writeIndex, packet, new AgpsDataWriteCallback(this, readIndex, totalLength));
                                threadWait();
                                if (failed) {
                                    resultCode = -5;
                                    break agpsPush;
                                }
                                readIndex += len;
                                writeIndex++;
                            }
                            resultCode = 0;
                            reportProgress(90);
                        }
                    } else {
                        reportProgress(90);
                    }
                }
            }

            // Unlike the AGPS stage, the watch's calibration time is only logged; the file is sent
            // whenever device and firmware revision support it.
            calPush:
            if (!failed && EzonWatchUtils.supportSonyAgpsCalSync(connectedDevice, BleManager.getInstance().getFirmwareRevision()) && timestampEntity != null) {
                int agpsCalTime = (int) agpsCalFile.srcDownloadTime;
                int deviceAgpsCalTime = timestampEntity.getAgpsCalTime();
                InnerLog.i(("AgpsSyncRunnable Syncer agpsCalTime :" + agpsCalTime) + " , deviceAgpsCalTime :" + deviceAgpsCalTime);
                byte[] agpsCalData = readFileData(agpsCalFile);
                StringLog.appendBoolean(new StringBuilder().append("AgpsSyncRunnable Syncer syncAgpsCal Device deviceAgpsCalTime :").append(deviceAgpsCalTime).append(", agpsCalTime:").append(agpsCalTime).append(",agpsData is null :"), agpsCalData == null);
                if (agpsCalData != null) {
                    int allLength = agpsCalData.length;
                    // The packet count at 512 bytes each. For example, 1025 bytes gives 3 packets.
                    int packetCount = agpsCalData.length % 512 == 0 ? agpsCalData.length / 512 : (agpsCalData.length / 512) + 1;
                    // This header always uses genCrc over the whole file, not genCrcInt.
                    BluetoothLERequest.writeAGPSCalInfo(agpsCalTime, packetCount, allLength, BleUtils.genCrc(agpsCalData), new AgpsCalTimestampWriteCallback(this));
                    threadWait();
                    if (!failed) {
                        int packetIndex = 0;
                        int sendDataIndex = 0;
                        while (sendDataIndex < allLength) {
                            int readLen = Math.min(512, allLength - sendDataIndex);
                            // Packets are zero-padded to 512 bytes and go through writeAGPSData
                            // with indices restarting at 0.
                            byte[] packet = new byte[512];
                            InnerLog.i(("AgpsSyncRunnable Syncer writeAGPSCalData  sendFileIndex :" + packetIndex) + ",sendDataIndex :" + sendDataIndex + ",allLength :" + allLength + ",agpsCalTime:" + agpsCalTime + ",readLen :" + readLen);
                            System.arraycopy(agpsCalData, sendDataIndex, packet, 0, readLen);
                            BluetoothLERequest.writeAGPSData(packetIndex, packet, new AgpsCalWriteCallback(this));
                            threadWait();
                            // A failed packet gives -6 and jumps straight to closing the session.
                            if (failed) {
                                resultCode = -6;
                                break calPush;
                            }
                            sendDataIndex += readLen;
                            packetIndex++;
                        }
                        // A full calibration push resets resultCode to 0, so an earlier 1 from the
                        // AGPS stage is replaced.
                        resultCode = 0;
                        reportProgress(99);
                    }
                } else {
                    reportProgress(99);
                }
            }

            InnerLog.i("AgpsSyncRunnable 同步AGPS getDataEnd");
            // The session end is sent for any valid input, even after a failed push, before onEnd
            // reports the outcome.
            BluetoothLERequest.getGpsFileEnd(new SyncWakeCallback(this));
            threadWait();
            reportState(false);
        }

        if (resultCallback != null) {
            // The status is -1 or 0 from failed, and resultCode is the object. For example, a
            // matching AGPS time on a device without calibration support gives (0, 1), and a
            // failed AGPS packet gives (-1, -5).
            resultCallback.onCallback(failed ? -1 : 0, resultCode);
        }

        // Both listeners are dropped, so running this object again reports nothing.
        resultCallback = null;
        progressListener = null;
        InnerLog.i(StringLog.newLog("AgpsSyncRunnable 同步AGPS 完成 isFail :").append(failed).append(" , resultInt:").append(resultCode).toString());
    }
}
