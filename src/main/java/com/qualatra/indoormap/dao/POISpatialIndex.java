/*
 * Answers nearest-POI queries by brute force: it computes the distance from the given point to
 * every POI on the requested floor, then sorts that list in ascending order.
 */
package com.qualatra.indoormap.dao;

import com.qualatra.indoormap.common.GeoTools;
import com.qualatra.indoormap.common.GeoTools.GeoPoint;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class POISpatialIndex {	
	private List<POI> poilist ;
	public void init(List<POI> poilist) {
		this.poilist = poilist  ;		
	}
	
	/**
	 * Returns all POIs on the floor, not a limited number, and an unknown floor gives an empty
	 * list. Floor ids are compared case-insensitively.
	 */
	public synchronized List<POIData> queryNearbyPOI(float[] latlon,String floorID) {
		List<POIData> datalist = new LinkedList<POIData>() ;
		for(POI poi : poilist) {
			if(poi.floorID.equalsIgnoreCase(floorID)) {
				POIData data = new POIData(latlon, poi) ;
				datalist.add(data) ;	
			}
		}
		Collections.sort(datalist) ;		
		return datalist ;
		
	}
	
	/**
	 * Inside this file this nested POIData shadows the package-level class of the same name, so
	 * queryNearbyPOI returns instances of this one, which adds getPOI.
	 */
	public static final class POIData implements Comparable<POIData> {
		public double dis ;
		public Object obj ;
		private GeoPoint createPoint(float lat,float lon) {
			GeoPoint ret = new GeoPoint() ;
			ret.x = lon ;
			ret.y = lat ;
			return ret ;
		}
		/**
		 * The cast only succeeds when obj is a POI, as it is after the POI constructor.
		 */
		public POI getPOI() {
			return (POI)obj ; 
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
}
