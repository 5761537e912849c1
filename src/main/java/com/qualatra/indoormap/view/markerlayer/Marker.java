/*
 * Holds one map marker: a latitude/longitude position, its floor, an optional payload, an icon and
 * the derived Mercator point.
 */
package com.qualatra.indoormap.view.markerlayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.qualatra.indoormap.common.GeoTools;
import com.qualatra.indoormap.dao.MercatorPoint;

public class Marker {

	private static Paint paint = new Paint();

	public float lat;
	public float lon;
	public MercatorPoint mp;
	public String floorID;
	public Object obj;
	public Bitmap icon;

	public Marker(float lat, float lon, String floorID) {
		this.lat = lat;
		this.lon = lon;
		this.floorID = floorID;
	}

	/**
	 * mp stays null until this runs, and MarkerLayer draws from mp, so call it before the marker
	 * is drawn.
	 */
	public void initMercator() {
		this.mp = new MercatorPoint();
		mp.x = GeoTools.lon2mx(lon);
		mp.y = GeoTools.lat2my(lat);
	}

	public void onDraw(Canvas canvas, float px, float py) {
		// Anchors the icon's bottom centre on (px, py); with integer division a 31-pixel-wide icon
		// shifts left by 15.
		canvas.drawBitmap(icon, px - icon.getWidth() / 2, py - icon.getHeight(),
				paint);
	}

}
