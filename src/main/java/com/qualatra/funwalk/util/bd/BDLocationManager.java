package com.qualatra.funwalk.util.bd;

import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualatra.funwalk.util.GlobalCache;

// 百度定位管理：定位结果写入GlobalCache.g_bdLoc，并广播ACTION_UPDATE_BAIDULOC
public class BDLocationManager {

	private Context m_ctx = null;
	private LocationClient m_client = null;

	private BDLocationListener m_listener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			GlobalCache.g_bdLoc = location;
			m_ctx.sendBroadcast(new Intent(GlobalCache.ACTION_UPDATE_BAIDULOC));
		}
	};

	public BDLocationManager(Context ctx) {
		m_ctx = ctx;
		m_client = new LocationClient(ctx);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		m_client.setLocOption(option);
		m_client.registerLocationListener(m_listener);
	}

	// 开始定位（已开始时重新请求一次）
	public void start() {
		m_client.start();
	}

	public void stop() {
		m_client.stop();
	}
}
