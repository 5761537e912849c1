/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves here.
 * Only the members the app calls. It reads the device's last known location from Android's
 * LocationManager (network provider, then GPS) and the address line and city from
 * android.location.Geocoder, and hands the result to the listeners on the main thread.
 * When no location is known it delivers nothing.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private Context m_ctx = null;
	private Handler m_handler = new Handler(Looper.getMainLooper());
	private List<BDLocationListener> m_listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption m_option = new LocationClientOption();
	private boolean m_started = false;

	private Runnable m_locate = new Runnable() {
		@Override
		public void run() {
			if (!m_started) {
				return;
			}
			BDLocation loc = locate();
			if (loc == null) {
				return;
			}
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(m_listeners)) {
				listener.onReceiveLocation(loc);
			}
		}
	};

	public LocationClient(Context ctx) {
		m_ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			m_option = option;
		}
	}

	// 开始定位；已开始时重新请求一次
	public void start() {
		m_started = true;
		requestLocation();
	}

	public void stop() {
		m_started = false;
		m_handler.removeCallbacks(m_locate);
	}

	// 请求一次定位，结果在主线程回调
	public void requestLocation() {
		if (m_started) {
			m_handler.removeCallbacks(m_locate);
			m_handler.post(m_locate);
		}
	}

	private BDLocation locate() {
		Location loc = lastKnown(LocationManager.NETWORK_PROVIDER);
		if (loc == null && m_option.m_openGps) {
			loc = lastKnown(LocationManager.GPS_PROVIDER);
		}
		if (loc == null) {
			return null;
		}

		String addrStr = null;
		String city = null;
		if (m_option.m_needAddress) {
			try {
				Geocoder geocoder = new Geocoder(m_ctx, Locale.getDefault());
				@SuppressWarnings("deprecation")
				List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					Address addr = list.get(0);
					if (addr.getMaxAddressLineIndex() >= 0) {
						addrStr = addr.getAddressLine(0);
					}
					city = addr.getLocality() != null ? addr.getLocality() : addr.getAdminArea();
				}
			} catch (Exception e) {
				// 无地址信息
			}
		}
		return new BDLocation(loc.getLatitude(), loc.getLongitude(), addrStr, city);
	}

	private Location lastKnown(String provider) {
		try {
			LocationManager lm = (LocationManager) m_ctx.getSystemService(Context.LOCATION_SERVICE);
			return lm == null ? null : lm.getLastKnownLocation(provider);
		} catch (Exception e) {
			// 无权限或无此provider
			return null;
		}
	}
}
