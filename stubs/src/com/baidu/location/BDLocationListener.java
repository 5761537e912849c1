/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves here.
 * Only the members the app calls.
 */
package com.baidu.location;

public interface BDLocationListener {
	// 在主线程回调
	void onReceiveLocation(BDLocation location);
}
