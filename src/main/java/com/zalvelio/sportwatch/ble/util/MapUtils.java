/*
 * Computes the great-circle distance in metres between two GPS fixes. Each GpsDataEntity is copied
 * into a private latitude/longitude pair, and each pair becomes a point on the unit sphere. The
 * straight-line gap between those points is then turned into an arc length on the Earth.
 */
package com.zalvelio.sportwatch.ble.util;

import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.GpsDataEntity;

public class MapUtils {

	private static class GeoPoint {
		double latitude;// 实际纬度
		double longitude;// 实际经度

		public GeoPoint(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}
	
	private static GeoPoint convertGpsDataEntity(GpsDataEntity gpsDataEntity){
		return new GeoPoint(gpsDataEntity.getLatitude(), gpsDataEntity.getLongitude());
	}

	/**
	 * 获取两个实际坐标之间的米数
	 */
	public static float calculateLineDistance(GpsDataEntity gpsDataEntity1, GpsDataEntity gpsDataEntity2) {
		GeoPoint geoPointA = convertGpsDataEntity(gpsDataEntity1);
		GeoPoint geoPointB = convertGpsDataEntity(gpsDataEntity2);
		return calculateLineDistance(geoPointA, geoPointB);
	}

	/**
	 * 通过经纬度获取距离(单位：米)
	 *
	 * @return 距离
	 */
	public static float calculateLineDistance(GeoPoint geoPointA, GeoPoint geoPointB) {
		double distance = 0;
		// Degrees are scaled to radians by this factor before the trigonometry below.
		double radLat1 = geoPointA.latitude * 0.01745329251994329;
		double radLat2 = geoPointB.latitude * 0.01745329251994329;

		double radLon1 = geoPointA.longitude * 0.01745329251994329;
		double radLon2 = geoPointB.longitude * 0.01745329251994329;

		double cosLatAcosLng1 = Math.cos(radLat1) * Math.cos(radLon1);
		double cosLatAsinLng1 = Math.cos(radLat1) * Math.sin(radLon1);
		double sinLat1 = Math.sin(radLat1);

		double cosLatBcosLng2 = Math.cos(radLat2) * Math.cos(radLon2);
		double cosLatBsinLng2 = Math.cos(radLat2) * Math.sin(radLon2);
		double sinLat2 = Math.sin(radLat2);

		// Differences of the two unit-sphere vectors (cos lat cos lon, cos lat sin lon, sin lat);
		// the square root of their squared sum is the chord. Example: two equator points 90
		// degrees apart give (1,0,0) and (0,1,0), chord √2, asin(√2/2) = π/4, times the diameter ≈
		// 10,007 km; identical points give 0.
		double[] x = new double[3];
		x[0] = cosLatAcosLng1 - cosLatBcosLng2;
		x[1] = cosLatAsinLng1 - cosLatBsinLng2;
		x[2] = sinLat1 - sinLat2;

		distance = x[0] * x[0] + (x[1] * x[1]);
		distance += (x[2] * x[2]);
		// 单位球上的弦长换算为球面距离，常数为地球直径(米)
		distance = Math.asin(Math.sqrt(distance) / 2) * 1.27420015798544E07;

		return (float) distance;
	}
}
