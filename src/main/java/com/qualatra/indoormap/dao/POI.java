/*
 * A point of interest with its JTS point (x longitude, y latitude) and a Mercator copy in mp.
 * Loaders either set the named fields directly or fill attributes from every column and call
 * fillAttributes; initMercator must run once point is set.
 */
package com.qualatra.indoormap.dao;

import com.qualatra.indoormap.common.GeoTools;
import com.vividsolutions.jts.geom.Point;

import java.util.Map;

/**
 * 室内地图的POI/兴趣点实体
 */
public class POI {

	public String poiid;
	public String kind;
	public String allkind;
	public String name;
	public String floorID;
	public String elevation;
	public String buildingID;

	public Point point;
	public MercatorPoint mp;
	public Map<String, String> attributes;

	public void initMercator() {
		mp = new MercatorPoint();
		mp.x = GeoTools.lon2mx(point.getX());
		mp.y = GeoTools.lat2my(point.getY());
	}

	/**
	 * Keys missing from attributes leave the matching field null; attributes must not be null.
	 */
	public void fillAttributes() {
		poiid = attributes.get("poiid");
		kind = attributes.get("kind");
		allkind = attributes.get("allkind");
		name = attributes.get("name");
		floorID = attributes.get("floorid");
		elevation = attributes.get("elevation");
		buildingID = attributes.get("buildingid");
	}
}
