/*
 * Holds one background area of an indoor floor, whose outline is either a single JTS Polygon in
 * back or a MultiPolygon in backs. Once one of them is set, initMercator must run: it converts
 * each exterior ring into ringlist and each interior ring into holelist as Mercator points for
 * drawing. It also builds the envelope that getEnvelopeInternal returns and that the spatial index
 * is built from.
 */
package com.qualatra.indoormap.dao;

import com.qualatra.indoormap.common.GeoTools;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.util.LinkedList;
import java.util.List;

/**
 * 室内地图的背景区域. 两个polygon体系(Polygon/MultiPolygon).
 */
public class Back {
	public String backID;
	public String name;
	public String kind;// 0001的区域不参与点选
	public String buildingID;
	public String floorID;
	public int rendingLevel;

	public Polygon back;
	public MultiPolygon backs;
	public List<MercatorPoint[]> ringlist = new LinkedList<MercatorPoint[]>();
	/**
	 * Holes from every polygon go into this one flat list, so a hole's position here does not tell
	 * which ring it belongs to.
	 */
	public List<MercatorPoint[]> holelist = new LinkedList<MercatorPoint[]>();

	/**
	 * Stays null until initMercator runs, and also afterwards if neither back nor backs is set.
	 */
	private Envelope e;

	public Envelope getEnvelopeInternal() {
		return e;
	}

	private void initPolygon(Polygon back) {
		LineString ls = back.getExteriorRing();
		int i = 0;
		Coordinate[] coords = ls.getCoordinates();
		MercatorPoint[] ring = new MercatorPoint[coords.length];
		for (Coordinate c : coords) {
			ring[i] = new MercatorPoint();
			ring[i].x = GeoTools.lon2mx(c.x);
			ring[i].y = GeoTools.lat2my(c.y);
			i++;
		}
		ringlist.add(ring);

		for (int j = 0; j < back.getNumInteriorRing(); j++) {
			LineString holeRing = back.getInteriorRingN(j);
			Coordinate[] holeCoords = holeRing.getCoordinates();
			MercatorPoint[] hole = new MercatorPoint[holeCoords.length];
			int k = 0;
			for (Coordinate c : holeCoords) {
				hole[k] = new MercatorPoint();
				hole[k].x = GeoTools.lon2mx(c.x);
				hole[k].y = GeoTools.lat2my(c.y);
				k++;
			}
			holelist.add(hole);
		}
	}

	public void initMercator() {
		if (back != null) {
			initPolygon(back);
			e = back.getEnvelopeInternal();
		}

		if (backs != null) {
			int n = backs.getNumGeometries();
			for (int i = 0; i < n; i++) {
				Polygon polygon = (Polygon) backs.getGeometryN(i);
				initPolygon(polygon);
				Envelope polygonEnvelope = polygon.getEnvelopeInternal();
				if (e == null) {
					e = polygonEnvelope;
				} else {
					// Starts from the single polygon's envelope when back is set, then grows to
					// cover each member polygon of backs in turn.
					e.expandToInclude(polygonEnvelope);
				}
			}
		}
	}

}
