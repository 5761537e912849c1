package com.qualatra.indoormap.view;

import android.graphics.Canvas;

import com.qualatra.indoormap.dao.MapDataDAO;
import com.qualatra.indoormap.map.MapInfo;

/**
 * 地图图层
 */
public abstract class Layer {

	private boolean visible = true;

	public abstract void onInit(MapView mapView);

	public abstract void onDraw(Canvas canvas, MapView mapView, MapInfo mi, MapDataDAO dao);

	public abstract void onDestroy(MapView mapView);

	public abstract void onSwitch(MapView mapView);

	public abstract void clear();

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
