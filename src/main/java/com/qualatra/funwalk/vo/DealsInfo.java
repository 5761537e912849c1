/*
 * Holds one deal's picture and page links, title, shop name and floor, id, source and coordinates,
 * all kept as strings.
 */
package com.qualatra.funwalk.vo;

public class DealsInfo {
	public String strPicUrl; //图片链接
	public String strWapUrl; // 优惠券网址
	public String strDealsTitle; // 优惠券标题
	public String strShopName;
	public String strShopFloor;
	public String strID;
	public String strInfoFrom;
	public String strLon;
	public String strLat;
}
