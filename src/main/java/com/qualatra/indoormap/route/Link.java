package com.qualatra.indoormap.route;

/**
 * 寻路用的有向巷线
 */
public class Link {

	public String sn;
	public String en;
	public byte dir;
	public byte kind;
	public float dis;
}
