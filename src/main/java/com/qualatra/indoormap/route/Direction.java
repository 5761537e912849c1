/*
 * Marks a floor change on a route: up or down, the floor, the position and an icon.
 */
package com.qualatra.indoormap.route;

import android.graphics.Bitmap;

public class Direction {
	public static final int KIND_UPSTAIR = 1;
	public static final int KIND_DOWNSTAIR = 2;
	
	public int kind = KIND_UPSTAIR;
	public String floorID;
	public double lon;
	public double lat;
	public Bitmap icon;
}
