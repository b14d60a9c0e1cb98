/*
 * Downloads the BPM samples of one file between two times of day and returns them as a single
 * value list. fillData builds the first request for a window of at most 85 minutes. parseResult
 * gathers 20-byte notifications until a window is complete, checks its CRC, appends its bytes, and
 * requests the next window if the range is not yet covered. A CRC failure freezes parsing until
 * onWriteFailed restarts the whole range through sendRangeRequest, which gives up after three
 * restarts.
 */
package com.zalvelio.sportwatch.ble.bpmfile;

import app.logging.StringLog;
import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMNameHolder;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.TimeRange;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.ByteUtil;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * BPM数据读取Action
 */
public class BpmDataReadAction extends BaseAction<FileBPMDataHolder>{
	
	private FileBPMNameHolder nameHolder;
	private int packetCount = 0;
	/**
	 * Recomputed from the time range by fillData and sendRangeRequest; at 3 packets per minute,
	 * 240 covers 80 minutes.
	 */
	private int totalPackets = 240; //总包数
	private FileBPMDataHolder dataHolder;
	private List<Integer> packetValues = new ArrayList<Integer>();
	private TimeRange startRange;
	private TimeRange endRange;
	/**
	 * Minute-of-day bounds, both inclusive, of the window most recently requested by writeRange.
	 */
	private int lastStart;
	private int lastEnd;
	private int chunkCount; //CHUNK总数
	private int chunkIndex; //CHUNK的索引
	/**
	 * Once set, parseResult drops every notification until sendRangeRequest clears it.
	 */
	private boolean crcFailed = false;
	private List<byte[]> receivedChunks = new ArrayList<byte[]>();
	private boolean firstChunk = false;
	/**
	 * Payload byte count of the current window, read from byte 2 of its first notification.
	 */
	private int chunkLength = 0;
	/**
	 * Bytes appended in the current window; used to tell whether the window just parsed is
	 * complete.
	 */
	private int chunksInRound = 0;
	private int attempts = 0;
	
	private BpmDataReadAction(){
		this.setCode(0x04);
		dataHolder = new FileBPMDataHolder();
	}
	/**
	 * 创建读样本Action
	 * @param nameHolder
	 */
	public static BpmDataReadAction create(FileBPMNameHolder nameHolder,TimeRange startRange,TimeRange endRange){
		BpmDataReadAction bpmDataReadAction = new BpmDataReadAction();
		bpmDataReadAction.nameHolder = nameHolder;
		bpmDataReadAction.startRange = startRange;
		bpmDataReadAction.endRange = endRange;
		return bpmDataReadAction;
	}

	@Override
	public void fillData(byte[] data) {
		// Prepare for a fresh window, so the next notification is read as its first chunk.
		firstChunk = true;
		receivedChunks.clear();
		chunksInRound = 0;
		//1.根据开始时间，结束时间，算出开始包，结束包(1分钟3个包)
		int startMin = startRange.getHour() * 60 + startRange.getMin();
		int endMin = endRange.getHour() * 60 + endRange.getMin();
		// Example: 10:00 to 10:59 gives startMin 600 and endMin 659, so 60 minutes make 180
		// packets. Adding 5 gives 185, which needs 10 chunks of 20 bytes.
		this.totalPackets = (endMin-startMin+1)*3;
		int totalWithHeader = this.totalPackets+5;
		// Ceiling division of the byte count by the 20-byte chunk size.
		if(totalWithHeader%20==0){
			this.chunkCount = totalWithHeader/20;
		}else{
			this.chunkCount = totalWithHeader/20 + 1;
		}
		this.chunkIndex = 0;
		writeRange(data, startMin, endMin);
	}
	@Override
	public void parseResult(byte[] data) {
		if(crcFailed) return;
		String prefix = BleUtils.byteArrayToString(data, 1);
		InnerLog.innerInfo("prefix :"+prefix);
		if(firstChunk){
			firstChunk = false;
			this.chunkLength = BleUtils.byteToHexInt(data[2]);
		}
		InnerLog.innerInfo(StringLog.newLog("thisPackageLen :").append(chunkLength).toString());
		receivedChunks.add(data);
		// chunkIndex is not reset between windows, so progress runs over the whole range; min
		// keeps it at or below 100.
		int percent = ((chunkIndex) * 100) / chunkCount;
		InnerLog.innerInfo(StringLog.newLog("indexPackage :").append(chunkIndex).append(",allPackage :").append(chunkCount).toString());
		updateProgress(Math.min(percent,100));
		this.chunkIndex++;
		int totalWithHeader = this.chunkLength+5;
		// A window holds 3 header bytes, chunkLength payload bytes and a 2-byte CRC, so it is
		// complete once the chunks reach chunkLength + 5 bytes.
		if(receivedChunks.size() * 20 >= totalWithHeader){
			chunksInRound = 0;
			//如果所有CHUNK已经寄过来了，则解析结果
			byte[] total = new byte[receivedChunks.size()*20];
			for(int i=0; i<receivedChunks.size(); i++) {
				System.arraycopy(receivedChunks.get(i), 0, total, i*20, 20);
			}
			byte[] allChunks = new byte[this.chunkLength];
			// Payload begins after the 3 header bytes, and the CRC follows right after it.
			System.arraycopy(total, 3, allChunks, 0, allChunks.length);
			short crc = BleUtils.genCrc(allChunks);
			short receivedCrc = ByteUtil.getShort(total, this.chunkLength + 3);
			if(receivedCrc != crc) {
				InnerLog.innerInfo("无效CRC");
				crcFailed = true;
				return ;
			}
			for(int i=0;i<allChunks.length;i++){
				packetValues.add(BleUtils.byteToHexInt(allChunks[i]));
				packetCount+=1;
				chunksInRound++;
			}
			InnerLog.innerInfo(StringLog.newLog("dataSum :").append(packetCount).append(", MAX_PAGE:").append(totalPackets).append(",lastStart :").append(this.lastStart).append(",lastEnd :").append(this.lastEnd).toString());
			// Example: window 600..684 yields 255 bytes, 255/3 = 85 minutes, 85 + 600 - 1 = 684 =
			// lastEnd, so the window is complete and the next one starts at 685.
			if(packetCount != totalPackets && ((chunksInRound/3) + lastStart-1)==lastEnd){
				InnerLog.innerInfo("写第二次...... ");
				firstChunk = true;
				receivedChunks.clear();
				chunksInRound = 0;
				int endMin = endRange.getHour() * 60 + endRange.getMin();
				byte[] request = new byte[20];
				writeRange(request, lastEnd+1, endMin);
				sendData(request);
			}
		}
	}

	
	@Override
	public boolean isValidResult(byte[] values) {
		String txtName = BleUtils.byteArrayToString(values,13);
		// A reply reading FILENAMEERROR in its first 13 characters is rejected.
		if("FILENAMEERROR".equals(txtName)) return false;
		return true;
	}
	@Override
	public void onWriteFailed() {
		// attempts is only increased in sendRangeRequest, so three full restarts end the action.
		if(attempts >= 3) {
            onFail();
            return;
        }
         if(crcFailed) {
            sendRangeRequest();
        } else
        	if(packetCount == totalPackets) {
            updateProgress(100);
            super.onWriteFailed();
        } else {
             sendRangeRequest();
        }
	}
	
	@Override
	public boolean isMultiResult() {
		return true;
	}
	@Override
	public void onRetry() {
		packetCount = 0;
		this.packetValues.clear();
		super.onRetry();
	}
	@Override
	protected void deliverResult() {
		dataHolder.setFileNameHolder(this.nameHolder);
		// The whole range is stored under the single key "0".
		dataHolder.addSinglePackage("0", this.packetValues);
		onSuccess(dataHolder);
	}
	
	/**
	 * Fills bytes 0 to 10 of data: two command bytes, the 5-byte file name code, the start hour
	 * and minute, then the window end hour and minute.
	 */
	private void writeRange(byte[] data, int startMin, int endMin) {
		data[0]=0x43;
		data[1]= 0x25;	
		System.arraycopy(nameHolder.getFileNameCode(), 0, data, 2, 5);
		data[7] = BleUtils.int2Byte(startMin / 60);//sh
		data[8] = BleUtils.int2Byte(startMin % 60);//sm
		this.lastStart = startMin;
		// Caps a window at 85 minutes (startMin through startMin + 84), so a longer range is read
		// in several windows.
		if (endMin - startMin > 84) {
			this.lastEnd = startMin + 84;
		} else {
			this.lastEnd = endMin;
		}
		data[9] = BleUtils.int2Byte(this.lastEnd / 60);//lh
		data[10] = BleUtils.int2Byte(this.lastEnd % 60);//lm
		InnerLog.innerInfo("start :" + startMin +",lastEnd :"+lastEnd);
	}
	
	private void sendRangeRequest() {
		packetCount = 0;
        packetValues.clear();
        byte[] data = new byte[20];
        firstChunk = true;
        receivedChunks.clear();
        chunksInRound = 0;
        //1.根据开始时间，结束时间，算出开始包，结束包(1分钟3个包)
        int startMin = startRange.getHour()*60 + startRange.getMin();
        int endMin = endRange.getHour()*60 + endRange.getMin();
        totalPackets = (endMin-startMin+1)*3;
       int totalWithHeader = totalPackets+5;
       if(totalWithHeader%20==0) {
    	   this.chunkCount = totalWithHeader/20;
       } else {
    	   this.chunkCount = totalWithHeader/20 + 1;
       }
        this.chunkIndex = 0;

        writeRange(data, startMin, endMin);

        // Cleared only after the new request is built, so notifications resume being parsed for
        // the new range.
        crcFailed = false;
        sendData(data);
        attempts++;
    }
}
