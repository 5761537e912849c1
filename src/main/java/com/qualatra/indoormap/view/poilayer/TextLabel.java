/*
 * Builds and draws a text-only POI label. The text is measured with the back paint for the current
 * level, giving a box centred on the POI horizontally and resting on it. The text is drawn as an
 * outline, then as a fill.
 */
package com.qualatra.indoormap.view.poilayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.view.MapView;

import java.util.Map;

public class TextLabel extends RenderedLabel {

	public String text;
	public Paint backFont;
	public Paint frontFont;

	public static TextLabel createRegionTextLabel(
			Map<String, Paint> backFontMap, Map<String, Paint> frontFontMap,
			Map<String, Integer> kindPriorityMap, float px, float py,
			float levelOfDetail, String text, String kind) {
		TextLabel ti = null;
		// The level is cut to a whole number before lookup, so 17.8 uses the paints stored under
		// "17".
		Paint backFont = backFontMap.get(String.valueOf((int) levelOfDetail));
		Paint frontFont = frontFontMap.get(String.valueOf((int) levelOfDetail));

		// With no paints for this level the POI gets no label, and POILayer skips the null.
		if (backFont == null || frontFont == null) {
			return null;
		}

		Rect rect = new Rect();
		backFont.getTextBounds(text, 0, text.length(), rect);
		ti = new TextLabel();
		ti.w = rect.width();
		ti.h = rect.height();

		ti.x1 = px - ti.w / 2f;
		// This makes x1 to x2 span exactly w: a 40-wide text at px 100 spans 80 to 120.
		ti.x2 = px + ti.w - ti.w / 2f;
		ti.y1 = py - ti.h;
		ti.y2 = py;

		ti.text = text;
		ti.backFont = backFont;
		ti.frontFont = frontFont;

		ti.px = px;
		ti.py = py;

		Integer ii = kindPriorityMap.get(kind.toLowerCase());
		if (ii != null) {
			ti.setPriority(ii);
		}
		return ti;
	}

	private static Paint paint = new Paint();

	static {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLUE);
	}

	private static Paint red = new Paint();

	static {
		red.setStyle(Paint.Style.FILL);
		red.setColor(Color.RED);
	}

	private static Paint green = new Paint();

	static {
		green.setStyle(Paint.Style.FILL);
		green.setColor(Color.GREEN);
	}

	@Override
	public void onDraw(MapView mapView, MapInfo mi, Canvas canvas) {
		// y1 + h equals py, so the POI point is the text baseline.
		canvas.drawText(text, x1, y1 + h, backFont);
		canvas.drawText(text, x1, y1 + h, frontFont);
	}
}
