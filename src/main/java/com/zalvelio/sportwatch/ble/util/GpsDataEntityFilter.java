/*
 * Rebuilds a GPS track with one entry per index of the received-package list, fetching each point
 * by its index as a string key. Missing points become placeholders marked not normal. A normal
 * point whose speed from the previous normal point differs from the last accepted speed by more
 * than 100 is also marked not normal.
 */
package com.zalvelio.sportwatch.ble.util;

import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsLocusHolder;
import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsDataEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GpsDataEntityFilter {

	public static List<GpsDataEntity> filterInvalidGpsLocus(FileGpsLocusHolder locusHolder) {
		List<GpsDataEntity> result = new ArrayList<GpsDataEntity>(); // 生成新的轨迹
		List<String> revicePackage = locusHolder.getRevicePackage();
		HashMap<String, GpsDataEntity> reviceMap = locusHolder.getReviceMap();

		double preSpeed = 0.0f;
		GpsDataEntity lastGpsDataEntity = null;
		for(int i=0;i<revicePackage.size();i++) {
			GpsDataEntity item = reviceMap.get(i + "");
			if(item!=null&&item.isNorData()) {
				if(i>0) {
					if(lastGpsDataEntity==null) {
						lastGpsDataEntity = item;
					}
					double lineDistance = MapUtils.calculateLineDistance(item, lastGpsDataEntity);
					// Distance times 3.6 divided by 10, so a distance of 50 gives 18. At index 1
					// the speed is computed but neither checked nor stored, so the first check at
					// index 2 compares against 0.
					double currentSpeed = lineDistance * 3.6 / 10;
					if(i>1) {
						if(speedInValid(currentSpeed, preSpeed)) {
							item.setNorData(false);
						}else {
							preSpeed = currentSpeed;
						}
					}
				}
				// This runs even for a point just marked not normal, so the next distance is
				// measured from that point.
				lastGpsDataEntity = item;
			}else if(item==null) {
				item = new GpsDataEntity();
				item.setNorData(false);
			}
			result.add(item);
		}
		return result;
	}
	
	
	private static boolean speedInValid(double currentSpeed, double preSpeed) {
		return Math.abs(currentSpeed - preSpeed) > 100;
	}
	
}
