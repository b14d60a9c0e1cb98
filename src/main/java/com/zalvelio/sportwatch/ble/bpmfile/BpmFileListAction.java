/*
 * Asks the watch for its list of BPM files and gathers the replies into a date-ordered list. Every
 * reply must begin with "FILE"; it carries a package index and three 5-byte names. Each name holds
 * year, month and day bytes, then a 2-byte timezone. Names that are not all zero and not already
 * listed are added. deliverResult sorts the list by date before handing it on.
 */
package com.zalvelio.sportwatch.ble.bpmfile;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMNameHolder;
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

public class BpmFileListAction extends BaseAction<List<FileBPMNameHolder>>{
	
	private List<FileBPMNameHolder> holders = new ArrayList<FileBPMNameHolder>();
	
	/**
	 * Counts every non-empty name seen, duplicates included, while holders keeps only distinct
	 * ones.
	 */
	private int fileCount = 0; //实际文件数
	/**
	 * Number of list replies parsed so far; the fifth reply triggers onWriteFailed.
	 */
	private int replyCount = 0; //接收文件列表次数
	
	private BpmFileListAction(){
		this.setCode(0x05);
	}
	
	public static BpmFileListAction create(){
		return new BpmFileListAction();
	}

	@Override
	public void fillData(byte[] data) {
		data[0]=0x43;
		data[1]= 0x21;	
	}

	@Override
	public void parseResult(byte[] values) {
		byte[] use = new byte[4];
		System.arraycopy(values, 0, use, 0, 4);
		// Only replies starting with the four ASCII characters FILE are parsed.
		if (!"FILE".equals(new String(use))) {
			return;
		}
		int filePackageIndex = BleUtils.byteToHexInt(values[4]); //文件包的索引
		// The three names sit at byte offsets 5, 10 and 15, right after the header and package
		// index byte.
		for (int index = 1; index < 4; index++) {
			FileBPMNameHolder holder = new FileBPMNameHolder();
			byte[] fileName = new byte[5];
			System.arraycopy(values, 5 * index, fileName, 0,fileName.length);
			StringBuffer buffer = new StringBuffer();
			int year = BleUtils.byteToHexInt(fileName[0]);
			int month = BleUtils.byteToHexInt(fileName[1]);
			int day = BleUtils.byteToHexInt(fileName[2]);
			// Each date part below 10 gets a leading zero, so values up to 99 always make a
			// six-digit string.
			if(year < 10){
				buffer.append("0").append(year);
			}else{
				buffer.append(year);
			}
			if(month < 10){
				buffer.append("0").append(month);	
			}else{
				buffer.append(month);
			}
			if(day < 10){
				buffer.append("0").append(day);
			}else{
				buffer.append(day);
			}
			String s1 = buffer.toString();
			SimpleDateFormat formatter = BleUtils.getFormatter();
			try {
				// If parsing fails, the trace is printed and the holder keeps no date from this
				// step.
				Date date = formatter.parse(s1);
				holder.setDate(formatter ,date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.setFilePackageIndex(filePackageIndex);
			holder.setFileNameCode(fileName);
			// Bytes 3 and 4 of the name are read as a short timezone value.
			holder.setTimezone(ByteUtil.getShort(fileName, 3));
			InnerLog.innerInfo("fileName :"+ new String(fileName));
			if (!BleUtils.isAllZeroBytes(fileName)) { // 文件名称为0时，文件不存在
				fileCount += 1;
				boolean isExist = false;
				for (int j = 0; j < holders.size(); j++) {
					FileBPMNameHolder temp = holders.get(j);
					// Duplicates are found with the holder's equals, so a name sent again in a
					// later reply is listed once.
					if (temp.equals(holder)) { // 判断文件是否已经存在(覆盖)
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					this.holders.add(holder);
				}
				holder.diyplay();
			}
		}
		// Checked before the increment, so this fires while parsing the fifth reply.
		if(replyCount >= 4){
			onWriteFailed();
		}
		++replyCount;
	}
	
	@Override
	public boolean isValidResult(byte[] values) {
		byte[] use = new byte[4];
		System.arraycopy(values, 0, use, 0, 4);
		if ("FILE".equals(new String(use))) {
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
		// Resets the reply count and list so a new request starts from an empty list.
		replyCount = 0;
		this.holders.clear();
	}
	@Override
	protected void deliverResult() {
		// Ascending order: earlier dates come first and equal dates compare as 0.
		Collections.sort(holders,new Comparator<FileBPMNameHolder>() {
			@Override
			public int compare(FileBPMNameHolder arg0,FileBPMNameHolder arg1) {
				if(arg0.getDate().before(arg1.getDate()))return -1;
				if(arg0.getDate().after(arg1.getDate()))return 1;
				return 0;
			}
		});
		onSuccess(holders);
	}
}
