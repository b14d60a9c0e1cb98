/*
 * Downloads the check-in records of one GPS file, named by the summary's seven-byte file code, as
 * a stream of numbered 18-byte packets. setRecordSize picks 22- or 26-byte records and must come
 * before onRetry, which sizes the buffer from that size and clears the received set. parseResult
 * then stores each new packet in its slot, and onWriteFailed asks again for up to 18 missing
 * packets. deliverResult slices the buffer into records, decodes position, time, distance and
 * calories, and hands the valid ones to onSuccess.
 */
package com.zalvelio.sportwatch.ble.gpsfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsCheckinHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsDataEntity;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;
import app.logging.StringLog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <h3>获取Checkin点数据</h3>
 * <ul>
 * <li>设备：S2为22字节每签到点，S3为26字节每签到点</li>
 * <li>每包18字节数据</li>
 * <li>没收全时回发 'C' 0x06 加上缺失的包序号组</li>
 * </ul>
 */
public class GpsCheckinDataAction extends BaseAction<List<FileGpsCheckinHolder>> {
	
	/**
	 * Supplies the file name code for the request and the start time to which each check-in's
	 * offset is added.
	 */
	private FileGpsSummaryHolder summary;
	
	private byte[] buffer; //gps签到点详细数据存放
	
	/**
	 * Packet numbers already stored, kept as decimal strings; used to drop duplicates and to find
	 * gaps.
	 */
	private List<String> receivedPackets = new ArrayList<String>();
	private int receivedCount = 0;	//当前接收签到点数据包数
	/**
	 * Fixed at 50 records, so a 22-byte layout spans 1100 bytes and a 26-byte one spans 1300
	 * bytes.
	 */
	private int recordCount = 50;
	private int recordSize = 22;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("ddHHmmss", Locale.US);
	/**
	 * Reset at the start of every delivery, so it only sums the valid records of the current pass.
	 */
	private int elapsedSeconds = 0;	//已经运动时长，收到一个checkin点叠加点运动时长

	private GpsCheckinDataAction() {
		setCode(8);
	}
	
	public static GpsCheckinDataAction create(FileGpsSummaryHolder summary){
		GpsCheckinDataAction action = new GpsCheckinDataAction();
		action.summary = summary;
		return action;
	}
	
	/**
	 * Rounds up to whole 18-byte packets: 22*50 = 1100 fills 61 packets with a partial one left
	 * over, giving 62; 26*50 = 1300 gives 73.
	 */
	private int getPackageCount(){
		return ( (recordSize*recordCount)%18==0 ?  (recordSize*recordCount)/18 :(recordSize*recordCount)/18+1 );
	}
	
	/**
	 * Call this before onRetry, because the buffer size and the packet count both depend on
	 * recordSize.
	 */
	public void setRecordSize(boolean isS3){
		recordSize = (isS3 ? 26 : 22);
	}

	@Override
	public void fillData(byte[] content) {
		content[0] = 'C';
		content[1] = 0x05;
		// Bytes 2 to 8 carry the seven-byte file name code after the 'C' 0x05 header.
		System.arraycopy(summary.getFileNameCode(), 0, content, 2, 7);
	}

	@Override
	public void parseResult(byte[] content) {
		String data_prefix=BleUtils.byteArrayToString(content, 1);
		InnerLog.innerInfo("prefix :"+data_prefix);
		if("P".equals(data_prefix)){
			// The packet number is the unsigned second byte, from 0 to 255, and the 18 data bytes
			// follow it.
			int packageNo = content[1]&0xFF;
			InnerLog.innerInfo("packageNo :"+packageNo);
			try{
				// Only a new number below the packet count is stored; with 62 packets, packet 61
				// lands at buffer offset 1098. The buffer exists only after onRetry has run.
				if ( !receivedPackets.contains(packageNo+"") && packageNo<getPackageCount()){
					System.arraycopy(content,2, buffer, packageNo * 18, 18);
					// Progress is computed before the count is bumped, so it reaches 100 on the
					// last packet: with 62 packets, the 62nd gives 61*100/61.
					int progress=(receivedCount*100)/(getPackageCount()-1);
					++receivedCount;
					receivedPackets.add(packageNo+"");
					updateProgress(progress);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isValidResult(byte[] content) {
		String data_info=BleUtils.byteArrayToString(content, 13);
		// A FILENAMEERROR reply is rejected before the 'P' check, so it is never taken for data.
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
	public void onWriteFailed() {
		// Each missing packet number takes one byte, so at most 18 fit in the 20-byte 'C' 0x06
		// request; unused slots stay zero.
		byte[] misSignRecord=new byte[18];
		int missingCount=0;
		InnerLog.innerInfo(StringLog.newLog("revice mCheckinData :").append(receivedPackets.size()).toString());
		for(int i=0; i<getPackageCount(); i++){
			if ( !receivedPackets.contains(i + "")) {
				InnerLog.innerError("misCheckPkg :" + i);
				misSignRecord[missingCount] = BleUtils.int2Byte(i);
				missingCount++;
			}
			if(missingCount>=18){
				break;
			}
		}
		if(missingCount!=0){
			byte[] misSignRecordCmd=new byte[20];
			misSignRecordCmd[0] = 'C';
			misSignRecordCmd[1] = 0x06;
			System.arraycopy(misSignRecord, 0, misSignRecordCmd, 2, misSignRecord.length);
			sendData(misSignRecordCmd);
		}else{
			// With nothing missing, the base class's handling applies.
			super.onWriteFailed();
		}
	}
	
	@Override
	public boolean isMultiResult() {
		return true;
	}

	@Override
	public void onRetry() {
		// Clearing the counters and reallocating the buffer makes each attempt start empty; 62
		// packets give a 1116-byte buffer.
		receivedCount = 0;
		receivedPackets.clear();
		buffer = new byte[getPackageCount() * 18];
		super.onRetry();
	}

	@Override
	protected void deliverResult() {
		List<FileGpsCheckinHolder> detailInfos = new ArrayList<FileGpsCheckinHolder>();
		// Counts the whole records that fit in the packet buffer: 62*18/22 = 50 and 73*18/26 = 50.
		int recordTotal = getPackageCount()*18 / recordSize;
		InnerLog.innerInfo("notifyResult  index :" + recordTotal);
		elapsedSeconds = 0;
		for (int i = 0; i < recordTotal; i++) {
			FileGpsCheckinHolder info = new FileGpsCheckinHolder();
			info.setFileGpsSummaryHolder(summary);
			byte[] recordbuffer = new byte[recordSize];
			System.arraycopy(buffer, i * recordbuffer.length, recordbuffer, 0,
					recordbuffer.length);
			GpsDataEntity data = new GpsDataEntity();
			// The top bit of byte 0 marks a manual check-in; its low seven bits are the latitude
			// degrees.
			boolean isManual = (recordbuffer[0] & 0x80) > 0 ? true : false;
			data.setManualCheck(isManual);
			int latDegree = recordbuffer[0] & 0x7F;
			int latInteger = recordbuffer[1] & 0xFF;
			int latDecimal1 = recordbuffer[2] & 0xFF;
			int latDecimal2 = recordbuffer[3] & 0xFF;
			char latUpDown = (char) (recordbuffer[4] & 0x7F);

			// Bytes 1 to 3 form minutes as integer.dddd with two-digit zero padding: degrees 31
			// and bytes 15, 3, 45 give "15.0345", and 31 + 15.0345/60 = 31.250575.
			StringBuffer latBuffer = new StringBuffer();
			latBuffer.append(latInteger).append(".");
			if (latDecimal1 < 10) {
				latBuffer.append("0");
			}
			latBuffer.append(latDecimal1);
			if (latDecimal2 < 10) {
				latBuffer.append("0");
			}
			latBuffer.append(latDecimal2);
			double lat = latDegree + Double.parseDouble(latBuffer.toString()) / 60d;
			int longDegree = recordbuffer[5] & 0xFF;
			int longInteger = recordbuffer[6] & 0xFF;
			int longDecimal1 = recordbuffer[7] & 0xFF;
			int longDecimal2 = recordbuffer[8] & 0xFF;

			char leftRight = (char) (recordbuffer[9] & 0x7F);
			StringBuffer longBuffer = new StringBuffer();
			longBuffer.append(longInteger).append(".");
			if (longDecimal1 < 10) {
				longBuffer.append("0");
			}
			longBuffer.append(longDecimal1);
			if (longDecimal2 < 10) {
				longBuffer.append("0");
			}
			longBuffer.append(longDecimal2);
			double longitude = longDegree
					+ Double.parseDouble(longBuffer.toString()) / 60d;
			short height = ByteUtil.getShort(recordbuffer, 10);
			boolean isValid = false;
			// Byte 4 must be 'N' or 'S' and byte 9 must be 'E' or 'W'; otherwise the record is
			// marked not normal and, like every invalid record, left out of the list.
			if (latUpDown != 'N' && latUpDown != 'S') {
				data.setNorData(false);
			} else if (leftRight != 'E' && leftRight != 'W') {
				data.setNorData(false);
			} else {
				double longitudeFormat = -1;
				double latFormat = -1;
				try {
					// Rounds to eight decimals; if formatting or parsing throws, the value stays
					// -1 and fails the range check below.
					DecimalFormat decimalFormat=new DecimalFormat("###.00000000");//格式化设置  
					longitudeFormat = Double.parseDouble(decimalFormat.format(longitude));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					DecimalFormat decimalFormat=new DecimalFormat("###.00000000");//格式化设置 
					latFormat = Double.parseDouble(decimalFormat.format(lat));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (longitudeFormat > 180 || longitudeFormat < 0 || latFormat > 90
						|| latFormat < 0) {
					data.setNorData(false);
				} else {
					data.setNorData(true);
					data.setAltitude(height);
					// West and south make the magnitudes negative.
					data.setLongitude(leftRight == 'E' ? longitudeFormat : -longitudeFormat);
					data.setLatitude(latUpDown == 'N' ? latFormat : - latFormat);
					info.setGpsEntity(data);
					isValid = true;
				}
			}
			if (isValid) {
				byte durationReserved = recordbuffer[12];
				// Bytes 13 to 15 are the hours, minutes and seconds of this leg; 1, 2, 3 give 3723
				// seconds.
				int hour = recordbuffer[13] & 0xFF;
				int minute = recordbuffer[14] & 0xFF;
				int second = recordbuffer[15] & 0xFF;
				int duration = hour*60*60+minute*60+second;
				elapsedSeconds += duration;
				info.setDuration(duration);
				// 点运动时间+初始时间=签到点时间
				info.setDateTime(dateFormat.format(new Date(summary.getDate().getTime()+elapsedSeconds*1000)));
				// Only the 26-byte layout carries a pause duration, in bytes 23 to 25.
				if (recordSize == 26) {
					byte pauseReserved = recordbuffer[22];
					int pauseHour = recordbuffer[23] & 0xFF;
					int pauseMinute = recordbuffer[24] & 0xFF;
					int pauseSecond = recordbuffer[25] & 0xFF;
					info.setPauseDuration(pauseHour * 60 * 60 + pauseMinute * 60 + pauseSecond);
				}
				// The short at byte 16 is scaled by 100 for setInstance, and the int at byte 18 is
				// the calorie count.
				short accumulatedInstance = ByteUtil.getShort(recordbuffer, 16);
				info.setInstance(100 * accumulatedInstance);
				int accumulatedCalorie = ByteUtil.getInt(recordbuffer, 18);
				info.setKal(accumulatedCalorie);
				detailInfos.add(info);
			}
		}
		onSuccess(detailInfos);
		notifyEnd(true);
	}
}
