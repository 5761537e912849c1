package com.qualatra.indoormap.common;

/**
 * 经纬度与球面墨卡托(米)换算, 以及两点间距离计算
 */
public class GeoTools {

	/** 墨卡托投影世界宽度(米), MapEngine.BASE_SCALE = pole / 256 */
	public static final double pole = 40075016;

	/** 地球平均半径(米) */
	private static final double EARTH_RADIUS = 6371008.8;

	/** WGS84 椭球长半轴与扁率 */
	private static final double WGS84_A = 6378137;
	private static final double WGS84_F = 1 / 298.257223563;

	public static class GeoPoint {
		/** 经度 */
		public double x;
		/** 纬度 */
		public double y;
	}

	public static double lon2mx(double lon) {
		return lon * pole / 360;
	}

	public static double lat2my(double lat) {
		double rad = Math.toRadians(lat);
		return Math.log(Math.tan(Math.PI / 4 + rad / 2)) * pole / (2 * Math.PI);
	}

	public static double mx2lon(double mx) {
		return mx * 360 / pole;
	}

	public static double my2lat(double my) {
		return Math.toDegrees(2 * Math.atan(Math.exp(my * 2 * Math.PI / pole)) - Math.PI / 2);
	}

	/**
	 * 球面距离(米, haversine)
	 */
	public static double computeDistanceBetween(GeoPoint from, GeoPoint to) {
		double lat1 = Math.toRadians(from.y);
		double lat2 = Math.toRadians(to.y);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(to.x - from.x);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * WGS84椭球面上的距离(米), 以中间纬度处的子午圈与卯酉圈曲率半径计算, 适用于室内等短距离
	 */
	public static double distanceOnEllipsoid(GeoPoint p1, GeoPoint p2) {
		double e2 = WGS84_F * (2 - WGS84_F);
		double lat = Math.toRadians((p1.y + p2.y) / 2);
		double w = 1 - e2 * Math.sin(lat) * Math.sin(lat);
		double m = WGS84_A * (1 - e2) / Math.pow(w, 1.5);
		double n = WGS84_A / Math.sqrt(w);
		double dy = Math.toRadians(p2.y - p1.y) * m;
		double dx = Math.toRadians(p2.x - p1.x) * n * Math.cos(lat);
		return Math.sqrt(dx * dx + dy * dy);
	}
}
