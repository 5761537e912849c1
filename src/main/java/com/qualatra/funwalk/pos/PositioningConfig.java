/*
 * Holds the action names and extra keys for the broadcasts that report positioning results. It
 * also has a plain holder for the last fix that was reported.
 */
package com.qualatra.funwalk.pos;

public class PositioningConfig {
	// 成功
	public final static String ACTION_POSITIONING_SUCCESS = "ACTION_POSITIONING_SUCCESS";
	// 失败
	public final static String ACTION_POSITIONING_FAILED = "ACTION_POSITIONING_FAILED";
	// 无网络
	public final static String ACTION_POSITIONING_NO_NETWORK = "ACTION_POSITIONING_NO_NETWORK";
	// 无定位数据
	public final static String ACTION_POSITIONING_NO_POSDATA = "ACTION_POSITIONING_NO_POSDATA";
	//楼宇错误
	public final static String ACTION_POSITIONING_WRONG_BUILDING = "ACTION_POSITIONING_WRONG_BUILDING";
	// 对应关键字
	public final static String POSITIONING_PARAM_LAT = "POSITIONING_PARAM_LAT";
	public final static String POSITIONING_PARAM_LON = "POSITIONING_PARAM_LON";
	public final static String POSITIONING_PARAM_FLOOR_ID = "POSITIONING_PARAM_FLOOR_ID";
	public final static String POSITIONING_PARAM_FLOOR_NAME = "POSITIONING_PARAM_FLOOR_NAME";
	public final static String POSITIONING_PARAM_BUILDINGID = "POSITIONING_PARAM_BUILDINGID";
	/**
	 * The controller sets this extra to the string "1" for fixes that come from the online locate
	 * server.
	 */
	public final static String POSITIONING_PARAM_POS_TYPE = "POSITIONING_PARAM_POS_TYPE";
	
	
	// 当前位置信息
	public static class LocInfo {
		/**
		 * Longitude and latitude as the server returned them; the controller measures the distance
		 * between these and the next fix.
		 */
		public double dLon;
		public double dLat;
		/**
		 * Time the fix was taken, in milliseconds from System.currentTimeMillis.
		 */
		public long lTs;
		public String floorID;
		public String floorName;
		public String buildingId;
	}
}
