/*
 * Holds one position fix: its coordinates, floor, heading, radius, optional custom icons and the
 * derived Mercator point.
 */
package com.qualatra.indoormap.layer.mylocation;

import android.graphics.Bitmap;

import com.qualatra.indoormap.common.GeoTools;
import com.qualatra.indoormap.dao.MercatorPoint;

public class MyLocation  { //定位数据	
	public double latitude ;
	public double longitude ;	
	public String floorID ;
	public double angle ;	
	public double radius ;
	public MercatorPoint mp ;
	public Bitmap normalICON ; //自定义图标.
	public Bitmap lightICON ;
	public MyLocation() {
		
	}
	/**
	 * Call this after setting latitude and longitude; mp is not updated if they change later.
	 */
	public void initMercator(){ //构造为墨卡托坐标.
		mp = new MercatorPoint() ;
		mp.x = GeoTools.lon2mx(longitude);
		mp.y = GeoTools.lat2my(latitude) ;
	}
}
