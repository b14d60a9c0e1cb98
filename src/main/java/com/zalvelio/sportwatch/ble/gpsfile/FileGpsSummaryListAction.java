/*
 * Collects the summaries of every GPS file stored on the watch from a stream of reply packets.
 * fillData sends the 'C' / 1 list request. Each reply starting with the text FILE carries a
 * package index and two 7-byte name codes. parseSummary turns each non-zero code into a
 * FileGpsSummaryHolder with date, timezone and package index, and drops duplicates found by
 * equals. deliverResult sorts the list by date, oldest first, and passes it to onSuccess.
 */
package com.zalvelio.sportwatch.ble.gpsfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 每个包包含了两个文件的summary信息
 */
public class FileGpsSummaryListAction extends BaseAction<List<FileGpsSummaryHolder>> {

	/**
	 * Shared across all packets of one request; onRetry clears it together with packageCount.
	 */
	private List<FileGpsSummaryHolder> summaries = new ArrayList<FileGpsSummaryHolder>();
	private int validCount = 0;
	private int packageCount = 0;

	private FileGpsSummaryListAction() {
		setCode(0x05);
	}

	public static FileGpsSummaryListAction create() {
		return new FileGpsSummaryListAction();
	}

	@Override
	public void fillData(byte[] data) {
		data[0] = (0x43 & 0xff);
		data[1] = (0x01 & 0xff);
	}

	@Override
	public void parseResult(byte[] result) {
		byte[] p = new byte[4];
		System.arraycopy(result, 0, p, 0, 4);
		// Packets without the FILE header are ignored here as well as being rejected by
		// isValidResult.
		if (!("FILE".equals(new String(p)))) {
			return;
		}
		int packageIndex = BleUtils.byteToHexInt(result[4]);							// 包的索引
		
		byte[] nameData = new byte[7];
		System.arraycopy(result, 5, nameData, 0, nameData.length);
		// An all-zero slot means no file in that position, so it is skipped. The second slot, at
		// offset 12, is handled the same way.
		if(!BleUtils.isAllZeroBytes(nameData)) {
			parseSummary(nameData, packageIndex);
		}

		nameData = new byte[7];
		System.arraycopy(result, 12, nameData, 0, nameData.length);
		if(!BleUtils.isAllZeroBytes(nameData)) {
			parseSummary(nameData, packageIndex);
		}

		// packageCount counts processed packets, so the fourth packet, arriving with the count
		// already at 3, triggers onWriteFailed.
		if (packageCount >= 3) {
			onWriteFailed();
		}
		packageCount++;
	}
	
	private void parseSummary(byte[] nameData, int packageIndex) {
		FileGpsSummaryHolder summary = new FileGpsSummaryHolder();
		
		int year = BleUtils.byteToHexInt(nameData[0]);	
		int month = BleUtils.byteToHexInt(nameData[1]);
		int day = BleUtils.byteToHexInt(nameData[2]);

		int hour = BleUtils.byteToHexInt(nameData[3]);
		int minute = BleUtils.byteToHexInt(nameData[4]);
		
		// Each field is zero-padded to two digits, so 7 becomes "07" and the ten-character string
		// fits the yyMMddHHmm pattern.
		StringBuffer dateBuff = new StringBuffer();
		if(year<10)dateBuff.append("0");
		dateBuff.append(year);
		if(month<10)dateBuff.append("0");
		dateBuff.append(month);
		if(day<10)dateBuff.append("0");
		dateBuff.append(day);
		if(hour<10)dateBuff.append("0");
		dateBuff.append(hour);
		if(minute<10)dateBuff.append("0");
		dateBuff.append(minute);
		
		Date date = null;
		SimpleDateFormat format = BleUtils.getFormatter("yyMMddHHmm");
		try {
			date = format.parse(dateBuff.toString());
			summary.setDate(format, date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		summary.setFilePackageIndex(packageIndex);
		summary.setFileNameCode(nameData);
		// Bytes 5 and 6 of the name code, after the five date fields, are read as the timezone
		// short.
		short timezone = ByteUtil.getShort(nameData, 5);
		summary.setTimezone(timezone);
		
		InnerLog.innerInfo("fileName :" + new String(nameData));
		
		if (!BleUtils.isAllZeroBytes(nameData)) {
			validCount++;
			boolean exsit = false;
			for (int i = 0; i < summaries.size(); i++) {
				FileGpsSummaryHolder sh = summaries.get(i);
				if (sh.equals(summary)) {
					exsit = true;
					break;
				}
			}

			if (!exsit) {
				summaries.add(summary);
			}
			summary.diyplay();
		}
	}

	@Override
	public boolean isValidResult(byte[] result) {
		byte[] p = new byte[4];
		System.arraycopy(result, 0, p, 0, 4);
		if ("FILE".equals(new String(p))) {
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
		packageCount = 0;
		summaries.clear();
	}

	@Override
	protected void deliverResult() {
		// Equal dates compare as 0, and Collections.sort is stable, so such entries keep their
		// arrival order.
		Collections.sort(summaries, new Comparator<FileGpsSummaryHolder>() {

			@Override
			public int compare(FileGpsSummaryHolder obj1, FileGpsSummaryHolder obj2) {
				int ordinary = 0;
				if(obj1.getDate().before(obj2.getDate())) {
					ordinary = -1;			// obj1 < obj2;
				} else if(obj1.getDate().after(obj2.getDate())) {
					ordinary = 1;
				}
				
				return ordinary;
			}
		});
		onSuccess(summaries);
	}
	
}
