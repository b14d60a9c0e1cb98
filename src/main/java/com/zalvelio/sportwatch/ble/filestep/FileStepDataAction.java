/*
 * Downloads the raw step data of one step file as 80 numbered 'P' packets and stores each packet's
 * payload in a FileStepDataHolder. fillData requests the file in compact (0x02) or full (0x12)
 * form. parseResult stores each new packet and, once 80 distinct packets are counted, checks
 * package numbers 0 to 79 for gaps. Gaps are requested again with 0x03 or 0x13 and up to 18
 * missing numbers, from both parseResult and onWriteFailed. Both paths share lastResendRequest and
 * retryCount to decide when to stop. deliverResult attaches the summary and returns the holder.
 */
package com.zalvelio.sportwatch.ble.filestep;

import com.zalvelio.sportwatch.ble.command.BaseAction;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepDataHolder;
import com.zalvelio.sportwatch.ble.protocol.action.step.entity.FileStepSummaryHolder;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.util.ArrayList;
import java.util.List;

public class FileStepDataAction extends BaseAction<FileStepDataHolder> {
	private int packageSum = 0;
	private FileStepDataHolder dataHolder;
	private FileStepSummaryHolder summary;
	private boolean isCompact = false;
	/**
	 * 上次发送的重传命令
	 */
	private byte[] lastResendRequest;
	/**
	 * 重传次数
	 */
	private int retryCount = 0;
	private FileStepDataAction() {
		setCode(4);
		dataHolder = new FileStepDataHolder();
	}

	/**
	 * @param summary
	 * @param isCompact 是否是 短的格式 
	 * @return
	 */
	public static FileStepDataAction create(FileStepSummaryHolder summary,boolean isCompact){
		FileStepDataAction action = new FileStepDataAction();
		action.summary = summary;
		action.isCompact = isCompact;
		return action;
	}
	@Override
	public void fillData(byte[] data) {
		int i = 0;
		byte prefix[] = new byte[1];
		prefix[0] = 'C';
		data[i++] = prefix[0];
		// 0x02 selects the compact format and 0x12 the full one, and each resend uses that value
		// plus one.
		data[i++] = (byte) (isCompact ? 0x02 : 0x12);
		System.arraycopy(summary.getFileNameCode(), 0, data, 2, 5);
	}

	@Override
	public void parseResult(byte[] data) {
		String buf = BleUtils.byteArrayToString(data, 1);
		int packageNoInt = 0;
		InnerLog.innerInfo("prefix :" + buf);
		if ("P".equals(buf)) {
			packageNoInt = BleUtils.byteToHexInt(data[1]);
			// A package number already stored is ignored, so the count and progress only move on
			// new packages.
			if (!dataHolder.containPackageNo(packageNoInt+"")) {
				List<Integer> singlePackageList = new ArrayList<Integer>(18);
				// The payload is every byte from index 2 to the end of the reply, each converted
				// by BleUtils.byteToHexInt, so a 20-byte reply yields 18 values.
				for (int index = 2; index < data.length; index++) {
					singlePackageList.add(BleUtils.byteToHexInt(data[index]));
				}
				dataHolder.addSinglePackage(packageNoInt+"", singlePackageList);
				packageSum = dataHolder.getReviceMap().size();
				InnerLog.innerInfo("packageSum :" + packageSum + ", packageNo:" + packageNoInt);
				// Progress is the share of 80 packages in integer percent: 40 received gives 50.
				updateProgress((packageSum * 100) / 80);
			}
			
		}
		// This check runs after every parsed reply, including duplicates, so while the count stays
		// at 80 each further reply triggers another gap pass.
		if (packageSum == 80 ) {
			List<Integer> tmpEmptyList ;
			int misStepPkgSum = 0;
			boolean isMisStepPkg = false;
			byte[] misStepPkgByteList = new byte[18];
			// Collects package numbers in 0 to 79 that have no stored payload, stopping once 18
			// are found.
			for (int index = 0; index < 80; index++) {
				tmpEmptyList = dataHolder.getReviceMap().get(index+"");
				if (tmpEmptyList == null) {
					InnerLog.innerError("misStepPkg :"+index);
					misStepPkgByteList[misStepPkgSum] = BleUtils.int2Byte(index);
					misStepPkgSum++;
					isMisStepPkg = true;
				}
				if (misStepPkgSum >= 18) {
					break;
				}
			}
			if(isMisStepPkg){
				byte[] mSpkgStthBuff = new byte[20];
				// 67 is the ASCII code of 'C', the same first byte as in fillData.
				mSpkgStthBuff[0] = 67;
				// 重传包的命令标志为请求命令 +1
				mSpkgStthBuff[1] = (byte) (!isCompact ? 0x13 : 0x03);
				System.arraycopy(misStepPkgByteList, 0, mSpkgStthBuff, 2, misStepPkgByteList.length);
				
				/**
				 * 重传超过三次且命令与上次完全相同时，认为无法补全，放弃
				 */
				if (lastResendRequest != null ) {
					if (retryCount <= 3) {
						isMisStepPkg = true;
					} else {
						int diffLength = 0;
						for (int j = 0; j < lastResendRequest.length; j++) {
							if (mSpkgStthBuff[j] != lastResendRequest[j]) {
								diffLength++;
							}
						}
						if (diffLength == 0) {
							isMisStepPkg = false;
						} else {
							isMisStepPkg = true;
							retryCount = 0;
						}
					}
				}
				if (!isMisStepPkg) {
					InnerLog.innerError("misStepPkg retry :" + retryCount + ", fail");
					this.onFail();
				} else {
					lastResendRequest = new byte[mSpkgStthBuff.length];
					System.arraycopy(mSpkgStthBuff, 0, lastResendRequest, 0, mSpkgStthBuff.length);
					sendData(mSpkgStthBuff);
					retryCount++;
				}
				
			}else{
				// With no gap among 0 to 79, the base onWriteFailed handling runs directly.
				super.onWriteFailed();
			}
			
		}
	}

	
	@Override
	public boolean isValidResult(byte[] data) {
		if("FILENAMEERROR".equals(BleUtils.byteArrayToString(data, 13))){
			return false;
		}
		return "P".equals(BleUtils.byteArrayToString(data, 1));
	}
	/**
	 * Repeats the gap scan and resend rule of parseResult, so both paths advance the same
	 * retryCount and compare against the same lastResendRequest.
	 */
	@Override
	public void onWriteFailed() {
		List<Integer> tmpEmptyList ;
		int misStepPkgSum = 0;
		boolean isMisStepPkg = false;
		byte[] misStepPkgByteList = new byte[18];
		for (int index = 0; index < 80; index++) {
			tmpEmptyList = dataHolder.getReviceMap().get(index + "");
			if (tmpEmptyList == null) {
				InnerLog.innerError("misStepPkg :" + index);
				misStepPkgByteList[misStepPkgSum] = BleUtils.int2Byte(index);
				misStepPkgSum++;
				isMisStepPkg = true;
			}
			if (misStepPkgSum >= 18) {
				break;
			}
		}
		if (isMisStepPkg) {
			byte[] mSpkgStthBuff = new byte[20];
			mSpkgStthBuff[0] = 67;
			// 重传包的命令标志为请求命令 +1
			mSpkgStthBuff[1] = (byte) (!isCompact ? 0x13 : 0x03);
			System.arraycopy(misStepPkgByteList, 0, mSpkgStthBuff, 2, misStepPkgByteList.length);

			/**
			 * 重传超过三次且命令与上次完全相同时，认为无法补全，放弃
			 */
			if (lastResendRequest != null) {
				if (retryCount <= 3) {
					isMisStepPkg = true;
				} else {
					int diffLength = 0;
					for (int j = 0; j < lastResendRequest.length; j++) {
						if (mSpkgStthBuff[j] != lastResendRequest[j]) {
							diffLength++;
						}
					}
					if (diffLength == 0) {
						isMisStepPkg = false;
					} else {
						isMisStepPkg = true;
						retryCount = 0;
					}
				}
			}
			if (!isMisStepPkg) {
				InnerLog.innerError("misStepPkg retry :" + retryCount + ", fail");
				this.onFail();
			} else {
				lastResendRequest = new byte[mSpkgStthBuff.length];
				System.arraycopy(mSpkgStthBuff, 0, lastResendRequest, 0, mSpkgStthBuff.length);
				sendData(mSpkgStthBuff);
				retryCount++;
			}

		} else {
			super.onWriteFailed();

		}
	}
	
	@Override
	public boolean isMultiResult() {
		return true;
	}
	
	@Override
	public void onRetry() {
		// The stored payloads and the count are cleared, but lastResendRequest and retryCount
		// carry over into the retried transfer.
		packageSum = 0;
		dataHolder.clear();
		super.onRetry();
	}
	
	@Override
	protected void deliverResult() {
		dataHolder.setFileStepSummaryHolder(summary);
		onSuccess(dataHolder);
	}

}
