/*
 * Collects the list of step files, each named by a five-byte code that also carries its date, from
 * up to four "FILE" reply packets. fillData asks for only the newest file (0x01) or all of them
 * (0x11). parseResult decodes three entries per packet, skips all-zero codes and duplicates, and
 * counts packets in readNum. After the fourth packet it calls onWriteFailed. deliverResult sorts
 * the list by date, oldest first, and hands it to onSuccess.
 */
package com.zalvelio.sportwatch.ble.filestep;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepSummaryHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**获取连续计步文件名总数
 * 文件名同时标识计步日期
 */
public class FileStepSummaryAction extends BaseAction<List<FileStepSummaryHolder>> {
	/**
	 * Holds distinct summaries in arrival order until deliverResult sorts them, with duplicates
	 * detected through FileStepSummaryHolder.equals.
	 */
	private List<FileStepSummaryHolder> summaryList;//用于缓存每个包的类实例
	/**
	 * Counts every non-zero file code, duplicates included, and onRetry does not reset it.
	 */
	private int num;
	private boolean onlyNewest = false;//只返回最新的一条
	
	private FileStepSummaryAction() {
		summaryList = new ArrayList<FileStepSummaryHolder>();
		setCode(5);
	}
	public static FileStepSummaryAction create(boolean onlyNewest){
		FileStepSummaryAction action = new FileStepSummaryAction() ;
		action.onlyNewest = onlyNewest;
		return action;
	}

	@Override
	public void fillData(byte[] data) {
		int i = 0;
		byte prefix[] = new byte[1];
		prefix[0] = 'C';
		data[i++] =  prefix[0];
		data[i++] = (byte) (onlyNewest ? 0x01:0x11);
	}

	
	@Override
	public void parseResult(byte[] data) {
		byte prefixByte[] = new byte[4];
		System.arraycopy(data, 0, prefixByte, 0, 4);
		String prefix = new String(prefixByte);
		// Packets not starting with the four ASCII bytes "FILE" are dropped here and do not count
		// toward readNum.
		if(!"FILE".equals(prefix)){
			return ;
		}
		//File总包数 File totle package count
		int filetotleCount = BleUtils.byteToHexInt(data[4]);
		//从data[5]开始依次读取3个文件名，每个5字节
		for(int i = 1;i < 4;i++){
			FileStepSummaryHolder summaryHolder = new FileStepSummaryHolder();
			byte filenameCode[] = new byte[5];
			System.arraycopy(data, i *5, filenameCode, 0, 5);
			//得到每个文件名字
			int fileyear = 0 ;
			int filemonth = 0;
			int filedate = 0;
			StringBuffer sb =new StringBuffer();
			// The first three code bytes are each zero-padded to two digits, so 24, 3, 7 give
			// "240307", which is parsed with BleUtils.getFormatter. On a parse failure the
			// exception is only printed and setDate is not called.
			fileyear = BleUtils.byteToHexInt(filenameCode[0]);
			filemonth = BleUtils.byteToHexInt(filenameCode[1]);
			filedate = BleUtils.byteToHexInt(filenameCode[2]);
			if(fileyear < 10){
				sb.append("0");
			}
			sb.append(fileyear);
			if(filemonth < 10){
				sb.append("0");
			}
			sb.append(filemonth);
			if(filedate < 10){
				sb.append("0");
			}
			sb.append(filedate);
			
			SimpleDateFormat sdf = BleUtils.getFormatter();
			try {
				summaryHolder.setDate(sdf, sdf.parse(sb.toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			//保存名字
			summaryHolder.setFileNameCode(filenameCode);
			//3-4 时区
			summaryHolder.setTimezone(ByteUtil.getShort(filenameCode, 3));
			
			InnerLog.innerInfo("fileName :" + new String(filenameCode) + ", hex :"
					+ BleUtils.byteArrayToHexString(filenameCode));
		
			// Codes whose five bytes are all zero are not counted or listed.
			if (!BleUtils.isAllZeroBytes(filenameCode)) {
				num ++;
				boolean isContain = false;
				for(int j = 0;j < summaryList.size();j++){
					FileStepSummaryHolder sh = summaryList.get(j);
					if(sh.equals(summaryHolder)){
						 isContain = true;
						 break;
					}
				}
				if(!isContain){
					summaryList.add(summaryHolder);
				}
				summaryHolder.diyplay();
			}
			
		}
		//收到4个文件包后结束
		readNum++;
		// readNum counts accepted "FILE" packets, and the fourth one triggers onWriteFailed.
		if(readNum >= 4){
			onWriteFailed();
		}
	}

	
	@Override
	public boolean isValidResult(byte[] data) {
		byte prefixByte[] = new byte[4];
		System.arraycopy(data, 0, prefixByte, 0, 4);
		String prefix = new String(prefixByte);
		if("FILE".equals(prefix)){
			return true;
		}
		return false;
	}
	
	private int readNum = 0;//已收到的文件包数
	
	@Override
	public boolean isMultiResult() {
		return true;
	}
	
	
	@Override
	public void onRetry() {
		// readNum and the list are reset on retry, but num is not.
		readNum = 0;
		summaryList.clear();
	}
	
	@Override
	protected void deliverResult() {
        // Returns -1, 1 or 0 by Date before or after, giving ascending order. Equal dates keep
        // arrival order because Collections.sort is stable.
        Collections.sort(summaryList, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                FileStepSummaryHolder lhsHolder = (FileStepSummaryHolder) lhs;
                FileStepSummaryHolder rhsHolder = (FileStepSummaryHolder) rhs;
                if (lhsHolder.getDate().before(rhsHolder.getDate())) {
                    return -1;
                } else if (lhsHolder.getDate().after(rhsHolder.getDate())) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

		onSuccess(summaryList);
	}
}
