package com.qualatra.indoormap.route;

import com.qualatra.indoormap.dao.POI;

/**
 * 经纬度+楼层ID表示的地理位置
 */
public class Location {
	/**
	 * 纬度
	 */
	public double lat;
	/**
	 * 经度
	 */
	public double lon;
	/**
	 * 楼层ID
	 */
	public String floorID;
	/**
	 * 可能为NULL, 当使用的是POI作为地理位置时可能有值
	 */
	public POI poi;
}
