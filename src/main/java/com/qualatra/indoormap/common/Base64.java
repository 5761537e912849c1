package com.qualatra.indoormap.common;

/**
 * Base64解码(.nim地图数据)
 */
public class Base64 {

	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}
}
