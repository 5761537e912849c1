/*
 * Draws point-of-interest labels so that none overlap. onInit reads three classpath text files
 * into lookup tables: kind to icon file (then decoded bitmaps), level of detail to back and front
 * text paints, and kind to priority. onDraw gets POIs from MapDataDAO and keeps those whose
 * projected point is in view. It makes an icon label when the kind has a decoded bitmap and a text
 * label otherwise. It then sorts the labels by priority and draws each one that overlaps no label
 * already drawn.
 */
package com.qualatra.indoormap.view.poilayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.qualatra.indoormap.dao.MapDataDAO;
import com.qualatra.indoormap.dao.POI;
import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.view.Layer;
import com.qualatra.indoormap.view.MapView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POILayer extends Layer {

	/**
	 * Keyed by level of detail as written in the font file's first column; bfMap holds the outline
	 * paint and ffMap the fill paint, under the same keys.
	 */
	private Map<String, Paint> bfMap = new HashMap<String, Paint>();
	private Map<String, Paint> ffMap = new HashMap<String, Paint>();
	private Map<String, Integer> kpMap = new HashMap<String, Integer>();

	private Map<String, Bitmap> iconMap = new HashMap<String, Bitmap>();
	/**
	 * Maps a POI kind to an icon file name; iconMap then maps that file name to its decoded
	 * bitmap.
	 */
	private Map<String, String> kiMap = new HashMap<String, String>();

	/**
	 * Both lists are reused on every draw: labellist holds the candidates and queue the labels
	 * already placed in this frame.
	 */
	List<RenderedLabel> queue = new ArrayList<RenderedLabel>(4096);
	List<RenderedLabel> labellist = new ArrayList<RenderedLabel>(4096);

	double[] wxy = new double[2];

	@Override
	public void onInit(MapView mapView) {

		// One try covers all three files, so an error in one stops the files after it from loading
		// and can leave a map partly filled.
		try {
			// Load kind & image
			{
				InputStream is = POILayer.class
						.getResourceAsStream("/config/render_poi_icon_list.txt");
				BufferedReader br = new BufferedReader(new InputStreamReader(
						is, "utf-8"));
				// The first line of each file is skipped as a header.
				br.readLine();
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					String[] strs = line.split(",");
					if (strs.length < 2) {
						continue;
					}
					kiMap.put(strs[0], strs[1]);
				}
				is.close();
			}

			for (String icon : kiMap.values()) {
				// Each icon has its own try, so a bad icon drops only that icon, and its kinds
				// fall back to text labels.
				try {
					InputStream is = POILayer.class
							.getResourceAsStream("/icon/" + icon);
					Bitmap bi = BitmapFactory.decodeStream(is);
					is.close();

					iconMap.put(icon, bi);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// detail & front/back font
			{
				InputStream is = POILayer.class
						.getResourceAsStream("/config/render_poi_font_size.txt");
				BufferedReader br = new BufferedReader(new InputStreamReader(
						is, "utf-8"));
				br.readLine();
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					// Columns are the level, font size, back stroke width, front stroke width,
					// then back and front colours as r:g:b.
					String[] strs = line.split(",");
					String levelOfDetail = strs[0];
					int fontSize = Integer.parseInt(strs[1]);
					int bsw = Integer.parseInt(strs[2]);
					int fsw = Integer.parseInt(strs[3]);
					String[] bcs = strs[4].split(":");
					int bc = Color.rgb(Integer.parseInt(bcs[0]),
							Integer.parseInt(bcs[1]), Integer.parseInt(bcs[2]));
					String[] fcs = strs[5].split(":");
					int fc = Color.rgb(Integer.parseInt(fcs[0]),
							Integer.parseInt(fcs[1]), Integer.parseInt(fcs[2]));

					{
						Paint backFont = new Paint();

						// The back paint strokes the glyph outlines; drawn before the front paint,
						// it gives outlined text.
						backFont.setStyle(Paint.Style.STROKE);
						backFont.setAntiAlias(true);

						backFont.setStrokeWidth(bsw);
						backFont.setTextSize(fontSize);
						backFont.setColor(bc);
						backFont.setTextAlign(Paint.Align.LEFT);

						bfMap.put(levelOfDetail, backFont);
					}

					{
						Paint frontFont = new Paint();

						frontFont.setAntiAlias(true);

						frontFont.setStrokeWidth(fsw);
						frontFont.setTextSize(fontSize);
						frontFont.setColor(fc);
						frontFont.setTextAlign(Paint.Align.LEFT);

						ffMap.put(levelOfDetail, frontFont);
					}
				}

				is.close();
			}

			// kind && priority
			{
				InputStream is = POILayer.class
						.getResourceAsStream("/config/render_poi_priority.txt");
				BufferedReader br = new BufferedReader(new InputStreamReader(
						is, "utf-8"));
				br.readLine();
				while (true) {
					String line = br.readLine();
					if (line == null) {
						break;
					}
					String[] strs = line.split(",");
					// Keys are stored as written while lookups lowercase the kind, so entries must
					// be lowercase to match.
					kpMap.put(strs[0], Integer.valueOf(strs[1]));
				}
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDraw(Canvas canvas, MapView mapView, MapInfo mi,
			MapDataDAO adao) {
		List<POI> poilist = adao.queryIndexedPOI(mi.e);
		if (poilist != null) {
			queue.clear();
			labellist.clear();

			for (POI poi : poilist) {
				mi.mercator2wxy(poi.mp, wxy);
				if (mi.isPointInBound((float) wxy[0], (float) wxy[1])) {

					// The icon lookup uses the kind exactly as stored, unlike the lowercased
					// priority lookup.
					String icon = kiMap.get(poi.kind);
					Bitmap bi = null;
					if (icon != null) {
						bi = iconMap.get(icon);
					}

					if (bi != null) {
						IconLabel il = IconLabel.createIconLabel(bfMap, ffMap,
								kpMap, (float) wxy[0], (float) wxy[1],
								(float) mi.level, bi, poi.name, poi.kind);
						labellist.add(il);
					} else {
						TextLabel tl = TextLabel.createRegionTextLabel(bfMap,
								ffMap, kpMap, (float) wxy[0], (float) wxy[1],
								(float) mi.level, poi.name, poi.kind);
						if (tl != null) {
							labellist.add(tl);
						}
					}
				}
			}

			// Highest priority comes first, so when two labels collide the higher one is drawn and
			// the other skipped.
			Collections.sort(labellist);

			// Greedy placement checks each label against every label placed so far, so the cost
			// grows with the square of the label count.
			for (int i = 0, j = i; i < labellist.size(); j = ++i) {
				RenderedLabel a = labellist.get(i);
				boolean flag = true;

				for (int k = 0; k < queue.size(); k++) {
					RenderedLabel b = queue.get(k);
					if (a == b || a.intersects(b)) {
						flag = false;
						break;
					}
				}

				if (flag) {
					queue.add(a);
					a.onDraw(mapView, mi, canvas);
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

	public class Data {

		public String buildingName;
		public String floorInfo;
		public int levelOfDetail;

		/**
		 * Joins the three fields with underscores: building "A", floor "2" and level 18 give
		 * "A_2_18".
		 */
		public String createKey() {
			return this.buildingName + "_" + this.floorInfo + "_"
					+ this.levelOfDetail;
		}

		public List<RenderedLabel> queue;
	}

	@Override
	public void clear() {

	}
}
