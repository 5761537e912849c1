/*
 * Snapshot of a map view, filled by getMapInfo, used to project points onto the screen. Both
 * projections apply the affine part of the stored matrix values, then subtract the center, add
 * half the screen size and flip y so that it grows downward.
 */
package com.qualatra.indoormap.map;

import com.qualatra.indoormap.common.GeoTools;
import com.qualatra.indoormap.dao.MercatorPoint;
import com.vividsolutions.jts.geom.Envelope;

public class MapInfo {
	public float[] values = new float[9];
	public double cwx;
	public double cwy;
	public int w, h;
	public double rotation = 0;
	public double level;
	public double scale = 0;
	public Envelope e;
	public boolean isPointInBound(float wx, float wy) {
		// Edges count as inside: x = w or y = h still returns true.
		if (wx < 0 || wy < 0 || wx > w || wy > h)
			return false;
		return true;
	}
	public double[] mercator2wxy(MercatorPoint mp, double[] wxy) {
		if (wxy == null)
			wxy = new double[2];
		// Maps the point into the pixel plane; for example, a point at the view center comes out
		// at (w / 2, h / 2).
		wxy[0] = mp.x * values[0] + mp.y * values[1] + values[2];
		wxy[1] = mp.x * values[3] + mp.y * values[4] + values[5];
		wxy[0] -= cwx;
		wxy[1] -= cwy;
		wxy[0] += w / 2;
		wxy[1] = (h / 2) - wxy[1];
		return wxy;
	}

	public double[] latlon2wxy(double lat, double lon, double[] wxy) {
		// Converts to Mercator, then follows the same steps as mercator2wxy.
		double y = GeoTools.lat2my(lat);
		double x = GeoTools.lon2mx(lon);
		if (wxy == null)
			wxy = new double[2];
		wxy[0] = values[0] * x + values[1] * y + values[2];
		wxy[1] = values[3] * x + values[4] * y + values[5];
		wxy[0] -= cwx;
		wxy[1] -= cwy;
		wxy[0] += w / 2;
		wxy[1] = (h / 2) - wxy[1];
		return wxy;
	}
}
