/*
 * Computes an approximate distance in meters between two points given as longitude and latitude in
 * degrees. The two private helpers each place two points one arc-second apart on an ellipsoid with
 * semi-major axis 6378137 m and squared eccentricity E, convert them to Earth-centred Cartesian
 * coordinates, and return the straight-line gap. DistanceCalculation scales those one-second
 * lengths to meters per degree at the first point. It then applies Pythagoras to the degree
 * offsets.
 */
package com.qualatra.funwalk.util;

public class CalcDistance {
	public static double DistanceCalculation(double lng1, double lat1,
			double lng2, double lat2) {
		// The helpers take arc-seconds, so degrees are multiplied by 3600. The result is then
		// multiplied by 3600 to give meters per degree of latitude, measured at the first point
		// only.
		double dLatUnit = CalLatLength(lat1 * 3600, lng1 * 3600, 0.0d);
		dLatUnit *= (3600);
		double dLonUnit = CalLonLength(lat1 * 3600, lng1 * 3600, 0.0d);
		dLonUnit *= (3600);
		// This treats the area as a flat plane scaled at the first point. When both latitudes are
		// equal, the result is simply the absolute longitude difference times dLonUnit.
		double dLength = Math.sqrt((lng2 - lng1) * dLonUnit
				* ((lng2 - lng1) * dLonUnit) + (lat2 - lat1) * dLatUnit
				* ((lat2 - lat1) * dLatUnit));
		return dLength;
	}

	private static double CalLatLength(double dLat, double dLon, double dH) {
		double dLat1 = dLat;
		double dLon1 = dLon;
		double dH1 = dH;
		// The second point is one arc-second north of the first, so the chord length is the
		// north-south size of one second.
		double dLat2 = dLat + 1;
		double dLon2 = dLon;
		double dH2 = dH;

		double Pi = 3.1415926535897932384626433832795d;
		double A = 6378137;
		double E = 0.00669437999014132;
		double B1, L1, X1, Y1, Z1, N1;
		double B2, L2, X2, Y2, Z2, N2;
		double dLen;

		// 标准经纬度-->笛卡尔坐标系
		B1 = dLat1 / 3600.0d * Pi / 180.0d;
		L1 = dLon1 / 3600.0d * Pi / 180.0d;
		// N is the prime-vertical radius of curvature at latitude B1. Z uses N(1-E) because the
		// ellipsoid is flattened at the poles.
		N1 = A / Math.sqrt(1.0d - E * Math.sin(B1) * Math.sin(B1));

		X1 = (N1 + dH1) * Math.cos(B1) * Math.cos(L1);
		Y1 = (N1 + dH1) * Math.cos(B1) * Math.sin(L1);
		Z1 = (N1 * (1 - E) + dH1) * Math.sin(B1);

		// 标准经纬度-->笛卡尔坐标系
		B2 = dLat2 / 3600.0d * Pi / 180.0d;
		L2 = dLon2 / 3600.0d * Pi / 180.0d;
		N2 = A / Math.sqrt(1.0d - E * Math.sin(B2) * Math.sin(B2));

		X2 = (N2 + dH2) * Math.cos(B2) * Math.cos(L2);
		Y2 = (N2 + dH2) * Math.cos(B2) * Math.sin(L2);
		Z2 = (N2 * (1 - E) + dH2) * Math.sin(B2);

		// 计算距离
		dLen = Math.sqrt((X1 - X2) * (X1 - X2) + (Y1 - Y2) * (Y1 - Y2)
				+ (Z1 - Z2) * (Z1 - Z2));
		return dLen;
	}

	private static double CalLonLength(double dLat, double dLon, double dH) {
		double dLat1 = dLat;
		double dLon1 = dLon;
		double dH1 = dH;
		double dLat2 = dLat;
		// The second point is one arc-second east. Because X and Y scale with cos(B), this length
		// shrinks towards zero near the poles.
		double dLon2 = dLon + 1;
		double dH2 = dH;

		double Pi = 3.1415926535897932384626433832795d;
		double A = 6378137;
		double E = 0.00669437999014132;
		double B1, L1, X1, Y1, Z1, N1;
		double B2, L2, X2, Y2, Z2, N2;
		double dLen;

		// 标准经纬度-->笛卡尔坐标系
		B1 = dLat1 / 3600.0d * Pi / 180.0d;
		L1 = dLon1 / 3600.0d * Pi / 180.0d;
		N1 = A / Math.sqrt(1.0d - E * Math.sin(B1) * Math.sin(B1));

		X1 = (N1 + dH1) * Math.cos(B1) * Math.cos(L1);
		Y1 = (N1 + dH1) * Math.cos(B1) * Math.sin(L1);
		Z1 = (N1 * (1 - E) + dH1) * Math.sin(B1);

		// 标准经纬度-->笛卡尔坐标系
		B2 = dLat2 / 3600.0d * Pi / 180.0d;
		L2 = dLon2 / 3600.0d * Pi / 180.0d;
		N2 = A / Math.sqrt(1.0d - E * Math.sin(B2) * Math.sin(B2));

		X2 = (N2 + dH2) * Math.cos(B2) * Math.cos(L2);
		Y2 = (N2 + dH2) * Math.cos(B2) * Math.sin(L2);
		Z2 = (N2 * (1 - E) + dH2) * Math.sin(B2);

		// 计算距离
		dLen = Math.sqrt((X1 - X2) * (X1 - X2) + (Y1 - Y2) * (Y1 - Y2)
				+ (Z1 - Z2) * (Z1 - Z2));
		return dLen;
	}
}
