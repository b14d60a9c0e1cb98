/*
 * Collects the 240 numbered packets of one BPM file and asks the watch to resend those that did
 * not arrive. fillData requests the file by its 5-byte name code. parseResult stores each "P"
 * packet under its package number, ignoring repeats. Once the map holds 240 entries, parseResult
 * and onWriteFailed both scan for missing numbers and send resend requests of up to 18 numbers
 * each. Failure is declared when the same request has to be repeated after more than three sends.
 */
package com.zalvelio.sportwatch.ble.bpmfile;

import app.logging.StringLog;
import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMNameHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 补发缺失包Action
 */
public class MissingPackageResend extends BaseAction<FileBPMDataHolder>{
	
	private FileBPMNameHolder nameHolder;
	/**
	 * Number of distinct package numbers stored, taken from the size of the holder's map.
	 */
	private int packetCount = 0;
	private FileBPMDataHolder dataHolder;
	/**
	 * Copy of the last resend request, compared with the next one to spot a request that keeps
	 * repeating.
	 */
	private byte[] lastPacket;
	/**
	 * Counts resend requests since the missing set last changed; it goes back to 0 when a request
	 * differs.
	 */
	private int retryCount = 0;
	
	private MissingPackageResend(){
		this.setCode(0x04);
		dataHolder = new FileBPMDataHolder();
	}
	/**
	 * 创建补包Action
	 * @param nameHolder
	 */
	public static MissingPackageResend create(FileBPMNameHolder nameHolder){
		MissingPackageResend action = new MissingPackageResend();
		action.nameHolder = nameHolder;
		return action;
	}

	@Override
	public void fillData(byte[] data) {
		data[0]=0x43;
		data[1]= 0x22;	
		System.arraycopy(nameHolder.getFileNameCode(), 0, data, 2, 5);
	}
	@Override
	public void parseResult(byte[] values) {
		String prefix = BleUtils.byteArrayToString(values, 1);
		InnerLog.innerInfo("prefix :"+prefix);
		if("P".equals(prefix)){
			// Byte 1 is the package number; the numbers are used as string keys in the holder's
			// map.
			int packageNo = BleUtils.byteToHexInt(values[1]);
			if(!dataHolder.containPackageNo(packageNo+"")){
				List<Integer> packResult = new ArrayList<Integer>(18);
				for(int i=2;i<values.length;i++){
					// Masking with 0xFF stores each byte as an unsigned value from 0 to 255.
					packResult.add((0xFF & values[i]));
				}
				dataHolder.addSinglePackage(packageNo+"", packResult);
				this.packetCount = dataHolder.getReviceMap().size();
				InnerLog.innerInfo(StringLog.newLog("packageSum :").append(packetCount).append(", packageNo:").append(packageNo).toString());
				// Example: 120 stored packets give 120*100/240 = 50 percent.
				int percent = packetCount*100/240;
				updateProgress(percent);
			}
		}
		// A map of 240 entries can still miss numbers 0 to 239 if other numbers were stored, so
		// the scan checks every one.
		if(packetCount  == 240){
			byte[] misBPMPkg = new byte[18];
			int index = 0;
			for(int i=0;i<240;i++){
				List<Integer> value = dataHolder.getReviceMap().get(i+"");
				if(value == null){
					InnerLog.innerError("misBPMPkg :"+i);
					misBPMPkg[index] = BleUtils.int2Byte(i);
					index ++;
				}
				// A request has room for 18 numbers after its 2 command bytes; unused slots stay
				// 0.
				if(index >= 18){
					break;
				}
			}
			if(index !=0){
				byte[] writeValue = new byte[20];
				writeValue[0]=0x43;
				writeValue[1]= 0x23;	
				System.arraycopy(misBPMPkg, 0, writeValue, 2, misBPMPkg.length);
				
				// 重发超过3次且请求内容与上次完全相同时判定失败
				if(this.lastPacket != null && retryCount > 3){
					int diffSum  = 0;
					for(int i=0;i<lastPacket.length;i++){
						if(writeValue[i] != lastPacket[i]){
							//不同
							diffSum +=1;
						}
					}
					if(diffSum == 0){
						InnerLog.innerError(StringLog.newLog("misBPMPkg retry :").append(retryCount).append(", fail").toString());
						this.onFail();
						return;
					}else{
						// A request that differs means progress was made, so the retry count
						// starts over.
						retryCount = 0;
					}
				}
				this.lastPacket = new byte[writeValue.length];
				System.arraycopy(writeValue, 0, this.lastPacket, 0,writeValue.length);
				sendData(writeValue);
				retryCount ++;
			}else{
				// No numbers from 0 to 239 are missing, so control passes to the base class.
				super.onWriteFailed();
			}
		}
		
	}

	@Override
	public boolean isValidResult(byte[] values) {
		String txtName = BleUtils.byteArrayToString(values,13);
		if("FILENAMEERROR".equals(txtName)){
			return false;
		}
		String prefix = BleUtils.byteArrayToString(values, 1);
		return "P".equals(prefix);
	}
	@Override
	public void onWriteFailed() {
		// Runs the same missing-number scan and resend as parseResult, whatever the current count.
		byte[] misBPMPkg = new byte[18];
		int index = 0;
		for(int i=0;i<240;i++){
			List<Integer> value = dataHolder.getReviceMap().get(i+"");
			if(value == null){
				InnerLog.innerError("misBPMPkg :"+i);
				misBPMPkg[index] = BleUtils.int2Byte(i);
				index ++;
			}
			if(index >= 18){
				break;
			}
		}
		if(index !=0){
			byte[] writeValue = new byte[20];
			writeValue[0]=0x43;
			writeValue[1]= 0x23;	
			System.arraycopy(misBPMPkg, 0, writeValue, 2, misBPMPkg.length);
			
			// 重发超过3次且请求内容与上次完全相同时判定失败
			if(this.lastPacket != null && retryCount > 3){
				int diffSum  = 0;
				for(int i=0;i<lastPacket.length;i++){
					if(writeValue[i] != lastPacket[i]){
						//不同
						diffSum +=1;
					}
				}
				if(diffSum == 0){
					InnerLog.innerError(StringLog.newLog("misBPMPkg retry :").append(retryCount).append(", fail").toString());
					this.onFail();
					return;
				}else{
					retryCount = 0;
				}
			}
			this.lastPacket = new byte[writeValue.length];
			System.arraycopy(writeValue, 0, this.lastPacket, 0,writeValue.length);
			sendData(writeValue);
			retryCount ++;
		}else{
			super.onWriteFailed();
		}
	}
	@Override
	public boolean isMultiResult() {
		return true;
	}
	@Override
	public void onRetry() {
		packetCount = 0;
		// Clears every stored packet, so a retry collects the file from scratch.
		this.dataHolder.clear();
		super.onRetry();
	}
	@Override
	protected void deliverResult() {
		// The packets stay in the holder keyed by package number; only the file name holder is
		// attached.
		dataHolder.setFileNameHolder(this.nameHolder);
		onSuccess(dataHolder);
	}
}
