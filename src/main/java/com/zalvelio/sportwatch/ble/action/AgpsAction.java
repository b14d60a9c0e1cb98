/*
 * Sends one chunk of an AGPS file to the watch and keeps the watch's reply. create fills the
 * fields, and buildPayload packs them into a SetAGPSPush message sent under command id 0x14.
 * parseResult decodes the reply bytes into a SetAGPSPull, which getResult hands back as-is rather
 * than reducing it to a flag.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.Agps.AGPSLocationInfo;
import com.zalvelio.protocbuf.entity.Agps.AgpsFileType;
import com.zalvelio.protocbuf.entity.Agps.SetAGPSPull;
import com.zalvelio.protocbuf.entity.Agps.SetAGPSPush;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public class AgpsAction extends BaseE2Action {
	private SetAGPSPull pull;
	/**
	 * Chunk position, chunk length, update time, cache days and the CRC of the whole file, all
	 * copied unchanged into the push message.
	 */
	private int index, length, agpsUpdateTime, cacheDay, fullFileCrc;
	private byte[] buffer;
	private AGPSLocationInfo locationInfo;
	private AgpsFileType fileType;
	
	public static AgpsAction create(int index, int length, int agpsUpdateTime, byte[] buffer, int cacheDay,int fullFileCrc,AGPSLocationInfo locationInfo,AgpsFileType fileType) {
		AgpsAction action = new AgpsAction();
		action.index = index;
		action.length = length;
		action.agpsUpdateTime = agpsUpdateTime;
		action.buffer = buffer;
		
		action.cacheDay = cacheDay;
		action.fullFileCrc = fullFileCrc;
		action.locationInfo = locationInfo;
		action.fileType = fileType;
		return action;
	}

	private AgpsAction() {}

	@Override
	public void parseResult(byte[] result) throws InvalidProtocolBufferException {
		this.pull = SetAGPSPull.parseFrom(result);
	}

	@Override
	public byte[] buildPayload() {
		SetAGPSPush.Builder builder = SetAGPSPush.newBuilder()
			.setIndex(index)
			.setLength(length)
			.setCacheDay(cacheDay)
			.setFullFileCrc(fullFileCrc)
			.setAgpsUpdateTime(agpsUpdateTime)
			.setBuffer(ByteString.copyFrom(buffer));
		// Protobuf builder setters reject null, so the location and file type are set only when
		// the caller supplied them.
		if(locationInfo != null){
			builder.setLocationInfo(locationInfo);
		}
		if(fileType != null){
			builder.setFileType(fileType);
		}
		return builder.build().toByteArray();
	}
	
	@Override
	public int getCmdId() {
		return 0x14;
	}
	
	@Override
	protected Object getResult() {
		return pull;
	}

}
