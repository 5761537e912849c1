/*
 * Fills the rings of one Back object as translucent yellow polygons. It draws only while the layer
 * is visible and the Back belongs to the floor the MapView shows. setBack supplies the shape and
 * clear drops it. Each ring's Mercator points are turned into screen coordinates through MapInfo
 * and then joined into a closed Path.
 */
package com.qualatra.indoormap.view.hllayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.qualatra.indoormap.dao.Back;
import com.qualatra.indoormap.dao.MapDataDAO;
import com.qualatra.indoormap.dao.MercatorPoint;
import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.view.Layer;
import com.qualatra.indoormap.view.MapView;

import java.util.List;

public class HighlightLayer extends Layer {

	/**
	 * Static and public, so every HighlightLayer shares this one paint; alpha 194 of 255 leaves
	 * the fill partly see-through.
	 */
	public static Paint regionPaint = new Paint();

	static {
		regionPaint.setStyle(Paint.Style.FILL);
		regionPaint.setAntiAlias(true);
		regionPaint.setColor(Color.YELLOW);
		regionPaint.setAlpha(194);
	}

	private Back back;

	public void setBack(Back back) {
		this.back = back;
	}

	@Override
	public void onInit(MapView mapView) {

	}

	@Override
	public void onDraw(Canvas canvas, MapView mapView, MapInfo mi,
			MapDataDAO adao) {
		if (!isVisible()) {
			return;
		}
		String currentFloorID = mapView.getCurrentFloorID();
		// A null Back, as after clear, draws nothing; the floor ID must match exactly, case
		// included.
		if (back == null || !back.floorID.equals(currentFloorID)) {
			return;
		}

		canvas.save();

		// One buffer is reused for every point; mercator2wxy fills it and the values are read
		// straight after.
		double[] wxy = new double[2];
		for (MercatorPoint[] mpoints : back.ringlist) {
			Path path = new Path();
			int i = 0;
			for (MercatorPoint mp : mpoints) {
				mi.mercator2wxy(mp, wxy);
				if (i == 0) {
					path.moveTo((float) wxy[0], (float) wxy[1]);
				} else {
					path.lineTo((float) wxy[0], (float) wxy[1]);
				}
				i++;
			}
			path.close();
			canvas.drawPath(path, regionPaint);
		}
		canvas.restore();
	}

	@Override
	public void onDestroy(MapView mapView) {

	}

	@Override
	public void onSwitch(MapView mapView) {

	}

	@Override
	public void clear() {
		this.back = null;
	}

}
