/*
 * A plain x/y pair in Mercator units, filled from longitude and latitude by GeoTools.
 */
package com.qualatra.indoormap.dao;

/**
 * 墨卡托类
 * 
 */
public class MercatorPoint {

	public double x;
	public double y;
}
