/*
 * Builds a POI label that draws an icon bitmap. Its screen box is centred on the POI's projected
 * point so POILayer can test it for overlap with other labels.
 */
package com.qualatra.indoormap.view.poilayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.view.MapView;

import java.util.Map;

public class IconLabel extends RenderedLabel {

	public Bitmap icon;
	public String text;
	public Paint backFont;
	public Paint frontFont;

	public static IconLabel createIconLabel(Map<String, Paint> backFontMap,
			Map<String, Paint> frontFontMap, Map<String, Integer> kindPriorityMap,
			float px, float py, float levelOfDetail, Bitmap icon, String text,
			String kind) {
		IconLabel il = new IconLabel();
		il.w = icon.getWidth();
		il.h = icon.getHeight();
		// A 32×32 icon at (100, 50) gives a box from x 84 to 116 and from y 34 to 66.
		il.x1 = px - il.w / 2f;
		il.x2 = px + il.w / 2f;
		il.y1 = py - il.h / 2f;
		il.y2 = py + il.h / 2f;
		il.px = px;
		il.py = py;

		il.icon = icon;
		il.text = text;

		// The priority lookup lowercases the kind; kinds not found in the map keep priority 0.
		Integer ii = kindPriorityMap.get(kind.toLowerCase());
		if (ii != null) {
			il.setPriority(ii);
		}
		return il;
	}

	private static Paint paint = new Paint();

	@Override
	public void onDraw(MapView mapView, MapInfo mi, Canvas canvas) {
		canvas.drawBitmap(icon, x1, y1, paint);
	}

}
