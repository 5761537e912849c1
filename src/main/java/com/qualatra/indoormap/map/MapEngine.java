/*
 * Holds the state of a map view that can be panned, zoomed and rotated, and turns screen pixels
 * into latitude/longitude. Mercator positions from GeoTools pass through an android Matrix into a
 * pixel plane, and cwx and cwy give the pixel-plane point at the middle of the screen. Zooming and
 * rotating post-multiply the matrix about a pivot, while panning shifts only cwx and cwy. No angle
 * is stored here: a rotation lives only in the matrix, getRotation reports 0 and resetRotation
 * changes nothing. w and h stay zero until updateSize is called.
 */
package com.qualatra.indoormap.map;

import android.graphics.Matrix;

import com.qualatra.indoormap.common.GeoTools;
import com.qualatra.indoormap.dao.MercatorPoint;
import com.vividsolutions.jts.geom.Envelope;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class MapEngine {
	public static final double BASE_SCALE = 156543.03125;
	private double level = 18;
	/**
	 * Starting angle, reapplied by resetCenter.
	 */
	private double rotation0 = 0;
	private double scale = BASE_SCALE;
	private Matrix matrix;
	private int w, h;
	private double cwx;
	/**
	 * Screen-center point in the pixel plane; move edits it directly.
	 */
	private double cwy;
	private double lat;
	private double lon;
	private float MAX_LEVEL = 22;
	private float maxLevel = MAX_LEVEL;
	/**
	 * Lower zoom bound, enforced by zoomOut and zoomTo; setMinLevel accepts any value.
	 */
	private float minLevel = 16;

	/**
	 * The start point is located with a scale-only matrix and becomes the center, and the rotation
	 * is then applied about it, which keeps that point centered.
	 */
	public MapEngine(float lat, float lon, double level, double rotation) {
		this.lat = lat;
		this.lon = lon;
		this.level = level;
		rotation0 = rotation;
		this.scale = getScale(level);
		matrix = new Matrix();
		matrix.reset();
		float d = (float) (1.0 / scale);
		matrix.setScale(d, d);
		double[] xy = update(GeoTools.lon2mx(lon), GeoTools.lat2my(lat), null);
		cwx = xy[0];
		cwy = xy[1];
		matrix.postRotate((float) rotation, (float) cwx, (float) cwy);
	}

	public double getLevel() {
		return level;
	}

	public double getScale() {
		return getScale(level);
	}

	private double getScale(double level) {
		// The scale halves per level, so a change of 0.5 levels changes it by a factor of about
		// 1.414.
		return GeoTools.pole / ((double) 256 * Math.pow(2.0, level));
	}

	/**
	 * 平移视图中心
	 */
	public synchronized void move(double dx, double dy) {
		cwx += dx;
		// Subtraction because screen y points down and pixel-plane y points up.
		cwy -= dy;
	}

	/**
	 * Uses only the affine rows, placing a Mercator point in the pixel plane.
	 */
	private double[] update(double x, double y, double[] xy) {
		if (xy == null)
			xy = new double[2];
		float[] values = new float[9];
		matrix.getValues(values);
		xy[0] = values[0] * x + values[1] * y + values[2];
		xy[1] = values[3] * x + values[4] * y + values[5];
		return xy;
	}

	public void setMaxLevel(float maxLevel) {
		this.maxLevel = Math.min(maxLevel, MAX_LEVEL);
	}

	public void setMinLevel(float minLevel) {
		this.minLevel = minLevel;
	}

	public synchronized void zoomIn(float wx, float wy, float delta) {
		// The pivot is the touch point expressed in the pixel plane.
		float cWx = wx - (w / 2);
		float cWy = (h / 2) - wy;
		float cwwx = (float) (cWx + cwx);
		float cwwy = (float) (cWy + cwy);

		double lastScale = scale;
		if (level + delta > maxLevel)
			level = maxLevel;
		else
			level += delta;
		scale = getScale(level);

		// Unclamped, s = 2^delta: delta 0.5 gives about 1.414, and postScale about the pivot keeps
		// that point fixed on screen.
		double s = lastScale / scale;
		matrix.postScale((float) s, (float) s, cwwx, cwwy);
	}

	public synchronized void zoomOut(float wx, float wy, float delta) {
		float cWx = wx - (w / 2);
		float cWy = (h / 2) - wy;
		float cwwx = (float) (cWx + cwx);
		float cwwy = (float) (cWy + cwy);

		double lastScale = scale;
		// Two clamps: first minLevel, then 0 in case minLevel was set below 0.
		if (level - delta < minLevel)
			level = minLevel;
		else
			level -= delta;

		if (level < 0)
			level = 0;
		scale = getScale(level);

		double s = lastScale / scale;
		matrix.postScale((float) s, (float) s, cwwx, cwwy);
	}

	public synchronized void zoomTo(float level) {
		// A level outside [minLevel, maxLevel] leaves the view untouched.
		if (level < minLevel || level > maxLevel)
			return;
		// The pivot works out to (cwx, cwy), the center of the screen.
		float centerPX = (w / 2);
		float centerPY = (h / 2);
		centerPX = centerPX - (w / 2);
		centerPY = (h / 2) - centerPY;
		centerPX = (float) (centerPX + cwx);
		centerPY = (float) (centerPY + cwy);

		double lastScale = scale;
		this.level = level;
		scale = getScale(level);

		double s = lastScale / scale;
		matrix.postScale((float) s, (float) s, centerPX, centerPY);
	}

	/**
	 * 屏幕坐标转换为经纬度
	 */
	public synchronized float[] wxy2latlonF(float wx, float wy, float[] latlon) {
		if (latlon == null)
			latlon = new float[2];
		float[] values = new float[9];
		matrix.getValues(values);

		// For a 720 x 1280 screen, pixel (720, 1280) becomes (cwx + 360, cwy - 640) in the pixel
		// plane.
		wx -= w / 2;
		wy = (h / 2) - wy;
		wx = (float) (wx + cwx);
		wy = (float) (wy + cwy);

		// The 3x3 system matrix * (x, y, 1) = (px, py, 1) gives back the Mercator point behind the
		// pixel.
		RealMatrix coefficients = new Array2DRowRealMatrix(new double[][] {
				{ values[0], values[1], values[2] },
				{ values[3], values[4], values[5] },
				{ values[6], values[7], values[8] } }, false);
		DecompositionSolver solver = new LUDecomposition(coefficients)
				.getSolver();
		RealVector constants = new ArrayRealVector(new double[] { wx, wy, 1 },
				false);
		RealVector solution = solver.solve(constants);
		latlon[1] = (float) GeoTools.mx2lon(solution.getEntry(0));
		latlon[0] = (float) GeoTools.my2lat(solution.getEntry(1));
		return latlon;
	}

	/**
	 * Double variant of wxy2latlonF for y and output.
	 */
	public synchronized double[] wxy2latlonD(float wx, double wy, double[] latlon) {
		if (latlon == null)
			latlon = new double[2];
		float[] values = new float[9];
		matrix.getValues(values);

		wx -= w / 2;
		wy = (h / 2) - wy;
		wx = (float) (wx + cwx);
		wy = wy + cwy;

		RealMatrix coefficients = new Array2DRowRealMatrix(new double[][] {
				{ values[0], values[1], values[2] },
				{ values[3], values[4], values[5] },
				{ values[6], values[7], values[8] } }, false);
		DecompositionSolver solver = new LUDecomposition(coefficients)
				.getSolver();
		RealVector constants = new ArrayRealVector(new double[] { wx, wy, 1 },
				false);
		RealVector solution = solver.solve(constants);
		latlon[1] = GeoTools.mx2lon(solution.getEntry(0));
		latlon[0] = GeoTools.my2lat(solution.getEntry(1));
		return latlon;
	}

	/**
	 * 当前地图视图置中以lat,lon为坐标的点
	 */
	public synchronized void center(float lat, float lon) {
		// Projects the target and the current center with the same snapshot; move then shifts the
		// center by their screen difference, bringing the target to the middle of the screen.
		MercatorPoint mp1 = new MercatorPoint();
		mp1.x = GeoTools.lon2mx(lon);
		mp1.y = GeoTools.lat2my(lat);
		MercatorPoint mp2 = new MercatorPoint();
		float[] latlon = wxy2latlonF(w / 2, h / 2, null);
		mp2.x = GeoTools.lon2mx(latlon[1]);
		mp2.y = GeoTools.lat2my(latlon[0]);
		MapInfo mi = getMapInfo();
		double[] wxy1 = mi.mercator2wxy(mp1, null);
		double[] wxy2 = mi.mercator2wxy(mp2, null);
		double dx = wxy1[0] - wxy2[0];
		double dy = wxy1[1] - wxy2[1];
		move(dx, dy);
	}

	/**
	 * Rotates the matrix about the touched point; the angle is not recorded.
	 */
	public synchronized void updateRotation(float wx, float wy, float delta) {
		float cWx = wx - (w / 2);
		float cWy = (h / 2) - wy;
		float cwwx = (float) (cWx + cwx);
		float cwwy = (float) (cWy + cwy);
		matrix.postRotate(delta, cwwx, cwwy);
	}

	public synchronized double getRotation() {
		return 0;
	}

	public synchronized void resetRotation() {
	}

	/**
	 * Starts the matrix again at the current scale, so zoom is kept while the center and angle
	 * return to the constructor's values.
	 */
	public synchronized void resetCenter() {
		matrix.reset();
		double d = 1 / scale;
		matrix.setScale((float) d, (float) d);
		double[] xy = update(GeoTools.lon2mx(lon), GeoTools.lat2my(lat), null);
		cwx = xy[0];
		cwy = xy[1];
		matrix.postRotate((float) rotation0, (float) cwx, (float) cwy);
	}

	public synchronized void updateSize(int w, int h) {
		this.w = w;
		this.h = h;
	}

	/**
	 * mi.rotation keeps its default of 0 because no angle is tracked here.
	 */
	public synchronized MapInfo getMapInfo() {
		MapInfo mi = new MapInfo();
		mi.scale = scale;
		mi.cwx = cwx;
		mi.cwy = cwy;
		mi.w = w;
		mi.h = h;
		mi.level = level;
		matrix.getValues(mi.values);

		mi.e = getBound(w, h);
		return mi;
	}

	/**
	 * The lat/lon bounding box of the four inverse-mapped screen corners; under rotation it covers
	 * more than the screen.
	 */
	private Envelope getBound(int w, int h) {
		float[] l1 = wxy2latlonF(0, 0, null);
		float[] l2 = wxy2latlonF(0, h, null);
		float[] l3 = wxy2latlonF(w, 0, null);
		float[] l4 = wxy2latlonF(w, h, null);
		double maxLat = Math.max(Math.max(l1[0], l2[0]), Math.max(l3[0], l4[0]));
		double minLat = Math.min(Math.min(l1[0], l2[0]), Math.min(l3[0], l4[0]));
		double maxLon = Math.max(Math.max(l1[1], l2[1]), Math.max(l3[1], l4[1]));
		double minLon = Math.min(Math.min(l1[1], l2[1]), Math.min(l3[1], l4[1]));
		Envelope e = new Envelope();
		e.init(maxLon, minLon, maxLat, minLat);
		return e;
	}

}
