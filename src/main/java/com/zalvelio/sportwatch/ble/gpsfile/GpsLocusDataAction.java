/*
 * Downloads the track points of one GPS file as numbered packets of 17 data bytes each. onRetry
 * sizes the expected download from the point count in countData, at 12 bytes a point, and resets
 * all state. parseResult stores each new packet in place, and onWriteFailed asks again for up to
 * nine missing packets, giving up when the same request repeats after several rounds.
 * deliverResult cuts the buffer into points, decodes them into GpsDataEntity objects keyed by
 * index in the locus holder, and passes the holder to onSuccess.
 */
package com.zalvelio.sportwatch.ble.gpsfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsCountDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsLocusHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsDataEntity;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import app.logging.StringLog;

import java.util.ArrayList;
import java.util.List;

/**
 * <h3>动轨轨迹信息  获取</h3>
 */
public class GpsLocusDataAction extends BaseAction<FileGpsLocusHolder> {
	
	/**
	 * Gives the file name code sent in the request and is attached to the delivered locus.
	 */
	private FileGpsSummaryHolder summary;
	
	/**
	 * Its getDataLen is the number of 12-byte points expected.
	 */
	private FileGpsCountDataHolder countData;
	
	private FileGpsLocusHolder locus;
	
	private byte[] buffer;

	// 当前收到的包的序号
	private List<String> receivedPackets = new ArrayList<String>();
	
	// 已收到的包数
	private int receivedCount = 0;
	
	/**
	 * Zero until onRetry runs, so no packet is accepted before then.
	 */
	private int packageCount = 0;
	
	/**
	 * Copy of the previous missing-packets request, compared with the next one to detect a
	 * download that makes no progress.
	 */
	private byte[] lastRequest ;
	
	/**
	 * Counts the requests sent since the missing set last changed.
	 */
	private int retryCount = 0;
	

	private GpsLocusDataAction() {
		setCode(4);
		locus = new FileGpsLocusHolder();
	}

	/**
	 * GPS动轨信息  获取
	 */
	public static GpsLocusDataAction create(FileGpsSummaryHolder summary,FileGpsCountDataHolder countData){
		GpsLocusDataAction action = new GpsLocusDataAction();
		action.summary = summary;
		action.countData = countData;
		return action;
	}
	
	

	@Override
	public void fillData(byte[] content) {
		content[0] = 'C';
		content[1] = 0x02;

		// The seven-byte file name code follows the 'C' 0x02 header.
		System.arraycopy(summary.getFileNameCode(), 0, content, 2, 7);
	}

	@Override
	public void parseResult(byte[] content) {
		String data_prefix = BleUtils.byteArrayToString(content, 1);
		InnerLog.innerInfo("prefix :" + data_prefix);
		if ("P".equals(data_prefix)) {
			// The packet number is a short read from bytes 1 and 2; the 17 data bytes start at
			// byte 3.
			short packageNo = ByteUtil.getShort(content, 1);
			InnerLog.innerInfo(StringLog.newLog("packageSum :").append(receivedCount).append(" ,packageNo :").append(packageNo).toString());
			// Numbers outside 0 to packageCount-1 and repeated numbers are ignored; packet 3 is
			// copied to buffer offset 51.
			if (packageNo < packageCount && packageNo >= 0 && !receivedPackets.contains(packageNo+"")) {
				System.arraycopy(content, 3, buffer, packageNo * 17, 17);
				receivedPackets.add(packageNo+"");
				receivedCount++;
				// A single-packet download jumps straight to 100; otherwise progress is
				// received*100/total, so 4 of 8 gives 50.
				if( packageCount>1){
					int progress=(receivedCount*100)/packageCount;
					updateProgress(progress);
				}else{
					updateProgress(100);
				}
			}
		}
	}

	@Override
	public boolean isValidResult(byte[] content) {
		String data_info=BleUtils.byteArrayToString(content, 13);
		if("FILENAMEERROR".equals(data_info)){
			return false;
		}
		String data_prefix=BleUtils.byteArrayToString(content, 1);
		if("P".equals(data_prefix)){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isMultiResult() {
		return true;
	}
	
	@Override
	public void onRetry() {
		
		// For example, 10 points are 120 bytes, which need 8 packets (7 full plus 1 byte), and the
		// buffer is rounded up to 136 bytes so the last packet fits whole.
		int calLen = countData.getDataLen() * 12;
		packageCount = (calLen % 17 == 0) ? calLen / 17 : calLen / 17 + 1;
		buffer = new byte[(calLen%17==0) ?calLen : (calLen/17+1)*17];
		receivedCount = 0;
		receivedPackets.clear();
		// Clearing the holder keeps a retry from mixing in points from an earlier attempt.
		locus.clear();
		super.onRetry();
	}
	

	@Override
	public void onWriteFailed() {
		// Each missing number takes two bytes, so nine fill the 18 payload bytes of the 20-byte
		// 'C' 0x03 request.
		byte[] misPkg = new byte[18];
		int missingCount = 0;
		InnerLog.innerInfo(StringLog.newLog("revicePackList :")
				.append(receivedPackets.size()).toString());
		for (int i = 0; i < packageCount; i++) {
			if (!receivedPackets.contains(i+"")) {
				InnerLog.innerError("mispkg :" + i);
				ByteUtil.putShort(misPkg, (short)i, missingCount * 2);
				missingCount++;
			}
			if (missingCount >= 9) {
				break;
			}
		}
		if (missingCount != 0) {
			byte[] request = new byte[20];
			request[0] = 'C';
			request[1] = 0x03;
			System.arraycopy(misPkg, 0, request, 2, misPkg.length);
			// After more than three rounds, an identical request means no new packets arrived, so
			// the action fails; any change resets the round counter.
			if (lastRequest != null && retryCount > 3) {
				boolean nochange = true;
				int changeCount = 0;
				for (int i = 0; i < lastRequest.length; i++) {
					if (request[i] != lastRequest[i]) {
						changeCount++;
					}
				}
				if (changeCount == 0) {
					nochange = true;
				} else {
					nochange = false;
					retryCount = 0;
				}
				if (nochange) {
					InnerLog.innerError(StringLog.newLog("misGpsPkg retry :")
							.append(retryCount).append(", readyFail")
							.toString());
					onFail();
					return;
				}
			}
			// Keeps a copy so the next round can compare against this request.
			lastRequest = new byte[request.length];
			System.arraycopy(request, 0, lastRequest, 0,
					request.length);
			sendData(request);
			retryCount++;
		} else {
			// With nothing missing, the base class's handling applies.
			super.onWriteFailed();
		}
	}

	@Override
	protected void deliverResult() {
		// Only the first dataLen*12 bytes are decoded, so the padding in the last packet is
		// ignored.
		int sportLen = countData.getDataLen();
		for (int i = 0; i < sportLen; i++) {
			byte[] data = new byte[12];
			System.arraycopy(buffer, i * 12, data, 0, data.length);
			GpsDataEntity info=new GpsDataEntity();
			info.setPointPackageNum(i);
			boolean isManual = (data[0] & 0x80) > 0 ? true : false;
			// Here the top bit of byte 0 flags a pause point.
			info.setPauseLoc(isManual);
			
			int degree = data[0] & 0x7F;
			int integer = data[1] & 0xFF;
			int decimal1 = data[2] & 0xFF;
			int decimal2 = data[3] & 0xFF;
			char upDown = (char) (data[4] & 0x7F);
			
			// Uses the same minute layout as the check-in records: 31 degrees and bytes 15, 3, 45
			// give 31 + 15.0345/60 = 31.250575.
			StringBuffer latBuffer = new StringBuffer();
			latBuffer.append(integer).append(".");
			if(decimal1<10){
				latBuffer.append("0");
			}
			latBuffer.append(decimal1);
			if(decimal2<10){
				latBuffer.append("0");
			}
			latBuffer.append(decimal2);
			double lat = degree
					+ Double.parseDouble(latBuffer.toString()) / 60d;

			int longDegree = data[5] & 0xFF;
			int longInteger = data[6] & 0xFF;
			int longDecimal1 = data[7] & 0xFF;
			int longDecimal2 = data[8] & 0xFF;
			char leftRight = (char) (data[9] & 0x7F);
			StringBuffer longBuffer = new StringBuffer();
			longBuffer.append(longInteger).append(".");
			if(longDecimal1<10){
				longBuffer.append("0");
			}
			longBuffer.append(longDecimal1);
			if(longDecimal2<10){
				longBuffer.append("0");
			}
			longBuffer.append(longDecimal2);
			double longitude = longDegree
					+ Double.parseDouble(longBuffer.toString()) / 60d;
			short height = ByteUtil.getShort(data, 10);
			InnerLog.innerInfo("lat :" + lat + ",latNs:" + upDown + ",lonEw :"
					+ leftRight + ",long :" + longitude + ",height :" + height);
			// Unlike check-in records, invalid points are still added, marked not normal, so every
			// index from 0 to dataLen-1 has an entry.
			if (upDown != 'N' && upDown != 'S') {
				info.setNorData(false);
				locus.addSinglePackage(i+"", info);
			} else if (leftRight != 'E' && leftRight != 'W') {
				info.setNorData(false);
				locus.addSinglePackage(i+"", info);
			} else {
				double longitudeFormat = -1;
				double latFormat = -1;
				// If formatting throws, the value stays -1 and the range check marks the point not
				// normal.
				try {
					longitudeFormat = BleUtils
							.formatGPSLocusLatLng(longitude);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					latFormat = BleUtils.formatGPSLocusLatLng(lat);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (longitudeFormat > 180 || longitudeFormat < 0
						|| latFormat > 90 || latFormat < 0) {
					info.setNorData(false);
					locus.addSinglePackage(i+"", info);
				} else {
					info.setNorData(true);
					info.setAltitude(height);
					// East and north keep the sign; west and south negate it.
					info.setLongitude(leftRight == 'E' ? longitudeFormat : -longitudeFormat);
					info.setLatitude(upDown == 'N' ? latFormat : - latFormat);
					locus.addSinglePackage(i+"", info);
				}
			}
		}
		locus.setFileGpsSummaryHolder(summary);
		onSuccess(locus);
	}
	
}
