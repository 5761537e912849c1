/*
 * Builds a list of mall-type buildings from the shared GlobalCache and tracks the map download for
 * each building in that list. initData rebuilds the rows each time the screen resumes or an update
 * broadcast arrives. When the cached location is valid, it sorts by distance; otherwise it sorts
 * by name in the selected language. Broadcasts about the building-list download go through
 * handlerDownload, which shows or hides a progress dialog. Events from the adapter go through
 * handler, which updates the adapter's per-map progress bars and button flags, writes download
 * state back into GlobalCache and redraws the list.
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

/**
 * 商场页面列表
 */
public class MallListActivity extends Activity {
	/**
	 * Shown only while the list has no rows; initData sets its visibility at the end of each
	 * rebuild.
	 */
	private TextView tvMallPrompt = null;
	private ListView lvMall = null;
	/**
	 * Row data for the list. Each map holds the keys put by initData: buildingid, the names, the
	 * addresses, dist and filesize. After it is first created, the same list is cleared and
	 * refilled, not replaced.
	 */
	private ArrayList<Map<String, Object>> alMall = null;
	private BuildingAdapter adapter = null;
	/**
	 * One progress dialog shared by both handlers and onStop. Each show first dismisses any dialog
	 * still showing, so at most one is referenced here.
	 */
	private ProgressDialog pd = null;
	/**
	 * Maps three action strings to work: a list update rebuilds the rows, and the two download
	 * actions post what 0 or 1 to handlerDownload.
	 */
	private BroadcastReceiver brUpdateList = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_UPDATE_BUILDINGLIST".equals(action)) {
				initData();
				// initData has just created a new adapter and set it on the list, so this notifies
				// that new adapter.
				adapter.notifyDataSetChanged();
			} else if ("ACTION_START_DOWNLOAD_BUILDINGLIST".equals(action)) {
				handlerDownload.sendEmptyMessage(0);
			} else if ("ACTION_FINISH_DOWNLOAD_BUILDINGLIST".equals(action)) {
				handlerDownload.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * What 0 opens an indeterminate dialog, and what 1 or any other value closes the current one
	 * and clears the reference.
	 */
	private Handler handlerDownload = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 建筑列表下载开始，显示进度框
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				// The title and message are both empty strings, and the last argument makes the
				// dialog indeterminate.
				pd = ProgressDialog.show(MallListActivity.this, "", "", true);
				pd.show();
				break;
			case 1:
				// 建筑列表下载结束，隐藏进度框
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				break;
			default:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				break;
			}
		}
	};

	/**
	 * Receives events from BuildingAdapter. For the download cases, msg.obj is a MsgData keyed by
	 * strMapID. Every case, and any unknown what value, falls through to notifyDataSetChanged at
	 * the end, so rows redraw from the flag maps changed here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BuildingAdapter.HANDLER_DOWNLOAD_PREPARE:
				// 下载开始
				BuildingAdapter.MsgData msgData0 = (BuildingAdapter.MsgData) msg.obj;
				// 开始显示progressbar
				if (msgData0 != null && msgData0.strMapID != null
						&& adapter.mProgressBars.containsKey(msgData0.strMapID)
						&& adapter.mProgressBars.get(msgData0.strMapID) != null) {
					adapter.mProgressBars.get(msgData0.strMapID).setVisibility(
							View.VISIBLE);
					// fullSize becomes the bar's maximum, and later downloadSize values are
					// measured against it.
					adapter.mProgressBars.get(msgData0.strMapID).setMax(
							msgData0.fullSize);
					adapter.mProgressBars.get(msgData0.strMapID).setProgress(0);
				}
				break;
			case BuildingAdapter.HANDLER_DOWNLOAD_WORK:
				// 下载中，更新下载进度
				BuildingAdapter.MsgData msgData1 = (BuildingAdapter.MsgData) msg.obj;
				// 更新progressbar下载进度
				if (msgData1 != null && msgData1.strMapID != null
						&& adapter.mProgressBars.containsKey(msgData1.strMapID)
						&& adapter.mProgressBars.get(msgData1.strMapID) != null) {
					int iMax = adapter.mProgressBars.get(msgData1.strMapID)
							.getMax();
					// 修正已下载字节数的显示异常，强制控制在最大值之内
					if (msgData1.downloadSize <= iMax) {
						adapter.mProgressBars
								.get(msgData1.strMapID)
								.setProgress(msgData1.downloadSize);
					} else {
						adapter.mProgressBars.get(msgData1.strMapID)
								.setProgress(iMax);
					}
				}
				break;
			case BuildingAdapter.HANDLER_DOWNLOAD_OK:
				// 下载完成
				BuildingAdapter.MsgData msgData2 = (BuildingAdapter.MsgData) msg.obj;
				// 隐藏progressbar
				if (msgData2 != null && msgData2.strMapID != null) {
					// No containsKey check is needed here, because a missing key returns null and
					// skips the hide.
					if (adapter.mProgressBars.get(msgData2.strMapID) != null)
						adapter.mProgressBars.get(msgData2.strMapID).setVisibility(
								View.GONE);
					// The adapter's flag maps are keyed by map ID. After success, the progress bar
					// and download button are hidden and the delete button is shown.
					adapter.showProgressBar.put(msgData2.strMapID, false);
					// 隐藏下载按钮
					adapter.showDownloadBtn.put(msgData2.strMapID, false);
					// 显示删除按钮
					adapter.showDeleteBtn.put(msgData2.strMapID, true);
					// 更新下载数据标记此楼下载标记
					if (GlobalCache.g_mapBuildingInfoAll
							.containsKey(msgData2.strMapID)) {
						// Marks the cached building as downloaded. If an update entry exists, its
						// version is copied into the cached entry and the entry is removed, so the
						// building stops counting as pending update.
						GlobalCache.g_mapBuildingInfoAll.get(msgData2.strMapID).downloadFlag = true;
						if (GlobalCache.g_mapBuildingInfoUpdate
								.containsKey(msgData2.strMapID)) {
							GlobalCache.g_mapBuildingInfoAll
									.get(msgData2.strMapID).version = new String(
									GlobalCache.g_mapBuildingInfoUpdate
											.get(msgData2.strMapID).version);
							GlobalCache.g_mapBuildingInfoUpdate
									.remove(msgData2.strMapID);
						}
					}
				}
				// The success toast shows even when msgData2 or its map ID is null.
				Toast.makeText(
						MallListActivity.this,
						getResources().getString(
								R.string.toast_map_download_success),
						Toast.LENGTH_SHORT).show();
				break;
			case BuildingAdapter.HANDLER_DOWNLOAD_ERROR:
				// 下载失败
				BuildingAdapter.MsgData msgData3 = (BuildingAdapter.MsgData) msg.obj;
				// 隐藏progressbar
				if (msgData3 != null && msgData3.strMapID != null) {
					if (adapter.mProgressBars.get(msgData3.strMapID) != null)
						adapter.mProgressBars.get(msgData3.strMapID).setVisibility(
								View.GONE);
					adapter.showProgressBar.put(msgData3.strMapID, false);
					// 显示下载按钮
					adapter.showDownloadBtn.put(msgData3.strMapID, true);
					// 判断下载文件是否存在，存在显示删除按钮
					String strFilePath = GlobalMethod
							.getDownloadPath(getApplicationContext());
					// The expected data file is the download directory plus the map ID plus
					// ".nim". For example, map ID "B7" gives "<download dir>/B7.nim".
					strFilePath += File.separator + msgData3.strMapID + ".nim";
					File file = new File(strFilePath);
					// A file already on disk keeps the building marked as downloaded and
					// deletable. Without the file, both the delete button and downloadFlag are
					// turned off.
					if (file.exists()) {
						adapter.showDeleteBtn.put(msgData3.strMapID, true);
						if (GlobalCache.g_mapBuildingInfoAll
								.containsKey(msgData3.strMapID)) {
							GlobalCache.g_mapBuildingInfoAll
									.get(msgData3.strMapID).downloadFlag = true;
						}
					} else {
						adapter.showDeleteBtn.put(msgData3.strMapID, false);
						if (GlobalCache.g_mapBuildingInfoAll
								.containsKey(msgData3.strMapID)) {
							GlobalCache.g_mapBuildingInfoAll
									.get(msgData3.strMapID).downloadFlag = false;
						}
					}
				}
				Toast.makeText(
						MallListActivity.this,
						getResources().getString(
								R.string.toast_map_download_failed),
						Toast.LENGTH_SHORT).show();
				break;
			// Replaces any open dialog with an indeterminate one that shows the opening-map text.
			case BuildingAdapter.HANDLER_SEEMAP_START:
				// 开启地图，转菊花
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				pd = ProgressDialog.show(MallListActivity.this, "",
						getResources().getString(R.string.pd_opening_map), true);
				pd.show();
				break;
			// Closes the progress dialog, then shows a tip whose OK listener does nothing, so
			// tapping it only dismisses the dialog.
			case BuildingAdapter.HANDLER_SEEMAP_ERROR:
				// 提示下载地图数据对话框显示
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MallListActivity.this);
				builder.setTitle(R.string.dlg_tip);
				builder.setMessage(R.string.dlg_msg_please_download_data);
				builder.setPositiveButton(
						R.string.str_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.create().show();
				break;
			// Same dialog flow as HANDLER_SEEMAP_ERROR, but with the data-error message.
			case BuildingAdapter.HANDLER_SEEMAP_DATA_ERROR:
				// 地图数据下载错误对话框显示
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				AlertDialog.Builder builder2 = new AlertDialog.Builder(
						MallListActivity.this);
				builder2.setTitle(R.string.dlg_tip);
				builder2.setMessage(R.string.dlg_msg_download_data_error);
				builder2.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder2.create().show();
				break;
			}
			// Runs after every case, so the list redraws even for what values that no case
			// handles.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_list);

		tvMallPrompt = (TextView) this.findViewById(R.id.tv_mall_prompt);
		lvMall = (ListView) this.findViewById(R.id.lv_mall_list);

		// 注册BroadcastReceiver
		IntentFilter intentFilter = new IntentFilter();
		// 显示地图建筑数据更新
		intentFilter.addAction("ACTION_UPDATE_BUILDINGLIST");
		// 建筑列表下载开始
		intentFilter.addAction("ACTION_START_DOWNLOAD_BUILDINGLIST");
		// 建筑列表下载结束
		intentFilter.addAction("ACTION_FINISH_DOWNLOAD_BUILDINGLIST");

		// Registered for the activity's whole life and paired with the unregister in onDestroy.
		this.registerReceiver(brUpdateList, intentFilter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds on each resume, so changes to the filter, city, district, language or location
		// in GlobalCache appear on return.
		initData();
	}

	@Override
	protected void onStop() {
		// 页面退出时，隐藏菊花
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
		super.onStop();
	}

	/**
	 * Rebuilds alMall from GlobalCache.g_mapBuildingInfoAll. An empty cache leaves the list empty
	 * and shows the prompt. All three branches filter the same way and differ only in ordering and
	 * the dist text.
	 */
	private void initData() {
		if (alMall != null) {
			alMall.clear();
		} else {
			alMall = new ArrayList<Map<String, Object>>();
		}

		if (GlobalCache.g_mapBuildingInfoAll.size() > 0) {
			// Both stay 0.0 when there is no cached location, and isLatLonValid then decides which
			// branch runs.
			double dLatMine = 0.0;
			double dLonMine = 0.0;
			if (GlobalCache.g_bdLoc != null) {
				dLatMine = GlobalCache.g_bdLoc.getLatitude();
				dLonMine = GlobalCache.g_bdLoc.getLongitude();
			}

			// 对当前建筑集合进行过滤
			if (GlobalMethod.isLatLonValid(dLatMine, dLonMine)) {
				// 距离排序
				PriorityQueue<BuildingInfoVO> dpQueue = new PriorityQueue<BuildingInfoVO>(
						1, BuildingInfoVO.disComparator);
				Set<String> keys = GlobalCache.g_mapBuildingInfoAll.keySet();
				for (String key : keys) {
					BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll
							.get(key);
					// 根据建筑名称是否包含搜索关键字进行查找
					if (GlobalCache.g_buildingNameFilter != null
							&& !"".equals(GlobalCache.g_buildingNameFilter)) {
						boolean bFlagFilter = false;
						if (GlobalCache.g_selected_lang != null
								&& "zh".equals(GlobalCache.g_selected_lang)) {
							// 中文支持
							if (objTemp.building_name_zh != null
									&& objTemp.building_name_zh
											.contains(GlobalCache.g_buildingNameFilter)) {
								bFlagFilter = true;
							}
						} else {
							// 非中文支持
							if (objTemp.building_name_en != null
									&& objTemp.building_name_en
											.contains(GlobalCache.g_buildingNameFilter)) {
								bFlagFilter = true;
							}
						}

						if (bFlagFilter == false) {
							continue;
						}
					}

					boolean bFlagGo = false;

					// Only three kinds pass, and the city is matched by its Chinese name. The
					// district passes when the selected district equals the fixed literal (Chinese
					// language) or "All Districts" (other languages), or when the Chinese district
					// equals the building's admin_name_zh.
					if (objTemp.kind == GlobalCache.BUILDING_KIND_MALL
							|| objTemp.kind == GlobalCache.BUILDING_KIND_SUPERMARKET
							|| objTemp.kind == GlobalCache.BUILDING_KIND_FURNITURE) {
						if (GlobalCache.g_selectedCity_cn
								.equals(objTemp.city_name_zh)) {
							if (GlobalCache.g_selected_lang != null
									&& "zh".equals(GlobalCache.g_selected_lang)) {
								if (GlobalCache.g_selectedDistrict_cn
										.equals("\u6240\u6709\u533a\u57df")
										|| GlobalCache.g_selectedDistrict_cn
												.equals(objTemp.admin_name_zh)) {
									bFlagGo = true;
								}
							} else {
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
						// dist is written to this new object, so the entry held in GlobalCache is
						// not modified.
						BuildingInfoVO objNew = new BuildingInfoVO(objTemp);
						// 计算离设备位置的距离
						double dDis = CalcDistance.DistanceCalculation(dLonMine,
								dLatMine, objNew.lon, objNew.lat);
						objNew.dist = dDis;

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

					String strDis;
					// Values above 300.0 are formatted, and anything at or below shows the nearby
					// string. For example, 250.0 shows nearby and 1200.0 goes to formatDist.
					if (objTemp.dist > 300.0) {
						strDis = GlobalMethod.formatDist(objTemp.dist);
					} else {
						strDis = getResources().getString(R.string.loc_nearby);
					}
					map.put("dist", strDis);
					map.put("filesize",
							GlobalMethod.formatFileSize(objTemp.file_size));
					alMall.add(map);
				}
			} else {
				// 建筑名称排序
				if (GlobalCache.g_selected_lang != null
						&& "zh".equals(GlobalCache.g_selected_lang)) {
					// 中文排序
					PriorityQueue<BuildingInfoVO> dpQueue = new PriorityQueue<BuildingInfoVO>(
							1, BuildingInfoVO.chineseComparator);
					// There is no valid location here, so the rows are ordered by
					// chineseComparator and each dist is an empty string.
					Set<String> keys = GlobalCache.g_mapBuildingInfoAll
							.keySet();
					for (String key : keys) {
						BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll
								.get(key);

						// 根据建筑名称是否包含搜索关键字进行查找
						if (GlobalCache.g_buildingNameFilter != null
								&& !"".equals(GlobalCache.g_buildingNameFilter)) {
							boolean bFlagFilter = false;
							if (GlobalCache.g_selected_lang != null
									&& "zh".equals(GlobalCache.g_selected_lang)) {
								// 中文支持
								if (objTemp.building_name_zh != null
										&& objTemp.building_name_zh
												.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							} else {
								// 非中文支持
								if (objTemp.building_name_en != null
										&& objTemp.building_name_en
												.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							}

							if (bFlagFilter == false) {
								continue;
							}
						}

						boolean bFlagGo = false;

						if (objTemp.kind == GlobalCache.BUILDING_KIND_MALL
								|| objTemp.kind == GlobalCache.BUILDING_KIND_SUPERMARKET
								|| objTemp.kind == GlobalCache.BUILDING_KIND_FURNITURE) {
							if (GlobalCache.g_selectedCity_cn
									.equals(objTemp.city_name_zh)) {
								// In this Chinese-language branch, only the Chinese district value
								// is compared.
								if (GlobalCache.g_selectedDistrict_cn
										.equals("\u6240\u6709\u533a\u57df")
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
						map.put("building_name_pinyin",
								objTemp.building_name_pinyin);
						map.put("building_name_en", objTemp.building_name_en);
						map.put("address_zh", objTemp.address_zh);
						map.put("address_pinyin", objTemp.address_pinyin);
						map.put("address_en", objTemp.address_en);
						map.put("dist", "");
						map.put("filesize",
								GlobalMethod.formatFileSize(objTemp.file_size));
						alMall.add(map);
					}
				} else {
					// 英文排序
					PriorityQueue<BuildingInfoVO> dpQueue = new PriorityQueue<BuildingInfoVO>(
							1, BuildingInfoVO.englishComparator);
					// This branch is used when the language is not "zh" and uses
					// englishComparator, with the same filters.
					Set<String> keys = GlobalCache.g_mapBuildingInfoAll
							.keySet();
					for (String key : keys) {
						BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll
								.get(key);

						// 根据建筑名称是否包含搜索关键字进行查找
						if (GlobalCache.g_buildingNameFilter != null
								&& !"".equals(GlobalCache.g_buildingNameFilter)) {
							boolean bFlagFilter = false;
							if (GlobalCache.g_selected_lang != null
									&& "zh".equals(GlobalCache.g_selected_lang)) {
								// 中文支持
								if (objTemp.building_name_zh != null
										&& objTemp.building_name_zh
												.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							} else {
								// 非中文支持
								if (objTemp.building_name_en != null
										&& objTemp.building_name_en
												.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							}

							if (bFlagFilter == false) {
								continue;
							}
						}

						boolean bFlagGo = false;

						if (objTemp.kind == GlobalCache.BUILDING_KIND_MALL
								|| objTemp.kind == GlobalCache.BUILDING_KIND_SUPERMARKET
								|| objTemp.kind == GlobalCache.BUILDING_KIND_FURNITURE) {
							if (GlobalCache.g_selectedCity_cn
									.equals(objTemp.city_name_zh)) {
								// "All Districts" is tested against the English district value,
								// but a specific district still matches on the Chinese name.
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

					// With no valid location, every row gets an empty dist string.
					String strDis;
					while (!dpQueue.isEmpty()) {
						BuildingInfoVO objTemp = dpQueue.poll();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("buildingid", objTemp.building_id);
						map.put("buildingname_cn", objTemp.building_name_zh);
						map.put("building_name_pinyin",
								objTemp.building_name_pinyin);
						map.put("building_name_en", objTemp.building_name_en);
						map.put("address_zh", objTemp.address_zh);
						map.put("address_pinyin", objTemp.address_pinyin);
						map.put("address_en", objTemp.address_en);
						strDis = "";
						map.put("dist", strDis);
						map.put("filesize",
								GlobalMethod.formatFileSize(objTemp.file_size));
						alMall.add(map);
					}
				}

			}
		}

		// A new adapter is built on each call and wired to handler, so its download and map events
		// come back into this activity.
		adapter = new BuildingAdapter(this, handler, alMall);
		lvMall.setAdapter(adapter);
		// 列表为空时显示提示文字
		if (alMall.size() > 0) {
			// INVISIBLE hides the prompt but keeps its layout space.
			tvMallPrompt.setVisibility(View.INVISIBLE);
		} else {
			tvMallPrompt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver from onCreate, so broadcasts stop reaching a destroyed
		// activity.
		this.unregisterReceiver(brUpdateList);
		super.onDestroy();
	}

}
