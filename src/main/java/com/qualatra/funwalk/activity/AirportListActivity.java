/*
 * Shows the airports of the selected city and district as a list, built from the shared building
 * cache into row maps for a BuildingAdapter. initData runs on every resume and on each update
 * broadcast. It orders rows by distance when a valid location is cached, and otherwise by a
 * Chinese or English name comparator chosen by the selected language. The adapter reports download
 * and map-opening events through handler, which updates progress bars and button flags, writes
 * results back into GlobalCache and shows toasts or dialogs. Download-list broadcasts drive
 * handlerDownload, and both handlers and onStop share the single pd dialog field.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.BuildingAdapter;
import com.qualatra.funwalk.util.CalcDistance;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.vo.BuildingInfoVO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class AirportListActivity extends Activity {
	// 无数据提示
	private TextView tvAirportPrompt = null;
	// 地图列表
	private ListView lvAirport = null;
	/**
	 * Rows for the adapter, one map per building; initData clears and refills this same instance
	 * each time.
	 */
	private ArrayList<Map<String, Object>> alAirport = null;

	/**
	 * Replaced on every initData call; the receiver and handler dereference it, so they rely on
	 * onResume having run initData first.
	 */
	private BuildingAdapter adapter = null;

	/**
	 * The one progress dialog at a time; each path that opens a new one first dismisses and nulls
	 * an open one.
	 */
	private ProgressDialog pd = null;

	/**
	 * 数据发生更新时使用的广播
	 */
	private BroadcastReceiver brUpdateList = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// initData builds a new adapter, so this notify call reaches the freshly installed
			// one.
			if ("ACTION_UPDATE_BUILDINGLIST".equals(action)) {
				initData();
				adapter.notifyDataSetChanged();
			} else if ("ACTION_START_DOWNLOAD_BUILDINGLIST".equals(action)) {
				// Start and finish are forwarded as messages 0 and 1 so the dialog work happens in
				// handlerDownload.
				handlerDownload.sendEmptyMessage(0);
			} else if ("ACTION_FINISH_DOWNLOAD_BUILDINGLIST".equals(action)) {
				handlerDownload.sendEmptyMessage(1);
			}
		}

	};

	/**
	 * Message 0 replaces any open dialog with a new indeterminate one with blank title and text; 1
	 * and any other code only close it.
	 */
	private Handler handlerDownload = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				pd = ProgressDialog.show(AirportListActivity.this, "", "", true);
				pd.show();
				break;
			}
			case 1: {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				break;
			}
			default: {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				break;
			}
			}
		}

	};

	/**
	 * msg.obj carries a BuildingAdapter.MsgData keyed by strMapID for the download cases; every
	 * message ends with notifyDataSetChanged so rows redraw with the changed flags.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 开始下载
			case BuildingAdapter.HANDLER_DOWNLOAD_PREPARE: {
				BuildingAdapter.MsgData msgData = (BuildingAdapter.MsgData) msg.obj;
				// The event is dropped silently when the adapter has no progress bar registered
				// for this map id.
				if (msgData != null && msgData.strMapID != null) {
					if (adapter.mProgressBars.containsKey(msgData.strMapID)
							&& adapter.mProgressBars.get(msgData.strMapID) != null) {
						adapter.mProgressBars.get(msgData.strMapID)
								.setVisibility(View.VISIBLE);
						// The max is set to the full size so later WORK messages report progress
						// in the same units.
						adapter.mProgressBars.get(msgData.strMapID).setMax(
								msgData.fullSize);
						adapter.mProgressBars.get(msgData.strMapID)
								.setProgress(0);
					}
				}
				break;
			}
			// 更新下载进度
			case BuildingAdapter.HANDLER_DOWNLOAD_WORK: {
				BuildingAdapter.MsgData msgData = (BuildingAdapter.MsgData) msg.obj;
				if (msgData != null && msgData.strMapID != null) {
					if (adapter.mProgressBars.containsKey(msgData.strMapID)
							&& adapter.mProgressBars.get(msgData.strMapID) != null) {
						int maxRange = adapter.mProgressBars.get(
								msgData.strMapID).getMax();
						// Sizes past the max are clamped, e.g. with max 1000 a downloadSize of
						// 1200 shows 1000.
						if (msgData.downloadSize <= maxRange) {
							adapter.mProgressBars.get(msgData.strMapID)
									.setProgress(msgData.downloadSize);
						} else {
							adapter.mProgressBars.get(msgData.strMapID)
									.setProgress(maxRange);
						}
					}
				}
				break;
			}
			// 下载成功
			case BuildingAdapter.HANDLER_DOWNLOAD_OK: {
				BuildingAdapter.MsgData msgData = (BuildingAdapter.MsgData) msg.obj;
				if (msgData != null && msgData.strMapID != null) {
					if (adapter.mProgressBars.get(msgData.strMapID) != null)
						adapter.mProgressBars.get(msgData.strMapID)
								.setVisibility(View.GONE);
					// These flags make the adapter hide the bar and download button and show the
					// delete button on the next redraw.
					adapter.showProgressBar.put(msgData.strMapID, false);
					adapter.showDownloadBtn.put(msgData.strMapID, false);
					adapter.showDeleteBtn.put(msgData.strMapID, true);
					if (GlobalCache.g_mapBuildingInfoAll
							.containsKey(msgData.strMapID)) {
						GlobalCache.g_mapBuildingInfoAll.get(
								msgData.strMapID).downloadFlag = true;
						// When a pending update exists for this map, its version string is copied
						// into the all-buildings entry and the pending entry is removed.
						if (GlobalCache.g_mapBuildingInfoUpdate
								.containsKey(msgData.strMapID)) {
							GlobalCache.g_mapBuildingInfoAll.get(
									msgData.strMapID).version = new String(
									GlobalCache.g_mapBuildingInfoUpdate.get(
											msgData.strMapID).version);
							GlobalCache.g_mapBuildingInfoUpdate
									.remove(msgData.strMapID);
						}
					}
				}
				// The success toast is shown even when msgData or its id is null.
				Toast.makeText(
						AirportListActivity.this,
						getResources().getString(
								R.string.toast_map_download_success),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// 下载失败
			case BuildingAdapter.HANDLER_DOWNLOAD_ERROR: {
				BuildingAdapter.MsgData msgData = (BuildingAdapter.MsgData) msg.obj;
				if (msgData != null && msgData.strMapID != null) {
					if (adapter.mProgressBars.get(msgData.strMapID) != null)
						adapter.mProgressBars.get(msgData.strMapID)
								.setVisibility(View.GONE);
					adapter.showProgressBar.put(msgData.strMapID, false);
					// After a failure the download button returns; whether delete is offered
					// depends on the local file, e.g. id A1 checks <downloadPath>/A1.nim.
					adapter.showDownloadBtn.put(msgData.strMapID, true);
					String strFilePath = GlobalMethod
							.getDownloadPath(getApplicationContext());
					strFilePath += File.separator;
					strFilePath += msgData.strMapID;
					strFilePath += ".nim";
					File file = new File(strFilePath);
					// An existing file keeps the building marked downloaded; with no file,
					// downloadFlag is cleared in the global entry.
					if (file.exists()) {
						adapter.showDeleteBtn.put(msgData.strMapID, true);
						if (GlobalCache.g_mapBuildingInfoAll
								.containsKey(msgData.strMapID)) {
							GlobalCache.g_mapBuildingInfoAll.get(
									msgData.strMapID).downloadFlag = true;
						}
					} else {
						adapter.showDeleteBtn.put(msgData.strMapID, false);
						if (GlobalCache.g_mapBuildingInfoAll
								.containsKey(msgData.strMapID)) {
							GlobalCache.g_mapBuildingInfoAll.get(
									msgData.strMapID).downloadFlag = false;
						}
					}
				}
				Toast.makeText(
						AirportListActivity.this,
						getResources().getString(
								R.string.toast_map_download_failed),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// 正在打开地图
			case BuildingAdapter.HANDLER_SEEMAP_START:
				// Opening a map replaces any open dialog with one showing the opening-map text;
				// the two error cases below close it.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				pd = ProgressDialog.show(
						AirportListActivity.this,
						"",
						getResources().getString(R.string.pd_opening_map),
						true);
				pd.show();
				break;
			case BuildingAdapter.HANDLER_SEEMAP_ERROR: {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				// The OK listener is empty; pressing the button only dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(AirportListActivity.this);
				builder.setTitle(R.string.dlg_tip);
				builder.setMessage(R.string.dlg_msg_please_download_data);
				builder.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.create().show();
				break;
			}
			// Same handling as the previous case, but with the data-error message.
			case BuildingAdapter.HANDLER_SEEMAP_DATA_ERROR: {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(AirportListActivity.this);
				builder.setTitle(R.string.dlg_tip);
				builder.setMessage(R.string.dlg_msg_download_data_error);
				builder.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				builder.create().show();
				break;

			}
			default:
				break;
			}

			// Runs after every case, including unknown message codes.
			adapter.notifyDataSetChanged();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airport_list);

		tvAirportPrompt = (TextView) findViewById(R.id.tv_airport_prompt);
		lvAirport = (ListView) findViewById(R.id.lv_airport_list);

		// Registered here and unregistered in onDestroy, so broadcasts still arrive while the
		// activity is stopped in the back stack.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_UPDATE_BUILDINGLIST");
		filter.addAction("ACTION_START_DOWNLOAD_BUILDINGLIST");
		filter.addAction("ACTION_FINISH_DOWNLOAD_BUILDINGLIST");
		registerReceiver(brUpdateList, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the list on each return to the foreground, picking up any change in
		// GlobalCache's filter, city, district, language or location.
		initData();
	}

	@Override
	protected void onStop() {
		// Closes either handler's dialog so it does not stay attached to a window that is no
		// longer visible.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
		super.onStop();
	}

	/**
	 * Keeps only airports in the selected city and district that pass the name filter, sorts them
	 * through a PriorityQueue and installs a fresh adapter; an empty g_mapBuildingInfoAll leaves
	 * alAirport empty and shows the prompt.
	 */
	private void initData() {
		if (alAirport != null) {
			alAirport.clear();
		} else {
			alAirport = new ArrayList<Map<String, Object>>();
		}
		if (GlobalCache.g_mapBuildingInfoAll.size() > 0) {
			// Both coordinates start at 0 when g_bdLoc is null; isLatLonValid then decides whether
			// the distance-ordered branch runs.
			double dLatMine = 0;
			double dLonMine = 0;
			if (GlobalCache.g_bdLoc != null) {
				dLatMine = GlobalCache.g_bdLoc.getLatitude();
				dLonMine = GlobalCache.g_bdLoc.getLongitude();
			}
			if (GlobalMethod.isLatLonValid(dLatMine, dLonMine)) {
				// Capacity 1 is only the initial size and the queue grows; disComparator compares
				// the dist values set below, and polling yields entries in the order it defines.
				PriorityQueue<BuildingInfoVO> dpQueue = new PriorityQueue<BuildingInfoVO>(
						1, BuildingInfoVO.disComparator);
				Set<String> keys = GlobalCache.g_mapBuildingInfoAll.keySet();
				for (String key : keys) {
					BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll
							.get(key);
					// 如果楼名过滤不为null，并且不为空，判断objTemp里的楼名是否符合过滤条件
					if (GlobalCache.g_buildingNameFilter != null
							&& !"".equals(GlobalCache.g_buildingNameFilter)) {
						boolean bFlagFilter = false;
						if (GlobalCache.g_selected_lang != null
								&& "zh".equals(GlobalCache.g_selected_lang)) {
							if (objTemp.building_name_zh != null
									&& objTemp.building_name_zh
											.contains(GlobalCache.g_buildingNameFilter)) {
								bFlagFilter = true;
							}
						} else {
							if (objTemp.building_name_en != null
									&& objTemp.building_name_en
											.contains(GlobalCache.g_buildingNameFilter)) {
								bFlagFilter = true;
							}
						}
						if (!bFlagFilter) {
							// 不符合过滤条件，跳过
							continue;
						}
					}
					boolean bFlagGo = false;
					// Only airports whose Chinese city name equals the selected city pass; in zh
					// mode the district passes on the all-districts label or a match of
					// g_selectedDistrict_cn with admin_name_zh.
					if (objTemp.kind == GlobalCache.BUILDING_KIND_AIRPORT) {
						// equals is called on g_selectedCity_cn, so it must be non-null whenever
						// the cache holds an airport entry.
						if (GlobalCache.g_selectedCity_cn
								.equals(objTemp.city_name_zh)) {
							if (GlobalCache.g_selected_lang != null
									&& "zh".equals(GlobalCache.g_selected_lang)) {
								if (GlobalCache.g_selectedDistrict_cn
										.equals("所有区域")
										|| GlobalCache.g_selectedDistrict_cn
												.equals(objTemp.admin_name_zh)) {
									bFlagGo = true;
								}
							} else {
								// In English mode the all-districts check reads
								// g_selectedDistrict_en, while the district match still compares
								// g_selectedDistrict_cn with admin_name_zh.
								if (GlobalCache.g_selectedDistrict_en
										.equals("All Districts")
										|| GlobalCache.g_selectedDistrict_cn
												.equals(objTemp.admin_name_zh)) {
									bFlagGo = true;
								}
							}
						}
					}
					if (bFlagGo) {
						// dist is written on this new object, not on the cached objTemp.
						BuildingInfoVO objNew = new BuildingInfoVO(objTemp);
						// Arguments go longitude first, then latitude, for the user's position and
						// then the building's.
						double dDis = CalcDistance.DistanceCalculation(
								dLonMine, dLatMine, objNew.lon, objNew.lat);
						objNew.dist = dDis;
						dpQueue.add(objNew);
					}
				}
				while (!dpQueue.isEmpty()) {
					BuildingInfoVO objTemp = dpQueue.poll();
					// Row keys are the same in all three branches; only the dist value differs.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("buildingid", objTemp.building_id);
					map.put("buildingname_cn", objTemp.building_name_zh);
					map.put("building_name_pinyin", objTemp.building_name_pinyin);
					map.put("building_name_en", objTemp.building_name_en);
					map.put("address_zh", objTemp.address_zh);
					map.put("address_pinyin", objTemp.address_pinyin);
					map.put("address_en", objTemp.address_en);
					String strDis = null;
					// Values above 300 are formatted, 300 or below shows the nearby label, e.g.
					// 250 gives the label and 1200 gives formatDist(1200).
					if (objTemp.dist > 300.0) {
						strDis = GlobalMethod.formatDist(objTemp.dist);
					} else {
						strDis = getResources().getString(R.string.loc_nearby);
					}
					map.put("dist", strDis);
					map.put("filesize",
							GlobalMethod.formatFileSize(objTemp.file_size));
					alAirport.add(map);
				}
			} else {
				// Without a valid location, rows are ordered by the Chinese comparator in zh mode
				// and the English one otherwise, and no distance is computed.
				if (GlobalCache.g_selected_lang != null
						&& "zh".equals(GlobalCache.g_selected_lang)) {
					PriorityQueue<BuildingInfoVO> dpQueue = new PriorityQueue<BuildingInfoVO>(
							1, BuildingInfoVO.chineseComparator);
					Set<String> keys = GlobalCache.g_mapBuildingInfoAll
							.keySet();
					for (String key : keys) {
						BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll
								.get(key);
						// 如果楼名过滤不为null，并且不为空，判断objTemp里的楼名是否符合过滤条件
						if (GlobalCache.g_buildingNameFilter != null
								&& !"".equals(GlobalCache.g_buildingNameFilter)) {
							boolean bFlagFilter = false;
							if (GlobalCache.g_selected_lang != null
									&& "zh".equals(GlobalCache.g_selected_lang)) {
								if (objTemp.building_name_zh != null
										&& objTemp.building_name_zh
												.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							} else {
								if (objTemp.building_name_en != null
										&& objTemp.building_name_en
												.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							}
							if (!bFlagFilter) {
								// 不符合过滤条件，跳过
								continue;
							}
						}
						boolean bFlagGo = false;
						if (objTemp.kind == GlobalCache.BUILDING_KIND_AIRPORT) {
							if (GlobalCache.g_selectedCity_cn
									.equals(objTemp.city_name_zh)) {
								// This branch runs only in zh mode, so only the Chinese
								// all-districts label is checked.
								if (GlobalCache.g_selectedDistrict_cn
										.equals("所有区域")
										|| GlobalCache.g_selectedDistrict_cn
												.equals(objTemp.admin_name_zh)) {
									bFlagGo = true;
								}
							}
						}
						if (bFlagGo) {
							BuildingInfoVO objNew = new BuildingInfoVO(objTemp);
							dpQueue.add(objNew);
						}
					}
					while (!dpQueue.isEmpty()) {
						BuildingInfoVO objTemp = dpQueue.poll();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("buildingid", objTemp.building_id);
						map.put("buildingname_cn", objTemp.building_name_zh);
						map.put("building_name_pinyin", objTemp.building_name_pinyin);
						map.put("building_name_en", objTemp.building_name_en);
						map.put("address_zh", objTemp.address_zh);
						map.put("address_pinyin", objTemp.address_pinyin);
						map.put("address_en", objTemp.address_en);
						// An empty string keeps the dist key present even though no distance is
						// shown.
						map.put("dist", "");
						map.put("filesize",
								GlobalMethod.formatFileSize(objTemp.file_size));
						alAirport.add(map);
					}
				} else {
					PriorityQueue<BuildingInfoVO> dpQueue = new PriorityQueue<BuildingInfoVO>(
							1, BuildingInfoVO.englishComparator);
					Set<String> keys = GlobalCache.g_mapBuildingInfoAll
							.keySet();
					for (String key : keys) {
						BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll
								.get(key);
						// 如果楼名过滤不为null，并且不为空，判断objTemp里的楼名是否符合过滤条件
						if (GlobalCache.g_buildingNameFilter != null
								&& !"".equals(GlobalCache.g_buildingNameFilter)) {
							boolean bFlagFilter = false;
							if (GlobalCache.g_selected_lang != null
									&& "zh".equals(GlobalCache.g_selected_lang)) {
								if (objTemp.building_name_zh != null
										&& objTemp.building_name_zh
												.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							} else {
								if (objTemp.building_name_en != null
										&& objTemp.building_name_en
												.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							}
							if (!bFlagFilter) {
								// 不符合过滤条件，跳过
								continue;
							}
						}
						boolean bFlagGo = false;
						if (objTemp.kind == GlobalCache.BUILDING_KIND_AIRPORT) {
							if (GlobalCache.g_selectedCity_cn
									.equals(objTemp.city_name_zh)) {
								// As in the distance branch, the all-districts test uses the
								// English label but the district match uses g_selectedDistrict_cn.
								if (GlobalCache.g_selectedDistrict_en
										.equals("All Districts")
										|| GlobalCache.g_selectedDistrict_cn
												.equals(objTemp.admin_name_zh)) {
									bFlagGo = true;
								}
							}
						}
						if (bFlagGo) {
							BuildingInfoVO objNew = new BuildingInfoVO(objTemp);
							dpQueue.add(objNew);
						}
					}
					while (!dpQueue.isEmpty()) {
						BuildingInfoVO objTemp = dpQueue.poll();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("buildingid", objTemp.building_id);
						map.put("buildingname_cn", objTemp.building_name_zh);
						map.put("building_name_pinyin", objTemp.building_name_pinyin);
						map.put("building_name_en", objTemp.building_name_en);
						map.put("address_zh", objTemp.address_zh);
						map.put("address_pinyin", objTemp.address_pinyin);
						map.put("address_en", objTemp.address_en);
						map.put("dist", "");
						map.put("filesize",
								GlobalMethod.formatFileSize(objTemp.file_size));
						alAirport.add(map);
					}
				}
			}
		}
		// A new adapter is built on every call, so handler then reads the progress bars and flags
		// of this instance and the previous adapter's state is dropped.
		adapter = new BuildingAdapter(AirportListActivity.this, handler,
				alAirport);
		lvAirport.setAdapter(adapter);
		// The prompt shows when no airport passed the filters or the cache was empty.
		if (alAirport.size() > 0) {
			tvAirportPrompt.setVisibility(View.INVISIBLE);
		} else {
			tvAirportPrompt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(brUpdateList);
		super.onDestroy();
	}
}
