/*
 * Keeps a set of markers and, on each draw, paints those on the MapView's current floor at their
 * projected screen position. The map serves as a set keyed by the marker itself, and Marker
 * defines no equals, so adding the same object twice keeps one entry. Every access holds the map's
 * lock, so adds and removes from another thread wait for a draw in progress.
 */
package com.qualatra.indoormap.view.markerlayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.qualatra.indoormap.dao.MapDataDAO;
import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.view.Layer;
import com.qualatra.indoormap.view.MapView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MarkerLayer extends Layer {

	private Map<Marker, Marker> map = new HashMap<Marker, Marker>();

	private Bitmap icon;

	public void addMarker(Marker m) {
		// The default icon is loaded in onInit, so a marker without its own icon that is added
		// before onInit keeps a null icon.
		if (m.icon == null) {
			m.icon = icon;
		}
		synchronized (map) {
			map.put(m, m);
		}
	}

	public void removeMarker(Marker m) {
		synchronized (map) {
			map.remove(m);
		}
	}

	public void removeAll() {
		synchronized (map) {
			map.clear();
		}
	}

	@Override
	public void onInit(MapView mapView) {
		InputStream is = MarkerLayer.class
				.getResourceAsStream("/icon2/icon_gcoding.png");
		this.icon = BitmapFactory.decodeStream(is);

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDraw(Canvas canvas, MapView mapView, MapInfo mi,
			MapDataDAO mdDAO) {
		synchronized (map) {

			String floorID = mapView.getCurrentFloorID();

			Set<Marker> set = map.keySet();
			double[] wxy = new double[2];
			for (Marker m : set) {
				// Floor IDs match here regardless of case.
				if (m.floorID.equalsIgnoreCase(floorID)) {
					mi.mercator2wxy(m.mp, wxy);
					m.onDraw(canvas, (float) wxy[0], (float) wxy[1]);
				}
			}
		}

	}

	@Override
	public void onDestroy(MapView mapView) {

	}

	@Override
	public void onSwitch(MapView mapView) {

	}

	@Override
	public void clear() {
		removeAll();
	}

}
