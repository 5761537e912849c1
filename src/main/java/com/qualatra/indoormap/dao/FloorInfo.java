/*
 * One floor's record; box is the widened corner polygon built in readMetaData, and getCenter needs
 * it set.
 */
package com.qualatra.indoormap.dao;

import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/**
 * 室内地图楼层信息
 */
public class FloorInfo {
	// 楼层ID
	public String floorID;
	public String floorName;
	public String floorInformation;
	public float elevation;
	public Polygon box;

	public Point getCenter() {
		return box.getCentroid();
	}
}
