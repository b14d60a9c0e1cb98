/*
 * Static entry points that turn app-level watch operations into action objects and hand them to
 * BleManager for sending to the connected watch. Most public methods follow the same order: the
 * device guard, parameter checks that report STATUS_INVALID_PARAMS, building an action, attaching
 * the result callback and sometimes a progress listener, and finally sendRequest, whose result
 * becomes the method's return value. Many methods choose between a newer and an older action class
 * by asking EzonWatchUtils.isNewDeviceProtocol or the device's isE2Protocol flag. Guard and
 * parameter failures reach the callback asynchronously through the main handler, while the method
 * itself returns false. Most of the AGPS, test and transfer helpers near the end skip the guard,
 * and the methods ending in Run only submit runnables to the HttpEnvironment executor.
 */
package com.zalvelio.sportwatch.ble;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import app.logging.StringLog;

import com.zalvelio.protocbuf.entity.DeviceInfo;
import com.zalvelio.protocbuf.entity.FileCount;
import com.zalvelio.protocbuf.entity.GpsTime;
import com.zalvelio.protocbuf.entity.HrDay;
import com.zalvelio.protocbuf.entity.Settings;
import com.zalvelio.protocbuf.entity.StepDay;
import com.zalvelio.sportwatch.ble.writer.WriteMessage;
import com.zalvelio.sportwatch.ble.action.AlarmSettingsAction;
import com.zalvelio.sportwatch.ble.action.AncsSettingsAction;
import com.zalvelio.sportwatch.ble.action.BirthdayReminderAction;
import com.zalvelio.sportwatch.ble.action.DeviceInfoAction;
import com.zalvelio.sportwatch.ble.action.PairCodeAction;
import com.zalvelio.sportwatch.ble.action.DeviceOperateAction;
import com.zalvelio.sportwatch.ble.action.LowHighReminderAction;
import com.zalvelio.sportwatch.ble.action.SedentaryReminderAction;
import com.zalvelio.sportwatch.ble.action.SportTargetAction;
import com.zalvelio.sportwatch.ble.action.TimeSetAction;
import com.zalvelio.sportwatch.ble.action.UserInfoAction;
import com.zalvelio.sportwatch.ble.action.WeatherAction;
import com.zalvelio.sportwatch.ble.request.data.FileCountRequest;
import com.zalvelio.sportwatch.ble.request.data.GpsTimeDetailRequest;
import com.zalvelio.sportwatch.ble.request.data.GpsTimeLapListRequest;
import com.zalvelio.sportwatch.ble.request.data.GpsTimeListRequest;
import com.zalvelio.sportwatch.ble.request.data.GpsTimeSuspendListRequest;
import com.zalvelio.sportwatch.ble.request.data.HrDayDetailRequest;
import com.zalvelio.sportwatch.ble.request.data.HrDayListRequest;
import com.zalvelio.sportwatch.ble.request.data.StepDayDetailRequest;
import com.zalvelio.sportwatch.ble.request.data.StepDayListRequest;
import com.zalvelio.sportwatch.ble.request.settings.SwitchSettingRequest;
import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.writer.command.agps.AgpsConfigAction;
import com.zalvelio.sportwatch.ble.writer.command.agps.AgpsLocationAction;
import com.zalvelio.sportwatch.ble.writer.command.agps.AgpsQueryAction;
import com.zalvelio.sportwatch.ble.writer.command.agps.AgpsTypeAction;
import com.zalvelio.sportwatch.ble.writer.command.agps.SimpleCommandAction;
import com.zalvelio.sportwatch.ble.bpmfile.BpmDataReadAction;
import com.zalvelio.sportwatch.ble.bpmfile.BpmFileListAction;
import com.zalvelio.sportwatch.ble.bpmfile.MissingPackageResend;
import com.zalvelio.sportwatch.ble.protocol.action.device.CheckS3ResetAction;
import com.zalvelio.sportwatch.ble.protocol.action.device.SetCurrentTimeAction;
import com.zalvelio.sportwatch.ble.protocol.action.device.SetTimeDetailAction;
import com.zalvelio.sportwatch.ble.gpsfile.CheckGpsStateAction;
import com.zalvelio.sportwatch.ble.gpsfile.FileGpsCountAction;
import com.zalvelio.sportwatch.ble.gpsfile.FileGpsStepPaceAction;
import com.zalvelio.sportwatch.ble.gpsfile.FileGpsSummaryListAction;
import com.zalvelio.sportwatch.ble.gpsfile.FileGpsTypeAction;
import com.zalvelio.sportwatch.ble.gpsfile.GpsCheckinDataAction;
import com.zalvelio.sportwatch.ble.gpsfile.GpsEnableAction;
import com.zalvelio.sportwatch.ble.gpsfile.GpsLocusDataAction;
import com.zalvelio.sportwatch.ble.gpsfile.GpsResetAction;
import com.zalvelio.sportwatch.ble.protocol.query.DeviceNameAction;
import com.zalvelio.sportwatch.ble.protocol.query.DeviceVersionAction;
import com.zalvelio.sportwatch.ble.protocol.query.GpsStatusAction;
import com.zalvelio.sportwatch.ble.protocol.query.MatchCodeAction;
import com.zalvelio.sportwatch.ble.protocol.query.TimeSyncAction;
import com.zalvelio.sportwatch.ble.protocol.query.WatchTypeAction;
import com.zalvelio.sportwatch.ble.command.action.ActivityCheckAction;
import com.zalvelio.sportwatch.ble.command.action.BindDeviceAction;
import com.zalvelio.sportwatch.ble.command.action.CalibrateTimeAction;
import com.zalvelio.sportwatch.ble.command.action.ChunkedDataAction;
import com.zalvelio.sportwatch.ble.command.action.CommandAction;
import com.zalvelio.sportwatch.ble.command.action.ExerciseAutoAction;
import com.zalvelio.sportwatch.ble.command.action.HeartRateAlarmAction;
import com.zalvelio.sportwatch.ble.command.action.HeartRateSetAction;
import com.zalvelio.sportwatch.ble.command.action.IphoneHandshakeAction;
import com.zalvelio.sportwatch.ble.command.action.LightSwitchAction;
import com.zalvelio.sportwatch.ble.command.action.ParamCommandAction;
import com.zalvelio.sportwatch.ble.command.action.PpmAction;
import com.zalvelio.sportwatch.ble.command.action.ProtocolTestAction;
import com.zalvelio.sportwatch.ble.command.action.SeatAction;
import com.zalvelio.sportwatch.ble.command.action.SetModeAction;
import com.zalvelio.sportwatch.ble.command.action.SetTimeOfDayAction;
import com.zalvelio.sportwatch.ble.command.action.SpecialResetAction;
import com.zalvelio.sportwatch.ble.command.action.SpeedAlarmAction;
import com.zalvelio.sportwatch.ble.command.action.SyncTimeAction;
import com.zalvelio.sportwatch.ble.command.action.TargetAction;
import com.zalvelio.sportwatch.ble.command.action.TestEndAction;
import com.zalvelio.sportwatch.ble.command.action.TestSsAction;
import com.zalvelio.sportwatch.ble.command.action.UnbindAction;
import com.zalvelio.sportwatch.ble.filestep.FileStepCalorieAction;
import com.zalvelio.sportwatch.ble.filestep.FileStepCheckinAction;
import com.zalvelio.sportwatch.ble.filestep.FileStepDataAction;
import com.zalvelio.sportwatch.ble.filestep.FileStepFlagAction;
import com.zalvelio.sportwatch.ble.filestep.FileStepNumberAction;
import com.zalvelio.sportwatch.ble.filestep.FileStepSummaryAction;
import com.zalvelio.sportwatch.ble.agps.TransDataRunnable;
import com.zalvelio.sportwatch.ble.agps.AgpsSyncRunnable;
import com.zalvelio.sportwatch.ble.agps.AgpsSyncer;
import com.zalvelio.sportwatch.ble.agps.BlockingSyncTask;
import com.zalvelio.sportwatch.ble.agps.OneWayRunnable;
import com.zalvelio.sportwatch.ble.agps.TransEndRunnable;
import com.zalvelio.sportwatch.ble.agps.TransStartRunnable;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.callback.OnBleRequestCallback;
import com.zalvelio.sportwatch.ble.entity.ANCSEntity;
import com.zalvelio.sportwatch.ble.entity.AgpsFileInfo;
import com.zalvelio.sportwatch.ble.entity.AgpsTimestampEntity;
import com.zalvelio.sportwatch.ble.entity.AlarmEntity;
import com.zalvelio.sportwatch.ble.entity.LocationData;
import com.zalvelio.sportwatch.ble.entity.UserInfoEntity;
import com.zalvelio.sportwatch.ble.entity.WeatherEntity;
import com.zalvelio.sportwatch.ble.outercallback.OnBleProgressListener;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMNameHolder;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.TimeRange;
import com.zalvelio.sportwatch.ble.protocol.action.entity.PPMData;
import com.zalvelio.sportwatch.ble.protocol.action.entity.TimeHolder;
import com.zalvelio.sportwatch.ble.protocol.action.entity.WatchTypeHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsCheckinHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsCountDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsLocusHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsStepPaceInfo;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsTypeInfo;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepCheckinHolder;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepCountDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepSummaryHolder;
import com.zalvelio.sportwatch.ble.util.CheckUtils;
import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;
import com.zalvelio.sportwatch.ble.util.HttpEnvironment;

import java.util.List;
import java.util.Map;

/**
 * @summary 蓝牙手表主要命令
 */
public class BluetoothLERequest {

	/**
	 * @summary 读取配对码
	 */
	public static boolean sendMatchCode(OnBleRequestCallback<String> callback) {
		// A true result means the guard found no usable device and has already scheduled
		// STATUS_INVALID_DEVICE for the callback. The method stops here and tells the caller
		// synchronously that nothing was sent. Nearly every public method below opens with this
		// same pattern.
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Starts null and is always replaced by one of the two branches, so the shared setCallback
		// and send lines below can work on the common WriteMessage type.
		WriteMessage action = null;
		// The new device protocol reads the pairing code through PairCodeAction with true.
		// Older watches use the dedicated MatchCodeAction.
		if (EzonWatchUtils.isNewDeviceProtocol(BleManager.getInstance().getConnectedDevice())) {
			action = PairCodeAction.create(true);
		}else{
			action = new MatchCodeAction();
		}
		// The callback is attached before the request is handed over, so the action already
		// carries it when sendRequest takes it.
		action.setCallback(callback);
		// The return value is exactly what sendRequest reports; a false here comes without any
		// callback from this class.
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 清除配对标志
	 */
	public static boolean clearMatchCode(OnBleRequestCallback<String> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		WriteMessage action = null;
		// The new protocol clears the pairing flag with PairCodeAction and false. Older watches
		// send DeviceVersionAction for the same purpose.
		if (EzonWatchUtils.isNewDeviceProtocol(BleManager.getInstance().getConnectedDevice())) {
			action = PairCodeAction.create(false);
		}else{
			action = new DeviceVersionAction();
		}
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}


	/**
	 * @summary 读取设备类型
	 */
	public static boolean getDeviceTypeAndStatus(final OnBleRequestCallback<WatchTypeHolder> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Built directly with new rather than through a factory; its reply type WatchTypeHolder is
		// what getGpsCountData later inspects with getType.
		WatchTypeAction action = new WatchTypeAction();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取GPS状态
	 */
	public static boolean getGpsOpenStatus(OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The Boolean answer arrives later through the callback; the method itself only says
		// whether the query was sent.
		GpsStatusAction action = new GpsStatusAction();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 是否有新的GPS文件，true有
	 */
	public static boolean checkGpsNewData(OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Factory-built like the other GPS file actions; the Boolean answer arrives through the
		// callback.
		CheckGpsStateAction action = CheckGpsStateAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 开始GPS文件操作
	 */
	public static boolean getGpsFileStart(OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Paired in name with getGpsFileEnd: this sends the enable action and the other sends the
		// reset action, but nothing in this class tracks whether a start was sent before an end.
		GpsEnableAction action = GpsEnableAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 结束GPS文件操作
	 */
	public static boolean getGpsFileEnd(OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		GpsResetAction action = GpsResetAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 获取所有GPS数据列表摘要
	 */
	public static boolean getGpsSummaryList(OnBleRequestCallback<List<FileGpsSummaryHolder>> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Yields FileGpsSummaryHolder items, the input type taken by getGpsCountData,
		// getGpsCheckinData, getGpsStepPaceData and getGpsTypeData.
		FileGpsSummaryListAction action = FileGpsSummaryListAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 获取指定GPS摘要数据明细
	 */
	public static boolean getGpsCountData(final FileGpsSummaryHolder summary, final OnBleRequestCallback<FileGpsCountDataHolder> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// A null summary is rejected before any request, with STATUS_INVALID_PARAMS delivered
		// asynchronously.
		if (summary == null) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		// Two requests run in sequence: the device type is read first, and the count request is
		// built only inside that reply. The boolean returned here covers only whether the type
		// query was sent, so a true result can still end in STATUS_FAIL on the callback.
		return BluetoothLERequest.getDeviceTypeAndStatus(new OnBleRequestCallback<WatchTypeHolder>(){

			@Override
			public void onCallback(int ret, WatchTypeHolder obj) {
				if (ret == 0 && obj != null) {
					// The second FileGpsCountAction argument is true only when the watch reports
					// type 1; for example, type 1 gives true and type 0 or 2 gives false.
					FileGpsCountAction action = FileGpsCountAction.create(summary, (obj.getType() == 1) ? true : false);
					action.setCallback(callback);
					// If the second send is accepted, the count reply reaches the caller's
					// callback directly and this handler returns.
					boolean isSend =  BleManager.getInstance().sendRequest(action);
					if (isSend) {
						return;
					} 
				}
				// Reached when the type query failed, returned no holder, or the count request
				// could not be sent. The caller then receives STATUS_FAIL with a null holder, on
				// whatever thread delivered the type reply.
				callback.onCallback(OnBleRequestCallback.STATUS_FAIL, null);
			}});
	}

	/**
	 * @summary 获取指定GPS摘要数据明细
	 */
	public static boolean getGpsCountData(final  FileGpsSummaryHolder summary, boolean s6, final OnBleRequestCallback<FileGpsCountDataHolder> callback) {
		// Same request as the overload above, but the caller supplies the flag, so no type query
		// is made and the return value reflects the count request itself.
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		if (summary == null) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		
		FileGpsCountAction action = FileGpsCountAction.create(summary, s6);
		action.setCallback(callback);
		boolean isSend =  BleManager.getInstance().sendRequest(action);
		// Equivalent to returning isSend; unlike the chained overload, no STATUS_FAIL callback is
		// issued here when sending fails.
		if (isSend) {
			return true;
		} 
		return false;
		 
	}

	/**
	 * @summary 获取GPS定位信息
	 */
	public static boolean getGpsLocusData(FileGpsCountDataHolder countDataHolder, OnBleRequestCallback<FileGpsLocusHolder> callback, OnBleProgressListener progressListener) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		if (countDataHolder == null) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		// The action needs both the file name holder taken from the count data and the count data
		// itself, so it takes the FileGpsCountDataHolder type that getGpsCountData delivers.
		BaseAction action = GpsLocusDataAction.create(
				countDataHolder.getFileNameHolder(),countDataHolder);
		action.setCallback(callback);
		// The listener the caller gave, null included, is attached to the same action as the
		// callback.
		action.setProgressListener(progressListener);
		return BleManager.getInstance().sendRequest(action);
	}
	

	/**
	 * @summary 获取GPS定位信息并过滤无效数据
	 */
	public static boolean getGpsLocusDataFilteInvalidData(final FileGpsCountDataHolder countDataHolder, final OnBleRequestCallback<FileGpsLocusHolder> callback, OnBleProgressListener progressListener) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		if (countDataHolder == null) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		BaseAction action = GpsLocusDataAction.create(
				countDataHolder.getFileNameHolder(),countDataHolder);
		// The caller's callback is wrapped so that successful results pass through filtering
		// first.
		action.setCallback(new OnBleRequestCallback<FileGpsLocusHolder>(){

			@Override
			public void onCallback(int ret, FileGpsLocusHolder obj) {
				// For code 0, the holder, the code and the original callback are handed to a new
				// GpsLocusFilterThread, so filtering runs off the thread that delivered the reply.
				// Any other code is forwarded unchanged with its holder.
				if (ret == 0) {
					new GpsLocusFilterThread(callback, obj, ret).start();
				} else {
					callback.onCallback(ret, obj);
				}
			}});
		action.setProgressListener(progressListener);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 获取GPS运动分段信息
	 */
	public static boolean getGpsCheckinData(FileGpsSummaryHolder fileSummaryHolder, OnBleRequestCallback<List<FileGpsCheckinHolder>> callback, OnBleProgressListener progressListener) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		if (fileSummaryHolder == null) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		// The connected device is read once and used only to decide the record-size flag; when it
		// is null the flag is never set and the action keeps its default.
		BluetoothDeviceSearchResult bluetoothDeviceSearchResult = BleManager.getInstance().getConnectedDevice();
		GpsCheckinDataAction action = GpsCheckinDataAction.create(fileSummaryHolder);
		
		if (bluetoothDeviceSearchResult != null) {
			if (EzonWatchUtils.isE1I(bluetoothDeviceSearchResult.getRealType()) || EzonWatchUtils.isE1H(bluetoothDeviceSearchResult.getRealType())) {
				// Starts at 0, so any failure while reading or parsing the firmware revision
				// leaves the flag false for both models.
				int version = 0;
				try {
					// Every 'v' and 'V' is removed before parsing, so "V64" becomes 64; text such
					// as "1.2" still fails to parse and falls into the catch.
					version = Integer.parseInt(BleManager.getInstance().getFirmwareRevision().replace("v", "").replace("V", ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (EzonWatchUtils.isE1I(bluetoothDeviceSearchResult.getRealType())) {
					// E1I firmware 64 or later sets the flag; for example, revision "v63" gives
					// false and "V64" gives true.
					action.setRecordSize(version >= 64);
				}else if (EzonWatchUtils.isE1H(bluetoothDeviceSearchResult.getRealType())) {
					// E1H uses a lower threshold of 58, so "v58" gives true and "v57" gives false.
					action.setRecordSize(version >= 58);
				}
			}
		}
		action.setCallback(callback);
		action.setProgressListener(progressListener);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 是否有新的步数数据，true有
	 */
	public static boolean checkStepNewData(OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		FileStepFlagAction action = FileStepFlagAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取C1的当前步数
	 */
	public static boolean getC1CurrTotalStep(OnBleRequestCallback<Integer> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The Integer step count comes back through the callback; this method only reports whether
		// the query was sent.
		FileStepNumberAction action = FileStepNumberAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 获取所有数据列表摘要
	 */
	public static boolean getStepSummaryList(boolean isCurrentDay, 
			OnBleRequestCallback<List<FileStepSummaryHolder>> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// isCurrentDay is passed straight into the action; getStepData takes the same flag for its
		// detail read.
		FileStepSummaryAction action = FileStepSummaryAction.create(isCurrentDay);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 获取指定摘要数据
	 */
	public static boolean getStepData(FileStepSummaryHolder summary, boolean isCurrentDay, 
			OnBleRequestCallback<FileStepDataHolder> callback, OnBleProgressListener progressListener) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		if (summary == null) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		// Built from a FileStepSummaryHolder together with the day flag; the listener attached
		// below travels with the action.
		BaseAction action = FileStepDataAction.create(summary, isCurrentDay);
		action.setCallback(callback);
		action.setProgressListener(progressListener);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 获取分段摘要数据
	 */
	public static boolean getStepCheckinData(FileStepSummaryHolder summary, 
			OnBleRequestCallback<Map<String, FileStepCheckinHolder>> callback, OnBleProgressListener progressListener) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		if (summary == null) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		// Unlike getStepData, this action takes no day flag; its result is a map keyed by String.
		BaseAction action = FileStepCheckinAction.create(summary);
		action.setCallback(callback);
		action.setProgressListener(progressListener);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 获取血压文件列表
	 */
	public static boolean getBPMSummaryList(OnBleRequestCallback<List<FileBPMNameHolder>> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Yields FileBPMNameHolder items, the input type of both BPM detail methods below.
		BpmFileListAction action = BpmFileListAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 获取血压文件明细
	 */
	public static boolean getBPMFileData(FileBPMNameHolder nameHolder, 
			OnBleRequestCallback<FileBPMDataHolder> callback, OnBleProgressListener progressListener) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		if (nameHolder == null) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		// The whole-file read goes through MissingPackageResend, while ranged reads in
		// getBPMFileRangeData use BpmDataReadAction.
		BaseAction action = MissingPackageResend.create(nameHolder);
		action.setCallback(callback);
		action.setProgressListener(progressListener);
		return BleManager.getInstance().sendRequest(action);
	}
	

	/**
	 * @summary 获取血压文件指定范围明细
	 */
	public static boolean getBPMFileRangeData(FileBPMNameHolder nameHolder, TimeRange start, TimeRange end,
			OnBleRequestCallback<FileBPMDataHolder> callback, OnBleProgressListener progressListener) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// A null name holder, or a start/end pair that CheckUtils.checkTimeRange rejects, ends
		// here with STATUS_INVALID_PARAMS.
		if (nameHolder == null || !CheckUtils.checkTimeRange(start, end)) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		BaseAction action = BpmDataReadAction.create(nameHolder, start, end);
		action.setCallback(callback);
		action.setProgressListener(progressListener);
		return BleManager.getInstance().sendRequest(action);
	}
	
	
	/**
	 * @summary 调用参数错误 回调
	 */
	private static <T> void callbackInvalidParamsFail(final OnBleRequestCallback<T> callback) {
		// Delivery takes two hops: the runnable is first submitted to the HttpEnvironment executor
		// and from there posted to BleManager's main handler. The callback therefore never runs
		// inside the calling method and always runs on that handler's thread.
		HttpEnvironment.getInstance().submit(new Runnable(){
			@Override
			public void run() {
				BleManager.getMainHandler().post(new Runnable(){

					@Override
					public void run() {
						// A null callback is allowed; the failure is then dropped silently.
						if (null!=callback) {
							callback.onCallback(OnBleRequestCallback.STATUS_INVALID_PARAMS, null);
						}
					}});
			}});
	}
	
	/**
	 * @summary 设备未连接 回调
	 */
	private static <T> boolean checkInvalidDeviceORCallbackFail(final OnBleRequestCallback<T> callback) {
		// Returns true for failure: either no device is connected or its name is not recognised by
		// isEzonWatch. Callers treat true as the signal to stop and return false.
		BluetoothDeviceSearchResult  bluetoothDeviceSearchResult = BleManager.getInstance().getConnectedDevice();
		if (bluetoothDeviceSearchResult==null || (!EzonWatchUtils.isEzonWatch(bluetoothDeviceSearchResult.getName()))) {
			// Takes the same executor-then-main-handler route as callbackInvalidParamsFail, but
			// reports STATUS_INVALID_DEVICE instead.
			HttpEnvironment.getInstance().submit(new Runnable(){
				@Override
				public void run() {
					BleManager.getMainHandler().post(new Runnable(){
						@Override
						public void run() {
							if (null!=callback) {
								callback.onCallback(OnBleRequestCallback.STATUS_INVALID_DEVICE, null);
							}
						}});
				}});
			// The caller returns immediately on true, so one call schedules at most one
			// invalid-device callback from its guard.
			return true;
		}
		return false;
	}
	
	/**
	 * @summary 获取指定摘要数据
	 */
	public static boolean getStepCountData(FileStepSummaryHolder summary, 
			OnBleRequestCallback<FileStepCountDataHolder> callback) {
		// The guard runs here and again in the overload. When the device is invalid, this first
		// check returns before delegating, so only one STATUS_INVALID_DEVICE callback is
		// scheduled.
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Defaults split to false.
		return getStepCountData(summary, false, callback);
	}

	/**
	 * @summary 获取指定摘要数据
	 */
	public static boolean getStepCountData(FileStepSummaryHolder summary, boolean split, 
			OnBleRequestCallback<FileStepCountDataHolder> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		if (summary == null) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		// The split flag goes straight into FileStepCalorieAction.
		FileStepCalorieAction action = FileStepCalorieAction.create(summary, split);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 跟手表获取服务模式的用户信息
	 */
	public static boolean newPhoneInfo(OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Takes no parameters; the action is built directly with new and carries only the
		// callback.
		IphoneHandshakeAction action = new IphoneHandshakeAction();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置体重
	 * 
	 */
	public static boolean userSetWeight(int weight, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Negative weights are rejected; zero passes and is sent as is.
		if (weight<0) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		// ParamCommandAction receives a command text, the numeric value and a second text, which
		// here is the command text with "OK" appended.
		ParamCommandAction action = ParamCommandAction.create("UW", weight, "UWOK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置身高
	 * 
	 */
	public static boolean userSetHeight(int height, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Same pattern as the weight command with its own texts; a height of zero is accepted.
		if (height<0) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		ParamCommandAction action = ParamCommandAction.create("UH", height, "UHOK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置步长
	 * 
	 */
	public static boolean userSetStepLen(int step, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Only negative step lengths are rejected.
		if (step<0) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		ParamCommandAction action = ParamCommandAction.create("UP", step, "UPOK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置性别
	 * 
	 */
	public static boolean userSetSex(boolean isMale, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The choice is encoded in the command text itself and the numeric value is fixed at 0:
		// isMale true gives "USE", and false gives "USD".
		ParamCommandAction action = ParamCommandAction.create(StringLog.newLog("US").append((isMale)?"E":"D").toString(), 0, "USOK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置心率开关
	 */
	public static boolean userSetHeartMonitorSwitch(boolean isOpen, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Both texts are built from the same prefix and state: isOpen true gives "SHEARTON" with
		// "SHEARTONOK", and false gives "SHEARTOFF" with "SHEARTOFFOK".
		ParamCommandAction action = ParamCommandAction.create(StringLog.newLog("SHEART").append((isOpen) ? "ON":"OFF").toString(), 0, 
				StringLog.newLog("SHEART").append((isOpen) ? "ON":"OFF").append("OK").toString());
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置24小时心率开关 
	 */
	public static boolean userSetAllDayHeartMonitorSwitch(boolean isOpen, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The all-day switch is carried by LightSwitchAction, with the flag as its only argument.
		LightSwitchAction action = LightSwitchAction.create(isOpen);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置心率自动检测时间
	 */
	public static boolean userSetHeartMonitorAutoTime(int time, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Accepts 0 to 255 inclusive, the range of one unsigned byte; 256 or -1 is rejected.
		if (time<0||time>255) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		ParamCommandAction action = ParamCommandAction.create("SHEARTAUTO", time, "SHEARTAUTOTIMEOK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置时间
	 */
	public static boolean userSetTime(OnBleRequestCallback<Boolean> callback) {
		// The guard also runs in each overload; when the device is invalid it exits here first, so
		// only one callback is scheduled.
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The true passed here lands in the is24 parameter of the next overload, which forwards it
		// as isJapenModel; the 24-hour flag actually sent comes from the system setting.
		return userSetTime(true, callback);
	}

	/**
	 * @summary 用户设置时间
	 */
	public static boolean userSetTime(boolean is24, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// DateFormat.is24HourFormat reads the user's 24-hour clock preference through the
		// application context and becomes the first argument, while this method's own is24 value
		// moves to the second position.
		return userSetTime(DateFormat.is24HourFormat(BleManager.getApplication()), is24, callback);
	}

	/**
	 * @summary 用户设置时间
	 */
	public static boolean userSetTime(boolean is24, boolean isJapenModel, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		WriteMessage message = null;
		// The device is read through BLEManager here; a null result, or a device without the E2
		// protocol, leads to SyncTimeAction.
		BluetoothDeviceSearchResult bluetoothDeviceSearchResult = BLEManager.getInstance().getBluetoothDeviceSearchResult();
		if (bluetoothDeviceSearchResult !=null && bluetoothDeviceSearchResult.isE2Protocol()) {
			// TimeSetAction takes only the 24-hour flag, so isJapenModel has no effect on E2
			// devices.
			message = TimeSetAction.create(is24);
		}else{
			message = SyncTimeAction.create(is24, isJapenModel);
		}
		message.setCallback(callback);
		return BleManager.getInstance().sendRequest(message);
	}

	/**
	 * @summary 用户设置时间
	 */
	public static boolean userSetCustomTime(short year, int month, int day, int hour, int minute, int second, short timeZone, boolean is24, boolean daylight, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Bounds checked: year from 1970, month 0 to 12, day 0 to 31, hour 0 to 23, and minute and
		// second 0 to 59. timeZone, is24 and daylight pass through unchecked. For example, month
		// 13 or hour 24 is rejected, while month 0 passes.
		if (year<1970 || month>12 || month<0 || day<0 || day>31 || hour<0 || hour>23 || minute<0 || minute>59 || second<0 || second>59) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		SetTimeDetailAction action = SetTimeDetailAction.create(year, month, day, hour, minute, second, timeZone, is24, daylight);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 手环用户设置日常闹钟
	 */
	public static boolean userSetDayClock(boolean enable, String time, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The time must match the "HH:mm" pattern as judged by CheckUtils.checkFormat, for example
		// "07:30".
		if (!CheckUtils.checkFormat(time, "HH:mm")) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		ActivityCheckAction action = ActivityCheckAction.create(enable, time);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 手表用户设置新闹钟
	 */
	public static boolean userSetNewClock(List<AlarmEntity> list, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		WriteMessage action = null;
		// E2 devices receive the whole list through AlarmSettingsAction. For older devices only
		// the first entry's enable flag and time are sent, through ActivityCheckAction.
		if (BLEManager.getInstance().getBluetoothDeviceSearchResult().isE2Protocol()) {
			action = AlarmSettingsAction.create(list);
		}else{
			// On an older device an empty list returns false without scheduling any callback,
			// unlike the other validation failures.
			if(list.size()==0) {
				return false;
			}
			AlarmEntity entity = list.get(0);
			action = ActivityCheckAction.create(entity.isEnable(), entity.getTime());
		}
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 手环用户设置生日
	 */
	public static boolean userSetBirthdayClock(boolean enable, String time, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		WriteMessage action = null;
		BluetoothDeviceSearchResult bluetoothDeviceSearchResult = BLEManager.getInstance().getBluetoothDeviceSearchResult();
		// On E2 devices the time is not format-checked; its colons are removed, so "12:25:08:30"
		// becomes "12250830".
		if (bluetoothDeviceSearchResult !=null && bluetoothDeviceSearchResult.isE2Protocol()) {
			action = BirthdayReminderAction.create(enable, time.replace(":", ""));
		}else{
			// Older devices require the "MM:dd:HH:mm" pattern before BindDeviceAction is built.
			if (!CheckUtils.checkFormat(time, "MM:dd:HH:mm")) {
				callbackInvalidParamsFail(callback);
				return false;
			}
			action = BindDeviceAction.create(enable, time);
		}
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户开关上传实时步数与睡眠状态
	 */
	public static boolean userOpenReportime(boolean isOpen, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// CommandAction takes the on/off flag, a command text and a second text formed by
		// appending "OK".
		CommandAction action = CommandAction.create(isOpen, "ACC", "ACCOK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置来电功能
	 */
	public static boolean userOpenCallRemind(boolean isOpen, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Same CommandAction pattern as above, with its own command text.
		CommandAction action = CommandAction.create(isOpen, "AP", "APOK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 用户设置久坐功能
	 */
	public static boolean userSetLongSeatRemind(boolean isOpen, int startTime, int endTime, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Requires 0 <= startTime < endTime <= 24 in whole hours; for example, 22 to 6 is rejected
		// because the start is not before the end.
		if (startTime>=endTime||startTime<0||endTime>24){
			callbackInvalidParamsFail(callback);
			return false;
		}
		WriteMessage action = null;
		BluetoothDeviceSearchResult bluetoothDeviceSearchResult = BLEManager.getInstance().getBluetoothDeviceSearchResult();
		// Single digits get a leading zero so that both ends become "HH:00": 9 becomes "09:00" and
		// 24 becomes "24:00".
		String startString = (startTime < 10) ? "0" + startTime : "" + startTime;
		String endString = (endTime < 10) ? "0" + endTime : "" + endTime;
		// Both action classes receive the identical "HH:00" strings; only the choice of class
		// depends on the protocol.
		if (bluetoothDeviceSearchResult !=null && bluetoothDeviceSearchResult.isE2Protocol()) {
			action = SedentaryReminderAction.create(isOpen, startString + ":00", endString + ":00");
		}else{
			action = SeatAction.create(isOpen, startString + ":00", endString + ":00");
		}
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 运动时跑步中每公里配速提醒
	 */
	public static boolean sportSet1KMRemind(boolean isOpen, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The state goes into the command text, with value 0: "ST1KMPACEE" when on and
		// "ST1KMPACED" when off.
		ParamCommandAction action = ParamCommandAction.create(StringLog.newLog("ST1KMPACE").append((isOpen ? "E" : "D")).toString(), 0, "ST1KMPACEOK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 设置自动公里打点(间隔 )
	 */
	public static boolean sportSetAutoKMCheckin(boolean enable, float distance, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The distance must lie between 0 and 5 inclusive.
		if (distance<0||distance>5f){
			callbackInvalidParamsFail(callback);
			return false;
		}
		// The distance is sent as a count of 0.5 steps, truncated: 1.2 gives 2.4 and then 2, and 5
		// gives 10. When disabled, 0 is sent, and an enabled distance below 0.5 also yields 0.
		ParamCommandAction action = ParamCommandAction.create("ST1KMPACED",(enable)?(int) ( distance / 0.5f):0, "ST1KMPACEOK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}


	/**
	 * @summary 设置海拔高度
	 */
	public static boolean sportSetAltitute(int data, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The value is passed to HeartRateSetAction without range checks.
		HeartRateSetAction action = HeartRateSetAction.create(data);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 运动时运动提醒
	 */
	public static boolean sportSetSportRemindTime(boolean isOpen, String time, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Same "HH:mm" check as userSetDayClock.
		if (!CheckUtils.checkFormat(time, "HH:mm")) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		SetTimeOfDayAction action = SetTimeOfDayAction.create(isOpen, time);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 运动时运动目标
	 */
	protected static boolean sportSetSportTarget(boolean isOpen, int target,  OnBleRequestCallback<Boolean> callback) {
		// Unlike the public overload, this one has no device guard. The target is scaled by 10 and
		// cast to short, so 5 becomes 50. Above 3276 the scaled value no longer fits in a short:
		// 3277 gives 32770, which wraps to -32766.
		TargetAction action = TargetAction.create(isOpen, (short) (target * 10.0F));
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 运动时运动目标
	 */
	public static boolean sportSetSportTarget(boolean isOpen, int time, int kilometer,  OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		WriteMessage action = null;
		BluetoothDeviceSearchResult  bluetoothDeviceSearchResult = BLEManager.getInstance().getBluetoothDeviceSearchResult();
		if (bluetoothDeviceSearchResult !=null && bluetoothDeviceSearchResult.isE2Protocol()) {
			// E2 devices get time and kilometer unscaled through SportTargetAction, and isOpen is
			// not sent. Older devices get the flag, kilometer and time multiplied by 10 as a
			// short, so 30 becomes 300.
			action = SportTargetAction.create(time,kilometer);
		}else{
			action = TargetAction.create(isOpen, (short) (time * 10.0F),kilometer);
		}
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	

	/**
	 * @summary 设置运动时配速范围，低值至少5，高值至多60
	 */
	public static boolean sportSetPaceSpeed(boolean isOpen, int lowPace, int highPace, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Out-of-range ends are clamped rather than rejected: a low value below 5 becomes 5 and a
		// high value above 60 becomes 60. The ordering check runs after clamping, so (3, 70) is
		// sent as (5, 60), while (70, 80) becomes (70, 60) and is rejected.
		lowPace = (lowPace < 5) ? 5 : lowPace;
		highPace = (highPace > 60) ? 60 : highPace;
		if (lowPace >= highPace) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		SpeedAlarmAction action = SpeedAlarmAction.create(isOpen, lowPace, highPace);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}


	/**
	 * @summary 设置运动时心率警告
	 */
	public static boolean sportSetHRWarning(boolean isOpen, int minBPM, int maxBPM, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		WriteMessage action = null;
		BluetoothDeviceSearchResult bluetoothDeviceSearchResult = BLEManager.getInstance().getBluetoothDeviceSearchResult();
		// Only the outer bounds are checked: minBPM at least 50 and maxBPM at most 220. The device
		// is read before this check but used only after it.
		if (minBPM < 50 || maxBPM > 220) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		// Both action classes take the same three values; only the choice of class depends on the
		// protocol.
		if (bluetoothDeviceSearchResult !=null && bluetoothDeviceSearchResult.isE2Protocol()) {
			action = LowHighReminderAction.create(isOpen, minBPM, maxBPM);
		}else{
			action = HeartRateAlarmAction.create(isOpen, minBPM, maxBPM);
		}
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 设置运动类型（0或1）
	 */
	public static boolean sportSetSportType(int type, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Only 0 and 1 pass.
		if (type<0||type>1){
			callbackInvalidParamsFail(callback);
			return false;
		}
		SetModeAction action = SetModeAction.create(type);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取手表当前时间
	 */
	public static boolean getWatchTime(OnBleRequestCallback<TimeHolder> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The reply comes back as a TimeHolder through the callback.
		TimeSyncAction action = new TimeSyncAction();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取设备系列号
	 */
	public static boolean readWatchIdName(OnBleRequestCallback<String> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		DeviceNameAction action = new DeviceNameAction();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}


	/**
	 * @summary 检测S3状态
	 */
	public static boolean checkS3IsResultState(OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Built with new and no parameters; the Boolean answer arrives through the callback.
		CheckS3ResetAction action = new CheckS3ResetAction();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 设置当前时间
	 */
	public static boolean userSetS3WatchPointerTimeExt(int customValue, int japanCustomValue, int daylightSavingTime, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The three ints are passed to SetCurrentTimeAction without checks.
		SetCurrentTimeAction action = SetCurrentTimeAction.create(customValue, japanCustomValue, daylightSavingTime);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 重设设备ID
	 */
	public static boolean changeWatchId(String deviceId, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// TextUtils.isEmpty rejects both null and empty IDs.
		if (TextUtils.isEmpty(deviceId)) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		WriteMessage action = null;
		// The new protocol sends the ID through DeviceOperateAction; older devices send it through
		// UnbindAction.
		if (EzonWatchUtils.isNewDeviceProtocol(BleManager.getInstance().getConnectedDevice())) {
			action = DeviceOperateAction.create(deviceId);
		}else{
			action = UnbindAction.create(deviceId);
		}
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	

	/**
	 * @summary 读取E2支持文件数量
	 */
	public static boolean getE2FileCount(OnBleRequestCallback<FileCount.FileCountPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The reply FileCountPull comes from the protobuf entity classes, like the other E2
		// replies below.
		FileCountRequest action = FileCountRequest.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 读取E2步数文件摘要
	 */
	public static boolean getE2StepFileSummary(int start, int maxPerPackage, OnBleRequestCallback<StepDay.StepDayListPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// start and maxPerPackage go to the request unchecked; unlike the protocol-switching
		// methods above, the E2 reads do not check the protocol themselves.
		StepDayListRequest action = StepDayListRequest.create(start, maxPerPackage);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 读取E2步数文件详情
	 */
	public static boolean getE2StepFileDetail(StepDay.StepDayInfo stepDayInfo, int start, int maxPerPackage, OnBleRequestCallback<StepDay.StepDayDetailPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Takes the same two numeric arguments as the summary read plus the StepDayInfo object,
		// all passed to the request unchecked.
		StepDayDetailRequest action = StepDayDetailRequest.create(stepDayInfo, start, maxPerPackage);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 读取E2心率文件摘要
	 */
	public static boolean getE2HRFileSummary(int index, int maxPerPackage, OnBleRequestCallback<HrDay.HRDayListPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The heart-rate counterpart of getE2StepFileSummary, with the same two unchecked numeric
		// arguments.
		HrDayListRequest action = HrDayListRequest.create(index, maxPerPackage);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 读取E2心率文件详情
	 */
	public static boolean getE2HrFileDetail(HrDay.HRDayInfo hrDayInfo, int start, int maxPerPackage, OnBleRequestCallback<HrDay.HRDayDetailPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Same shape as the step detail request, built around an HRDayInfo.
		HrDayDetailRequest action = HrDayDetailRequest.create(hrDayInfo, start, maxPerPackage);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取E2 GPS文件摘要
	 */
	public static boolean getE2GPSFileSummary(int index, int maxPerPackage, OnBleRequestCallback<GpsTime.GPSTimeListPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The GPS counterpart of the step and heart-rate summary reads.
		GpsTimeListRequest action = GpsTimeListRequest.create(index, maxPerPackage);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取E2GPS文件详情
	 */
	public static boolean getE2GPSDetail(GpsTime.GPSTimeInfo gpsTiemInfo, int start, int maxPerPackage, OnBleRequestCallback<GpsTime.GPSTimeDetailPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Takes a GPSTimeInfo with start and maxPerPackage; getE2GPSLap and getE2GPSSupend take
		// the same three arguments.
		GpsTimeDetailRequest action = GpsTimeDetailRequest.create(gpsTiemInfo, start, maxPerPackage);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取E2 GPS文件圈速
	 */
	public static boolean getE2GPSLap(GpsTime.GPSTimeInfo gpsTiemInfo, int start, int maxPerPackage, int timestamp, OnBleRequestCallback<GpsTime.GPSTimeLapListPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Adds a timestamp to the usual three arguments and passes it on as given.
		GpsTimeLapListRequest action = GpsTimeLapListRequest.create(gpsTiemInfo, start, maxPerPackage, timestamp);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取E2 GPS暂停时间
	 */
	public static boolean getE2GPSSupend(GpsTime.GPSTimeInfo gpsTiemInfo, int start, int maxPerPackage, OnBleRequestCallback<GpsTime.GPSTimeSupendListPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The reply arrives as a GPSTimeSupendListPull protobuf message.
		GpsTimeSuspendListRequest action = GpsTimeSuspendListRequest.create(gpsTiemInfo, start, maxPerPackage);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	
	/**
	 * @summary 设置E2同步模式
	 */
	public static boolean setE2SyncMode(boolean isSync, OnBleRequestCallback<DeviceInfo.DeviceInfoPull> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The reply is a DeviceInfoPull protobuf message rather than a plain Boolean.
		DeviceInfoAction action = DeviceInfoAction.create(isSync);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取GPS的步频和步长信息
	 */
	public static boolean getGpsStepPaceData(FileGpsSummaryHolder summary, OnBleRequestCallback<GpsStepPaceInfo> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Takes the same FileGpsSummaryHolder as the other GPS detail reads; the reply is a
		// GpsStepPaceInfo.
		FileGpsStepPaceAction action = FileGpsStepPaceAction.create(summary);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取GPS的运动模式
	 */
	public static boolean getGpsTypeData(FileGpsSummaryHolder summary, OnBleRequestCallback<GpsTypeInfo> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Same input as the step-pace read; the reply is a GpsTypeInfo.
		FileGpsTypeAction action = FileGpsTypeAction.create(summary);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}


	/**
	 * @summary 同步新的用户信息
	 */
	public static boolean syncNewProUserInfo(UserInfoEntity entity, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The entity is handed to UserInfoAction as given.
		UserInfoAction action = UserInfoAction.create(entity);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 同步ANCS设置
	 */
	public static boolean syncAncsSet(ANCSEntity entity, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Always uses AncsSettingsAction, whereas userANCSSet below switches to a text command on
		// non-E2 devices.
		AncsSettingsAction action = AncsSettingsAction.create(entity);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	/**
	 * @summary 设置天气信息
	 * 
	 */
	public static boolean setWeatherInfo(WeatherEntity entity, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		BluetoothDeviceSearchResult bluetoothDeviceSearchResult = BLEManager.getInstance().getBluetoothDeviceSearchResult();
		// A missing device from BLEManager, a null entity, or one whose valid() returns false all
		// count as invalid parameters, even after the guard above has passed.
		if (bluetoothDeviceSearchResult == null || entity == null || !entity.valid()) {
			callbackInvalidParamsFail(callback);
			return false;
		}
		WriteMessage message =null;
		if (EzonWatchUtils.isNewDeviceProtocol(bluetoothDeviceSearchResult)) {
			// New-protocol devices use the WeatherAction imported at the top, with both extra
			// flags false.
			message = WeatherAction.create(entity,false,false);
		}else{
			// The older WeatherAction shares the simple name, so it is written fully qualified;
			// its flag tells whether the device's real type is S6.
			message = com.zalvelio.sportwatch.ble.command.action.WeatherAction.create(entity,EzonWatchUtils.isS6(bluetoothDeviceSearchResult.getRealType()));
		}
		message.setCallback(callback);
		return BleManager.getInstance().sendRequest(message);
	}
	
	/**
	 * @summary 用户设置C1 UI
	 */
	public static boolean userC1DeviceUISet(String uiName, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// uiName is appended to the command text unchecked, with value -1; for example, "A" gives
		// "UUIC1VLA".
		ParamCommandAction action = ParamCommandAction.create("UUIC1VL" + uiName, -1, "UUIC1OK");
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 用户设置C1运动自动开关
	 */
	public static boolean userC1SportAutoSwitch(boolean isOpen, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// ExerciseAutoAction carries only the on/off flag.
		ExerciseAutoAction action = ExerciseAutoAction.create(isOpen);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 同步新的ANCS设置
	 */
	public static boolean userANCSSet(ANCSEntity entity, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Logs the entity in its string form before anything is sent.
		Log.d("BluetoothLERequest","ANCSEntity :"+entity);
		WriteMessage message = null;
		BluetoothDeviceSearchResult bluetoothDeviceSearchResult = BLEManager.getInstance().getBluetoothDeviceSearchResult();
		if (bluetoothDeviceSearchResult !=null && bluetoothDeviceSearchResult.isE2Protocol()) {
			message = AncsSettingsAction.create(entity);
		}else{
			// The older path builds the command text from "AANCS" followed by the entity's
			// getOlderCommand text, with value -1 and "AANCSOK" as the second text.
			message = ParamCommandAction.create(StringLog.newLog("AANCS").append(entity.getOlderCommand()).toString(), -1, "AANCSOK");
		}
		message.setCallback(callback);
		return BleManager.getInstance().sendRequest(message);
	}
	
	
	/****************************AGPS**********************************/
	public static boolean getAGPSTimestamp(final OnBleRequestCallback<Integer> callback){
		// This unwraps the timestamp entity and passes only its AGPS time to the caller, with the
		// same result code. Without an entity the time is null.
		return getAGPSTimestampEntity(new OnBleRequestCallback<AgpsTimestampEntity>(){

			@Override
			public void onCallback(int ret, AgpsTimestampEntity obj) {
				if (null!=callback) {
					callback.onCallback(ret, obj != null ? obj.getAgpsTime() : null);
				}
			}});
	}
	
	/**
	 * Has no device guard: the query is sent whatever the connection state, and the return value
	 * is sendRequest's result.
	 */
	public static boolean getAGPSTimestampEntity(final OnBleRequestCallback<AgpsTimestampEntity> callback){
		AgpsQueryAction action = AgpsQueryAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
		
	}
	
	
	public static boolean writeAGPSInfo(int type, int total, int index,final OnBleRequestCallback<Boolean> callback) {
		// The four-argument form sends package 0.
		return writeAGPSInfo(type,total,index,0,callback);
	}
	
	public static boolean writeAGPSInfo(int type, int total, int index, int pacage,final OnBleRequestCallback<Boolean> callback) {
		// type, total, index and pacage go to AgpsTypeAction unchecked.
		AgpsTypeAction action = AgpsTypeAction.create(type,total,index,pacage);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	public static boolean writeAGPSCalInfo(int total, int cal, int type, int pacage,final OnBleRequestCallback<Boolean> callback) {
		// The argument order here is total, cal, type, pacage, which differs from writeAGPSInfo;
		// all four pass through unchecked.
		AgpsConfigAction action = AgpsConfigAction.create(total, cal, type, pacage);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	public static boolean writeAGPSLocation(double lat, double lon, int hei,int pres,final OnBleRequestCallback<Boolean> callback) {
		// Latitude and longitude as doubles, plus integer height and pressure, passed on
		// unchecked.
		AgpsLocationAction action = AgpsLocationAction.create(lat, lon,hei,pres);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	public static boolean writeAGPSData(int index, byte[] datas,final OnBleRequestCallback<Boolean> callback) {
		// The only AGPS write here that runs the device guard before sending.
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// The index and the raw bytes go to SimpleCommandAction as given.
		SimpleCommandAction action = SimpleCommandAction.create(index, datas);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	/**
	 * @summary 开关实时心率
	 */
	public static boolean realHeartMonitor(boolean onOrOff, OnBleRequestCallback<Boolean> callback) {
		if (checkInvalidDeviceORCallbackFail(callback))
			return false;
		// Builds a protobuf SwitchSettingPush with type ST_RealHeart and the requested state, then
		// wraps it in SwitchSettingRequest.
		SwitchSettingRequest action = SwitchSettingRequest.create(Settings.SwitchSettingPush.newBuilder().setType(Settings.SwitchType.ST_RealHeart).setIsOpen(onOrOff).build());
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	
	public static boolean startSyncAgps(LocationData location, AgpsFileInfo qcomGpsFileInfo, AgpsFileInfo qcomBdsFileInfo, OnBleRequestCallback<Integer> responseCallback, OnBleProgressListener progressListener){
		BlockingSyncTask agpsSyncRunnable = null;
		// Picks the sync task by protocol: AgpsSyncer for the new protocol, AgpsSyncRunnable
		// otherwise. Both are BlockingSyncTask instances built from the same five arguments.
		if (EzonWatchUtils.isNewDeviceProtocol(BleManager.getInstance().getConnectedDevice())) {
			agpsSyncRunnable = new AgpsSyncer(location, qcomGpsFileInfo, qcomBdsFileInfo, responseCallback, progressListener);
		}else{
			agpsSyncRunnable = new AgpsSyncRunnable(location, qcomGpsFileInfo, qcomBdsFileInfo, responseCallback, progressListener);
		}
		// Runs on the HttpEnvironment executor, off the caller's thread; results can reach the
		// caller only through the response callback and progress listener passed in.
		HttpEnvironment.getInstance().submit(agpsSyncRunnable);
		// Returns true without any device check, even when nothing is connected.
		return true;
	}

	/**
	 * @summary 测量气压
	 * 
	 */
	public static boolean sendPressureForTest(short pressure, OnBleRequestCallback<Boolean> callback) {
		// A test command with no device guard; the pressure value goes to SpecialResetAction
		// unchecked.
		SpecialResetAction action = SpecialResetAction.create(pressure);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 寄测晶震
	 * 
	 */
	public static boolean sendPPMForTest(int range, int interval,  OnBleRequestCallback<Boolean> callback) {
		// range and interval go to CalibrateTimeAction unchecked, with no device guard.
		CalibrateTimeAction action = CalibrateTimeAction.create(range, interval);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}

	/**
	 * @summary 读取晶震
	 * 
	 */
	public static boolean readPPMForTest(OnBleRequestCallback<PPMData> callback) {
		// Reads PPMData back through the callback, with no device guard.
		PpmAction action = PpmAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	
	public static void transStartRun( OnBleRequestCallback<Integer> callback){
		// Submitted to the executor and returns nothing, so the outcome reaches the caller only
		// through the Integer callback.
		TransStartRunnable runnable = new TransStartRunnable( callback);
		HttpEnvironment.getInstance().submit(runnable);
	}
	
	public static void transDataRun(byte[] datas, OnBleRequestCallback<Integer> callback){
		// Same as transStartRun, but the runnable also carries the data bytes.
		TransDataRunnable runnable = new TransDataRunnable(datas,  callback);
		HttpEnvironment.getInstance().submit(runnable);
	}
	
	public static void transEndRun( OnBleRequestCallback<Integer> callback){
		// The end counterpart of transStartRun, also submitted to the executor.
		TransEndRunnable runnable = new TransEndRunnable(callback);
		HttpEnvironment.getInstance().submit(runnable);
	}
	
	public static boolean transStart( OnBleRequestCallback<Boolean> callback){
		// The direct-send counterpart of transStartRun: builds TestSsAction and returns
		// sendRequest's result.
		TestSsAction action = TestSsAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	public static boolean transData(int index, byte[] datas,OnBleRequestCallback<Boolean> callback){
		// The payload bytes are wrapped by ChunkedDataAction.ofPayload.
		ChunkedDataAction action = ChunkedDataAction.ofPayload(datas);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	public static boolean transEnd(OnBleRequestCallback<Boolean> callback){
		// Builds TestEndAction and sends it directly, returning sendRequest's result.
		TestEndAction action = TestEndAction.create();
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	
	public static boolean postSettings(String json, OnBleRequestCallback<Boolean> callback){
		// The JSON text is passed to ProtocolTestAction without being parsed here.
		ProtocolTestAction action = ProtocolTestAction.create(json);
		action.setCallback(callback);
		return BleManager.getInstance().sendRequest(action);
	}
	
	public static void oneWayTransRun(byte[] datas, OnBleRequestCallback<Integer> callback){
		// Submitted to the executor like the other Run helpers; nothing is returned, so results
		// come only through the callback.
		OneWayRunnable runnable = new OneWayRunnable(datas,  callback);
		HttpEnvironment.getInstance().submit(runnable);
	}
	
}
