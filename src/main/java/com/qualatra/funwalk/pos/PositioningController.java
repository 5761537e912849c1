/*
 * Collects Wi-Fi scan results and turns them into indoor position broadcasts, limited to this
 * app's package. A receiver registered in the constructor keeps the latest non-empty scans in a
 * shared list. While scanning is on, it asks for the next scan one second after each result.
 * start() launches one tracking thread that groups signal levels by BSSID and, when a network is
 * available, posts the averaged RSSI of each AP to a locate server on a new thread. The receiver
 * writes the scan list and the tracker reads it, so both lock the list's own monitor.
 */
package com.qualatra.funwalk.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.qualatra.funwalk.util.CalcDistance;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.http.SyncHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositioningController {
	private Context m_ctx = null;

	// wifi管理
	private WifiManager wifiManager = null;
	// wifi扫描记录
	private volatile LinkedList<List<ScanResult>> m_lScanResults = null;
	// 定位线程
	private Thread trackThread = null;
	// 线程运行标识
	private boolean m_flagThread = true;
	// WiFi扫描
	private boolean m_flagWifiScan = true;
	// 轨迹追踪
	private boolean m_flagTrack = false;
	// 定位线程的等待时间
	private long m_lTimeSleep = 3000;
	// 定位距离限度
	private final double m_locDisLim = 3.0;
	// 扫描列表的最大长度
	private final int m_scanListLen = 3;
	// 上次的定位信息
	private PositioningConfig.LocInfo m_lastLoc = null;

	public PositioningController(Context ctx) {
		m_ctx = ctx;
		m_lScanResults = new LinkedList<List<ScanResult>>();
		initWifiManager();
	}

	// 对象销毁
	public void destroy() {
		closeWifiManager();
		if (trackThread != null && trackThread.isAlive()) {
			// The flag is cleared before the interrupt, so the interrupted sleep leads to a loop
			// check that exits.
			m_flagThread = false;
			trackThread.interrupt();
			trackThread = null;
			m_flagWifiScan = false;
		}
	}

	private void initWifiManager() {
		// 获取wifi管理器
		wifiManager = (WifiManager) m_ctx
				.getSystemService(Context.WIFI_SERVICE);
		// 注册wifi监听，获取最新搜索得到的AP
		IntentFilter filter = new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		m_ctx.registerReceiver(brReceiveWifi, filter);
	}

	private void closeWifiManager() {
		if (wifiManager != null) {
			m_ctx.unregisterReceiver(brReceiveWifi);
		}
	}

	public void start() {
		// Clearing old scans and the last fix makes a restart report a fresh position instead of
		// comparing against stale data.
		synchronized (m_lScanResults) {
			m_lScanResults.clear();
		}
		m_lastLoc = null;
		wifiManager.setWifiEnabled(true);
		m_flagWifiScan = true;
		// This scan starts the receiver's rescan chain.
		wifiManager.startScan();

		m_flagTrack = true;
		// 定位轨迹线程
		if (trackThread == null) {
			trackThread = new Thread() {
				public void run() {
					while (m_flagThread) {
						try {
							Thread.sleep(m_lTimeSleep);
							if (m_flagTrack) {
								locate();
							}
							m_lTimeSleep = 6000;
						} catch (InterruptedException e) {
						}
					}
				}
			};
			trackThread.start();
		}
	}

	public void stop() {
		// The tracking thread keeps looping without locating; destroy() is what ends it.
		m_flagWifiScan = false;
		m_flagTrack = false;
	}

	// 定位
	private void locate() {
		// A quick exit outside the lock; the real read happens under the lock below.
		if (m_lScanResults.isEmpty()) {
			return;
		}

		// 整理AP信息
		Map<String, List<Integer>> map = new HashMap<String, List<Integer>>();
		synchronized (m_lScanResults) { // 扫描结果在主线程中更新
			for (List<ScanResult> lResult : m_lScanResults) {
				for (ScanResult scanResult : lResult) {
					String bssid = scanResult.BSSID;
					int level = scanResult.level;
					// Only levels strictly between -90 and 0 are kept, so -92 and 0 are dropped.
					// Each time a BSSID appears across the stored scans, one level is added to its
					// list.
					if (level > -90 && level < 0) {
						if (map.containsKey(bssid)) {
							map.get(bssid).add(Integer.valueOf(level));
						} else {
							ArrayList<Integer> alLevel = new ArrayList<Integer>();
							alLevel.add(Integer.valueOf(level));

							map.put(bssid, alLevel);
						}
					}
				}
			}
		}

		if (map.isEmpty())
			return;

		// With no network, nothing is sent or broadcast this round.
		if (GlobalMethod.isNetworkAvailable(m_ctx)) {
			pos_online(map);
		}
	}

	// 在线定位
	private void pos_online(final Map<String, List<Integer>> map) {
		// The request runs on its own thread so the tracking loop's timing does not wait on the
		// network; it reads only the local map.
		new Thread() {
			public void run() {
				try {
					// 参数
					JSONObject param = new JSONObject();
					// beacon参数
					JSONArray arrBeacon = new JSONArray();
					// beacon_list is always sent empty.
					param.put("beacon_list", arrBeacon);
					// ap参数
					JSONArray arrAp = new JSONArray();
					Set<String> keys = map.keySet();
					for (String key : keys) {
						List<Integer> lLevel = map.get(key);
						if (lLevel != null && !lLevel.isEmpty()) {
							int sum = 0;
							for (Integer integer : lLevel) {
								sum += integer.intValue();
							}
							// Integer division truncates toward zero: -60 and -61 sum to -121,
							// which gives an average of -60.
							int average = sum / lLevel.size();
							JSONObject ap = new JSONObject();
							ap.put("mac", key);
							ap.put("rssi", average);
							arrAp.put(ap);
						}
					}
					param.put("ap_list", arrAp);

					// 定位请求
					byte[] bReturn = SyncHttp
							.postRequest(
									"http://locate-server.example:8088/LocateServerV3/LocateServlet",
									param.toString().getBytes("UTF-8"));

					// On a null or empty reply nothing is broadcast and m_lastLoc stays unchanged.
					if (bReturn != null && bReturn.length > 0) {
						// 解析返回的JSON
						JSONObject json = new JSONObject(new String(bReturn,
								"UTF-8"));
						// 状态
						String strState = json.getString("state");
						// Any state other than "success" (ignoring case) clears m_lastLoc and
						// broadcasts a failure.
						if (strState != null
								&& strState.equalsIgnoreCase("success")) {
							JSONObject suggest_result = json
									.getJSONObject("suggest_result");
							if (suggest_result != null) {
								// 取楼宇ID
								String strBuildingID = suggest_result
										.getString("building_id");
								// 取楼层ID
								String strFloorID = suggest_result
										.getString("floor_id");
								// 取楼层名称
								String strFloorName = suggest_result
										.getString("floor_name");

								// 经度
								double dLon = suggest_result.getDouble("lon");
								// 纬度
								double dLat = suggest_result.getDouble("lat");

								// 当前时间戳
								long lTs = System.currentTimeMillis();

								// With a limit of 3.0, a distance of 2.0 from the last fix sends
								// nothing, while 4.0 broadcasts the new fix and makes it the new
								// reference.
								boolean bFlag = false;
								if (m_lastLoc == null) {
									m_lastLoc = new PositioningConfig.LocInfo();
									bFlag = true;
								} else {
									double dComDis = CalcDistance
											.DistanceCalculation(
													m_lastLoc.dLon,
													m_lastLoc.dLat, dLon, dLat);
									if (dComDis > m_locDisLim) {
										bFlag = true;
									}
								}

								// The reference changes only when a fix is broadcast, so small
								// moves add up until the total passes the limit.
								if (bFlag) {

									m_lastLoc.dLon = dLon;
									m_lastLoc.dLat = dLat;
									m_lastLoc.lTs = lTs;
									m_lastLoc.floorID = strFloorID;
									m_lastLoc.floorName = strFloorName;
									Intent dataIntent = new Intent(
											PositioningConfig.ACTION_POSITIONING_SUCCESS);
									dataIntent.putExtra(
											PositioningConfig.POSITIONING_PARAM_LAT,
											dLat);
									dataIntent.putExtra(
											PositioningConfig.POSITIONING_PARAM_LON,
											dLon);
									dataIntent
											.putExtra(
													PositioningConfig.POSITIONING_PARAM_FLOOR_ID,
													strFloorID);
									dataIntent
											.putExtra(
													PositioningConfig.POSITIONING_PARAM_FLOOR_NAME,
													strFloorName);
									dataIntent
											.putExtra(
													PositioningConfig.POSITIONING_PARAM_BUILDINGID,
													strBuildingID);
									dataIntent
											.putExtra(
													PositioningConfig.POSITIONING_PARAM_POS_TYPE,
													"1");
									dataIntent.setPackage(m_ctx.getPackageName());

									m_ctx.sendBroadcast(dataIntent);
								}
							}
						} else {
							m_lastLoc = null;
							Intent dataIntent = new Intent(
									PositioningConfig.ACTION_POSITIONING_FAILED);
							dataIntent.setPackage(m_ctx.getPackageName());
							m_ctx.sendBroadcast(dataIntent);
						}
					}
				} catch (Exception e) {
					// A missing JSON field or a parse error ends up here and is reported as a
					// failure; m_lastLoc is not touched.
					Intent dataIntent = new Intent(PositioningConfig.ACTION_POSITIONING_FAILED);
					dataIntent.setPackage(m_ctx.getPackageName());
					m_ctx.sendBroadcast(dataIntent);
				}
			}
		}.start();
	}

	/**
	 * With scans A, B and C stored, a new scan D leaves B, C and D.
	 */
	private BroadcastReceiver brReceiveWifi = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			List<ScanResult> srlist = wifiManager.getScanResults();
			if (srlist != null && !srlist.isEmpty()) {
				synchronized (m_lScanResults) {
					if (m_lScanResults.size() >= m_scanListLen) {
						m_lScanResults.removeFirst();
					}
					m_lScanResults.addLast(srlist);
				}
			}

			// The rescan is requested from a separate thread after one second, so onReceive
			// returns at once. Each result schedules the next scan until m_flagWifiScan is false.
			new Thread() {
				public void run() {
					if (m_flagWifiScan) {
						try {
							Thread.sleep(1000);
							wifiManager.startScan();
						} catch (InterruptedException e) {
						}
					}
				}
			}.start();
		}
	};
}
