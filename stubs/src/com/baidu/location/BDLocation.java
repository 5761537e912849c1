/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves here.
 * Only the members the app calls. The values come from Android's LocationManager and
 * Geocoder (see LocationClient); coordinates are the device's own (WGS84), not bd09ll.
 */
package com.baidu.location;

public class BDLocation {
	private double m_lat;
	private double m_lon;
	private String m_addrStr;
	private String m_city;

	BDLocation(double lat, double lon, String addrStr, String city) {
		m_lat = lat;
		m_lon = lon;
		m_addrStr = addrStr;
		m_city = city;
	}

	public double getLatitude() {
		return m_lat;
	}

	public double getLongitude() {
		return m_lon;
	}

	// 地址行，无地址时为null
	public String getAddrStr() {
		return m_addrStr;
	}

	public String getCity() {
		return m_city;
	}
}
