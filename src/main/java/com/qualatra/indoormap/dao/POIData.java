/*
 * Wraps any object with its distance from a reference point, so sorting a list of these puts the
 * nearest first. Positions come in as {latitude, longitude} float arrays; for a POI, the point's Y
 * is read as latitude and its X as longitude.
 */
package com.qualatra.indoormap.dao;

import com.qualatra.indoormap.common.GeoTools;
import com.qualatra.indoormap.common.GeoTools.GeoPoint;

public class POIData implements Comparable<POIData> {
	public double dis ;
	public Object obj ;
	/**
	 * GeoPoint holds longitude in x and latitude in y.
	 */
	private GeoPoint createPoint(float lat,float lon) {
		GeoPoint ret = new GeoPoint() ;
		ret.x = lon ;
		ret.y = lat ;
		return ret ;
	}
	public POIData(float[] latlon,POI poi) {
		GeoPoint from = createPoint(latlon[0], latlon[1]) ;
		GeoPoint to = createPoint((float)poi.point.getY(), (float)poi.point.getX()) ;
		dis = GeoTools.computeDistanceBetween(from, to) ;
		obj = poi ;
		
	}
	public POIData(float[] latlon1 , float[] latlon2 , Object obj) {
		GeoPoint from = createPoint(latlon1[0], latlon1[1]) ;
		GeoPoint to = createPoint(latlon2[0], latlon2[1]) ;
		dis = GeoTools.computeDistanceBetween(from, to) ;
		this.obj = obj ;
	}
	@Override
	public int compareTo(POIData another) {
		return dis < another.dis ? -1 : dis > another.dis ? 1 : 0;
	}

}
