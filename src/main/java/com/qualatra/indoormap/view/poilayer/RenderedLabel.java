/*
 * Base for the labels POILayer places: a ScreenRect box plus size, anchor point and a priority
 * that sets drawing order.
 */
package com.qualatra.indoormap.view.poilayer;

import android.graphics.Canvas;

import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.view.MapView;

public abstract class RenderedLabel extends ScreenRect implements
		Comparable<RenderedLabel> {

	private int priority = 0;

	public abstract void onDraw(MapView mapView, MapInfo mi, Canvas canvas);

	public float w;
	public float h;

	public float px;
	public float py;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int compareTo(RenderedLabel o) {
		if (this.getPriority() > o.getPriority()) {
			return -1;
		} else if (this.getPriority() < o.getPriority()) {
			return 1;
		} else if (this.getPriority() == o.getPriority()) {
			if (px < o.px) {
				return -1;
			} else if (px > o.px) {
				return 1;
			} else if (px == o.px) {
				if (py < o.py) {
					return -1;
				} else if (py > o.py) {
					return 1;
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}
}
