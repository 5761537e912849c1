/*
 * Builds and shows the list of railway-station maps for the selected city and district, taken from
 * the building entries cached in GlobalCache. Each time the screen resumes, and whenever an
 * ACTION_UPDATE_BUILDINGLIST broadcast arrives, initData rebuilds the rows and hands them to a new
 * BuildingAdapter. Rows are ordered by distance when a valid position is cached, or else by
 * Chinese or English name. The same broadcast receiver turns start/finish download broadcasts into
 * a loading dialog through handlerDownload. The adapter posts download-progress and map-opening
 * messages to handler, which updates the adapter's per-map progress bars and button flags and the
 * cached download state.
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
 * 显示火车站地图列表
 */
public class RailwayListActivity extends Activity {
	/**
	 * Registers the receiver for the three list broadcasts; the registration is paired with the
	 * unregister in onDestroy, so it lives for the whole activity lifetime rather than only while
	 * visible.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_railway_list);

		tvRailwayPrompt = (TextView)findViewById(R.id.tv_railway_prompt);
		lvRailway = (ListView)findViewById(R.id.lv_railway_list);
		
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("ACTION_UPDATE_BUILDINGLIST");
		iFilter.addAction("ACTION_START_DOWNLOAD_BUILDINGLIST");
		iFilter.addAction("ACTION_FINISH_DOWNLOAD_BUILDINGLIST");
		
		registerReceiver(brUpdateList, iFilter);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilding on every resume picks up any change made to GlobalCache (filter, city,
		// district, language, new entries) while another screen was in front.
		initData();
	}
	
	@Override
	protected void onStop() {
		// A dialog opened by a download or map-open message is closed when the activity leaves
		// view, and pd is cleared so the next message starts from no dialog.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
		
		super.onStop();
	}
	
	/**
	 * Fills alRailway with one map per matching station (id, names, addresses, display distance,
	 * formatted file size), then installs a fresh adapter and toggles the empty prompt. If the
	 * cache is empty, no rows are added and only the prompt is shown.
	 */
	private void initData() {
		// The list object is reused across calls and only emptied, so alRailway keeps pointing at
		// the same list after every rebuild.
		if (alRailway != null) {
			alRailway.clear();
		} else {
			alRailway = new ArrayList<Map<String, Object>>();
		}
		
		// 根据已有地图信息填充列表
		if (GlobalCache.g_mapBuildingInfoAll.size() > 0) {
			// 位置检测
			double dLatMine = 0.0, dLonMine = 0.0;
			if (GlobalCache.g_bdLoc != null) {
				// 此定位系统获得的坐标系为百度坐标系
				dLatMine = GlobalCache.g_bdLoc.getLatitude();
				dLonMine = GlobalCache.g_bdLoc.getLongitude();
			}
			
			// 位置有效时，根据距离进行排序
			if (GlobalMethod.isLatLonValid(dLatMine, dLonMine)) {
				// 离我最近的地图优先显示
				PriorityQueue<BuildingInfoVO> dpQueue = new PriorityQueue<BuildingInfoVO>(1, BuildingInfoVO.disComparator);
				
				// Every cache entry goes through two gates in turn: the optional name filter, then
				// the station/city/district match; only entries passing both enter the heap.
				Set<String> keys = GlobalCache.g_mapBuildingInfoAll.keySet();
				for (String key : keys) {
					BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll.get(key);
					
					// 如果设定了过滤条件，需要满足过滤条件的才加入集合
					if (GlobalCache.g_buildingNameFilter != null && !"".equals(GlobalCache.g_buildingNameFilter)) {
						// The filter is a case-sensitive substring test on the Chinese name when
						// the language is "zh", or on the English name otherwise; an entry with a
						// null name in that language never passes a non-empty filter.
						boolean bFlagFilter = false;
						if (GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)) {
							if (objTemp.building_name_zh != null && objTemp.building_name_zh.contains(GlobalCache.g_buildingNameFilter)) {
								bFlagFilter = true;
							}
						} else {
							if (objTemp.building_name_en != null && objTemp.building_name_en.contains(GlobalCache.g_buildingNameFilter)) {
								bFlagFilter = true;
							}
						}
						
						if (!bFlagFilter) {
							continue;
						}
					}
					
					boolean bFlagGo = false;
					
					// Only railway-station entries whose Chinese city name equals the selected
					// city qualify. The district is matched on admin_name_zh against the Chinese
					// district selection in both languages; only the "all districts" wildcard
					// check uses the language-specific selection.
					if (objTemp.kind == GlobalCache.BUILDING_KIND_RAILWAYSTATION && GlobalCache.g_selectedCity_cn.equals(objTemp.city_name_zh)) {
						if (GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)) {
							if (GlobalCache.g_selectedDistrict_cn.equals("所有区域") || GlobalCache.g_selectedDistrict_cn.equals(objTemp.admin_name_zh)) {
								bFlagGo = true;	
							}
						} else {
							if (GlobalCache.g_selectedDistrict_en.equals("All Districts") || GlobalCache.g_selectedDistrict_cn.equals(objTemp.admin_name_zh)) {
								bFlagGo = true;	
							}
						}				
					}
					
					if (bFlagGo) {
						// Distance is written on a newly built object, so the dist field of the
						// entry held in GlobalCache is not set here.
						BuildingInfoVO objNew = new BuildingInfoVO(objTemp);

						// 计算距离
						double dDis = CalcDistance.DistanceCalculation(
								dLonMine, dLatMine, objNew.lon, objNew.lat);
						objNew.dist = dDis;
						
						dpQueue.add(objNew);
					}
				}
				
				// 从最小堆中将数据取出来放到列表中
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
					// The test is strictly greater than 300, so a distance of exactly 300 counts
					// as nearby: 250 shows the loc_nearby text, while 1200 goes through
					// GlobalMethod.formatDist.
					String strDis = "";
					// 距离不超过300米，认为在我身边
					if (objTemp.dist > 300) {
						strDis = GlobalMethod.formatDist(objTemp.dist);
					} else {
						strDis = getResources().getString(R.string.loc_nearby);
					}
					map.put("dist", strDis);
					// Every row gets the formatted file size whichever ordering branch built it.
					map.put("filesize", GlobalMethod.formatFileSize(objTemp.file_size));
					alRailway.add(map);
				}
			} else {
				// 未获取到我的位置，按名称排序显示
				if (GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)) {
					// Without a usable position, Chinese-language rows are ordered by
					// chineseComparator, and no distance is computed.
					PriorityQueue<BuildingInfoVO> dpQueue = new PriorityQueue<BuildingInfoVO>(1, BuildingInfoVO.chineseComparator);

					Set<String> keys = GlobalCache.g_mapBuildingInfoAll.keySet();
					for (String key : keys) {
						BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll.get(key);
						
						// 如果设定了过滤条件，需要满足过滤条件的才加入集合
						if (GlobalCache.g_buildingNameFilter != null && !"".equals(GlobalCache.g_buildingNameFilter)) {
							boolean bFlagFilter = false;
							if (GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)) {
								if (objTemp.building_name_zh != null && objTemp.building_name_zh.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							} else {
								if (objTemp.building_name_en != null && objTemp.building_name_en.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							}
							
							if (!bFlagFilter) {
								continue;
							}
						}
						
						boolean bFlagGo = false;
						
						if (objTemp.kind == GlobalCache.BUILDING_KIND_RAILWAYSTATION && GlobalCache.g_selectedCity_cn.equals(objTemp.city_name_zh)) {
							// In this Chinese-language branch, only the Chinese wildcard "所有区域"
							// selects every district.
							if (GlobalCache.g_selectedDistrict_cn.equals("所有区域") || GlobalCache.g_selectedDistrict_cn.equals(objTemp.admin_name_zh)) {
								bFlagGo = true;	
							}
						}
						
						if (bFlagGo) {
							BuildingInfoVO objNew = new BuildingInfoVO(objTemp);
							dpQueue.add(objNew);
						}
					}
					
					// 从最小堆中将数据取出来放到列表中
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
						// No position is known, so the distance field is left as an empty string
						// instead of a formatted value.
						map.put("dist", "");
						map.put("filesize", GlobalMethod.formatFileSize(objTemp.file_size));
						alRailway.add(map);
					}	
				} else {
					// 按英文名称排序
					PriorityQueue<BuildingInfoVO> dpQueue = new PriorityQueue<BuildingInfoVO>(1, BuildingInfoVO.englishComparator);

					// Same gates as the distance branch, but entries are ordered by
					// englishComparator and carry no distance.
					Set<String> keys = GlobalCache.g_mapBuildingInfoAll.keySet();
					for (String key : keys) {
						BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll.get(key);
						
						// 如果设定了过滤条件，需要满足过滤条件的才加入集合
						if (GlobalCache.g_buildingNameFilter != null && !"".equals(GlobalCache.g_buildingNameFilter)) {
							boolean bFlagFilter = false;
							if (GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)) {
								if (objTemp.building_name_zh != null && objTemp.building_name_zh.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							} else {
								if (objTemp.building_name_en != null && objTemp.building_name_en.contains(GlobalCache.g_buildingNameFilter)) {
									bFlagFilter = true;
								}
							}
							
							if (!bFlagFilter) {
								continue;
							}
						}
						
						boolean bFlagGo = false;
						
						if (objTemp.kind == GlobalCache.BUILDING_KIND_RAILWAYSTATION && GlobalCache.g_selectedCity_cn.equals(objTemp.city_name_zh)) {
							// In the English branch, the wildcard is checked on the English
							// district selection, while a specific district is still matched
							// through the Chinese names.
							if (GlobalCache.g_selectedDistrict_en.equals("All Districts") || GlobalCache.g_selectedDistrict_cn.equals(objTemp.admin_name_zh)) {
								bFlagGo = true;	
							}
						}
						
						if (bFlagGo) {
							BuildingInfoVO objNew = new BuildingInfoVO(objTemp);
							dpQueue.add(objNew);
						}
					}
					
					// 从最小堆中将数据取出来放到列表中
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
						map.put("filesize", GlobalMethod.formatFileSize(objTemp.file_size));
						alRailway.add(map);
					}	
				}
			}
		}
		
		// A new adapter is built on every rebuild and given handler, so the adapter's download and
		// map-open messages come back to this activity.
		adapter = new BuildingAdapter(RailwayListActivity.this, handler, alRailway);
		lvRailway.setAdapter(adapter);	
		
		// 如果地图列表为空，显示提示
		if (alRailway.size() > 0) {
			// INVISIBLE rather than GONE keeps the prompt's layout space when rows exist.
			tvRailwayPrompt.setVisibility(View.INVISIBLE);
		} else {
			tvRailwayPrompt.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Balances the registration in onCreate; the receiver must not be unregistered twice or
		// before being registered.
		unregisterReceiver(brUpdateList);
	}

	/**
	 * Prompt shown only when the rebuilt list has no rows.
	 */
	private TextView tvRailwayPrompt = null;
	// 列表视图
	private ListView lvRailway = null;
	// 往列表中填充数据
	private ArrayList<Map<String, Object>> alRailway = null;
	// 列表数据适配器
	private BuildingAdapter adapter = null;
	// 加载中提示框
	private ProgressDialog pd = null;
	
	/**
	 * 地图列表更新及下载状态广播
	 */
	private BroadcastReceiver brUpdateList = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Start and finish actions are not handled here directly but posted to handlerDownload
			// as what 0 and 1, so the dialog logic lives in one place.
			String action = intent.getAction();
			
			if ("ACTION_UPDATE_BUILDINGLIST".equals(action)) {
				// 更新完数据后再重新初始化列表
				initData();
				// Runs on the adapter just created by initData, whose data is alRailway.
				adapter.notifyDataSetChanged();
			} else if ("ACTION_START_DOWNLOAD_BUILDINGLIST".equals(action)) {
				// 显示加载列表中提示
				handlerDownload.sendEmptyMessage(0);
			} else if ("ACTION_FINISH_DOWNLOAD_BUILDINGLIST".equals(action)) {
				// 隐藏加载列表中提示
				handlerDownload.sendEmptyMessage(1);
			}
		}
	};
	
	/**
	 * what 0 opens a blank indeterminate loading dialog; 1 and any other value only close the
	 * current one.
	 */
	private Handler handlerDownload = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Any dialog already showing is closed first, so pd refers to at most one open
				// dialog.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}

				// Empty title and message with indeterminate progress; the extra show call acts on
				// the dialog that ProgressDialog.show has already displayed.
				pd = ProgressDialog.show(RailwayListActivity.this,
						"", "", true);
				pd.show();
				break;
			case 1:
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
	 * 下载进度及打开地图的消息处理
	 */
	private Handler handler = new Handler() {

		// Handles messages from BuildingAdapter: download preparation, progress, success and
		// failure, and the start and failure of opening a map. The adapter's per-map widgets and
		// flags are keyed by map id string.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BuildingAdapter.HANDLER_DOWNLOAD_PREPARE:
				BuildingAdapter.MsgData mbegain = (BuildingAdapter.MsgData) msg.obj;
				// Progress bars are updated only when the message names a map whose bar the
				// adapter currently holds; otherwise the message only triggers the refresh at the
				// end.
				if (mbegain != null && mbegain.strMapID != null && adapter.mProgressBars.containsKey(mbegain.strMapID) && adapter.mProgressBars.get(mbegain.strMapID) != null) {
					// 更新UI
					adapter.mProgressBars.get(mbegain.strMapID).setVisibility(View.VISIBLE);
					// 设置最大和最初的进度
					adapter.mProgressBars.get(mbegain.strMapID).setMax(mbegain.fullSize);
					adapter.mProgressBars.get(mbegain.strMapID).setProgress(0);
				}
				break;
			case BuildingAdapter.HANDLER_DOWNLOAD_WORK:
				BuildingAdapter.MsgData mupdate = (BuildingAdapter.MsgData) msg.obj;
				if (mupdate != null && mupdate.strMapID != null && adapter.mProgressBars.containsKey(mupdate.strMapID) && adapter.mProgressBars.get(mupdate.strMapID) != null) {
					// 更新进度条
					int MaxRange = adapter.mProgressBars.get(mupdate.strMapID).getMax();
					if (mupdate.downloadSize <= MaxRange) {
						adapter.mProgressBars.get(mupdate.strMapID).setProgress(mupdate.downloadSize);
					} else {
						adapter.mProgressBars.get(mupdate.strMapID).setProgress(MaxRange);
					}
				}
				break;
			case BuildingAdapter.HANDLER_DOWNLOAD_OK:
				// 修改状态，让下载进度条消失，让删除按钮出现
				BuildingAdapter.MsgData mfinish = (BuildingAdapter.MsgData) msg.obj;
				// The bar is hidden and the flags flipped so that, when the adapter redraws, the
				// row shows the delete button instead of download.
				if (mfinish != null && mfinish.strMapID != null) {
					// 更新UI
					if (adapter.mProgressBars.get(mfinish.strMapID) != null)
						adapter.mProgressBars.get(mfinish.strMapID).setVisibility(View.GONE);
					adapter.showProgressBar.put(mfinish.strMapID, false);
					adapter.showDownloadBtn.put(mfinish.strMapID, false);
					adapter.showDeleteBtn.put(mfinish.strMapID, true);
					
					// 仅更新现在有的地图列表就可以了
					if (GlobalCache.g_mapBuildingInfoAll.containsKey(mfinish.strMapID)) {
						// Only entries still present in the cache are marked downloaded; an id
						// absent from the cache changes only the adapter flags.
						GlobalCache.g_mapBuildingInfoAll.get(mfinish.strMapID).downloadFlag = true;
						
						// 增量版本更新
						if (GlobalCache.g_mapBuildingInfoUpdate.containsKey(mfinish.strMapID)) {
							// If a newer version was pending for this map, that version becomes
							// the cached one and the pending entry is removed, so the map is no
							// longer listed as needing an update.
							GlobalCache.g_mapBuildingInfoAll.get(mfinish.strMapID).version = new String(GlobalCache.g_mapBuildingInfoUpdate.get(mfinish.strMapID).version);
							GlobalCache.g_mapBuildingInfoUpdate.remove(mfinish.strMapID);
						}
					}					
				}
				// 下载完成的提示，在消失进度条后进行
				Toast.makeText(RailwayListActivity.this, 
						RailwayListActivity.this.getResources().getString(R.string.toast_map_download_success), 
				        Toast.LENGTH_SHORT).show();
				break;
			case BuildingAdapter.HANDLER_DOWNLOAD_ERROR:
				// 修改状态，让下载进度条消失，让下载按钮重新出现
				BuildingAdapter.MsgData mfail = (BuildingAdapter.MsgData) msg.obj;
				if (mfail != null && mfail.strMapID != null) {
					// 更新UI
					if (adapter.mProgressBars.get(mfail.strMapID) != null)
						adapter.mProgressBars.get(mfail.strMapID).setVisibility(View.GONE);
					adapter.showProgressBar.put(mfail.strMapID, false);
					adapter.showDownloadBtn.put(mfail.strMapID, true);
					
					// 检查下载目录中是否已有地图文件
					String strFilePath = GlobalMethod.getDownloadPath(getApplicationContext());
					strFilePath += File.separator + mfail.strMapID + ".nim";
					File file = new File(strFilePath);
					if (file.exists()) {
						// 说明以前就已经下载好了，显示删除按钮
						adapter.showDeleteBtn.put(mfail.strMapID, true);
						
						// 仅更新现在有的地图列表就可以了
						if (GlobalCache.g_mapBuildingInfoAll.containsKey(mfail.strMapID)) {
							GlobalCache.g_mapBuildingInfoAll.get(mfail.strMapID).downloadFlag = true;
						}
					} else {
						// 实际上未成功下载好
						adapter.showDeleteBtn.put(mfail.strMapID, false);
						
						// 仅更新现在有的地图列表就可以了
						if (GlobalCache.g_mapBuildingInfoAll.containsKey(mfail.strMapID)) {
							GlobalCache.g_mapBuildingInfoAll.get(mfail.strMapID).downloadFlag = false;
						}
					}
				}
				// 下载失败的提示，在消失进度条后进行
				Toast.makeText(RailwayListActivity.this, 
						RailwayListActivity.this.getResources().getString(R.string.toast_map_download_failed), 
				        Toast.LENGTH_SHORT).show();
				break;
			// Replaces any open dialog with an indeterminate "opening map" dialog; the error cases
			// below close it.
			case BuildingAdapter.HANDLER_SEEMAP_START:				
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}

				pd = ProgressDialog.show(RailwayListActivity.this,
						"", RailwayListActivity.this.getResources().getString(R.string.pd_opening_map), true);
				pd.show();
				break;
			case BuildingAdapter.HANDLER_SEEMAP_ERROR:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				
				// The OK button's listener does nothing beyond the dialog closing itself.
				AlertDialog.Builder builder1 = new AlertDialog.Builder(RailwayListActivity.this);  
		        builder1.setTitle(R.string.dlg_tip);
		        builder1.setMessage(R.string.dlg_msg_please_download_data);
		        builder1.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {  
		            @Override  
		            public void onClick(DialogInterface dialog, int which) {
		            } 
		        });
		        builder1.create().show();  
				break;
			case BuildingAdapter.HANDLER_SEEMAP_DATA_ERROR:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}

				AlertDialog.Builder builder2 = new AlertDialog.Builder(RailwayListActivity.this);  
		        builder2.setTitle(R.string.dlg_tip);
		        builder2.setMessage(R.string.dlg_msg_download_data_error);
		        builder2.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {  
		            @Override  
		            public void onClick(DialogInterface dialog, int which) {
		            } 
		        });
		        builder2.create().show();  
				break;
			default:
				break;
			}

			// Runs after every message, including unknown ones, so adapter must already have been
			// set by initData before the adapter can post anything.
			adapter.notifyDataSetChanged();
		}
	};
}
