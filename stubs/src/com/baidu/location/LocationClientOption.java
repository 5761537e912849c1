/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves here.
 * Only the members the app calls.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean m_openGps = false;
	boolean m_needAddress = false;

	// 是否在网络位置之外也使用GPS位置
	public void setOpenGps(boolean openGps) {
		m_openGps = openGps;
	}

	// "all"：需要地址信息
	public void setAddrType(String addrType) {
		m_needAddress = "all".equals(addrType);
	}
}
