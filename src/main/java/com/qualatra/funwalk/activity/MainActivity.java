/*
 * Runs the app's main tabbed screen: three child activities for malls, airports and railway
 * stations, plus a top bar with city and district pickers, a search box, a location label and an
 * overflow menu. It talks to the tabs through "ACTION_UPDATE_BUILDINGLIST" broadcasts and static
 * fields in GlobalCache such as the name filter, the selected tab and the selected city and
 * district names. On creation it picks a city, then a background thread fetches that city's
 * buildings and merges them into GlobalCache and the local database. Background threads report
 * back to the main thread through two Handlers, one for logon results and one for the app update
 * check, download and install.
 */
package com.qualatra.funwalk.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.db.MyDBHelper;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.funwalk.util.http.SyncHttp;
import com.qualatra.funwalk.util.widget.CustomEditText;
import com.qualatra.funwalk.vo.AdminInfo;
import com.qualatra.funwalk.vo.BuildingInfoVO;
import com.qualatra.indoormap.common.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends TabActivity {

	private TabHost tabHost = null;
	private RadioGroup radioGroup = null;
	private TextView tvCity = null;
	private TextView tvDistrict = null;
	private TextView tvLocation = null;
	private ImageButton ibtnLocate = null;
	
	private ImageButton ibtnMore = null;
	private RelativeLayout rlTopBar = null;

	private CustomEditText etSearch = null;
	
	private PopupWindow popMore = null;
	private List<Map<String, Object>> listMore = new ArrayList<Map<String, Object>>();
	/**
	 * Set to true when moreListener shows the popup, and set back to false when the popup is
	 * closed through the button or a menu item.
	 */
	private boolean bFlagMore = false;
	private View layoutMore = null;
	private ListView menulistMore = null;

	/**
	 * Time in milliseconds of the last back press that did not quit. A second back press within
	 * 3000 ms of it quits the app.
	 */
	private long m_ts_quit = 0;
	/**
	 * Time in milliseconds of the last locate click that was acted on. Clicks within 3000 ms of it
	 * are ignored.
	 */
	private long m_ts_positioning = 0;

	/**
	 * Screen width in pixels. When the language is not "zh", the overflow popup width is derived
	 * from it.
	 */
	private int m_screenWidth = 0;
	
	private SharedPreferencesHelper sp = null;

	/**
	 * Filled in the same order as the city dialog's item names, so the clicked index maps straight
	 * back to its AdminInfo.
	 */
	private LinkedList<AdminInfo> m_cityList = new LinkedList<AdminInfo>();
	/**
	 * Filled in the same order as the district names. When the dialog adds "All Districts" at the
	 * front, dialog index n matches entry n - 1 here.
	 */
	private LinkedList<AdminInfo> m_districtList = new LinkedList<AdminInfo>();
	/**
	 * Stays null until initCityList picks a city. While it is null, the district picker and the
	 * building request do nothing.
	 */
	private String m_selectedCityCode = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		// Preferences store that holds the saved account name and password and the last server app
		// version seen ("LatestAppVer").
		sp = new SharedPreferencesHelper(this, "NavInfoIndoormapConfig");

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        m_screenWidth = metric.widthPixels;  // 屏幕宽度（像素）
        
		// Called before anything below reads GlobalCache.
		GlobalCache.reset();
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE_BAIDULOC");
        // Registered here and unregistered in onDestroy. The two calls must stay paired.
        registerReceiver(brUpdateLoc, intentFilter);
		
		// Asks for a location only when there is no usable cached address. An empty address or the
		// literal text "null" counts as none.
		if(GlobalCache.g_bdLoc == null || "".equals(GlobalCache.g_bdLoc.getAddrStr()) || "null".equalsIgnoreCase(GlobalCache.g_bdLoc.getAddrStr())){
			GlobalMethod.getBDLocation(getApplication());
		}
		
		// ----------初始化TabHost------------
		tabHost = this.getTabHost();
		
		// Each tab hosts a child activity. The tab tag is the same string as its label, and
		// setCurrentTabByTag relies on that.
		Intent intent = new Intent().setClass(this, MallListActivity.class);
		TabHost.TabSpec spec = tabHost.newTabSpec(getResources().getString(R.string.tab_item_mall)).setIndicator(getResources().getString(R.string.tab_item_mall)).setContent(intent);
		tabHost.addTab(spec);

		
		intent = new Intent().setClass(this, AirportListActivity.class);
		spec = tabHost.newTabSpec(getResources().getString(R.string.tab_item_airport)).setIndicator(getResources().getString(R.string.tab_item_airport)).setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, RailwayListActivity.class);
		spec = tabHost.newTabSpec(getResources().getString(R.string.tab_item_railway)).setIndicator(getResources().getString(R.string.tab_item_railway)).setContent(intent);
		tabHost.addTab(spec);
		
		// Restores the last chosen tab from GlobalCache.g_selectedBuildingTab: 0 is mall, 1 is
		// airport, 2 is railway. Any other value falls back to mall.
		switch(GlobalCache.g_selectedBuildingTab){
			case 0:
				tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_item_mall));
				break;
			case 1:
				tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_item_airport));
				break;
			case 2:
				tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_item_railway));
				break;
			default:
				tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_item_mall));
				break;
		}
		
		radioGroup = (RadioGroup) findViewById(R.id.map_tab_group);
		// Besides switching tabs, writes the chosen index back to GlobalCache so the next onCreate
		// restores it.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
					case R.id.map_tab_mall:
						tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_item_mall));
						GlobalCache.g_selectedBuildingTab = 0;
						break;
					case R.id.map_tab_airport:
						tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_item_airport));
						GlobalCache.g_selectedBuildingTab = 1;
						break;
					case R.id.map_tab_railway:
						tabHost.setCurrentTabByTag(getResources().getString(R.string.tab_item_railway));
						GlobalCache.g_selectedBuildingTab = 2;
						break;
	                default:
	                    break;
				}
			}
        });
		
		
		ibtnLocate = (ImageButton) findViewById(R.id.img_btn_locate);
		ibtnLocate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				long lTemp = System.currentTimeMillis();
				// Throttle. With accepted clicks at 10000 ms and a new click at 12000 ms, the
				// difference is 2000, which is not over 3000, so nothing happens.
				if (lTemp - m_ts_positioning > 3000L) {
					GlobalMethod.getBDLocation(getApplication());
					tvLocation.setText(getResources().getString(R.string.tv_positioning));
					m_ts_positioning = lTemp;
				}
			}
		});
		
		etSearch = (CustomEditText) findViewById(R.id.et_search);
		// The watcher is attached before the text is cleared, so the clear goes through
		// onTextChanged and resets the shared name filter too.
		etSearch.addTextChangedListener(textWatcher);
		etSearch.setText("");
		
		rlTopBar = (RelativeLayout) findViewById(R.id.rl_topbar);
		ibtnMore = (ImageButton) findViewById(R.id.img_btn_more);
		ibtnMore.setOnClickListener(moreListener);
		
		tvCity = (TextView) findViewById(R.id.tv_city);
		tvCity.setOnClickListener(cityListener);
		tvDistrict = (TextView) findViewById(R.id.tv_district);
		tvDistrict.setOnClickListener(districtListener);
		
		tvLocation = (TextView) findViewById(R.id.tv_location);
		// tvLocation has to be assigned before this call.
		setLocText();
		
		// Order matters here. initCityList sets m_selectedCityCode, and initDistrictList reads it.
		// Both write to tvCity and tvDistrict, which were found above.
		initMoreList();
		initCityList();
		initDistrictList();
		
		// Tells the tabs to refresh with the state set up so far, then fetches buildings for the
		// chosen city if there is one.
		sendBroadcast(new Intent("ACTION_UPDATE_BUILDINGLIST"));
		if(m_selectedCityCode != null) {
			requestBuildingList(m_selectedCityCode);
		}
		
		// =========启动时自动检查更新=========
		startCheckUpdate();
	}

	/**
	 * Only onTextChanged does any work. The other two callbacks are empty on purpose.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//更新内存中的内容
			GlobalCache.g_buildingNameFilter = etSearch.getText().toString().trim();
			// The tabs re-filter on every keystroke, using the trimmed text stored just above.
			sendBroadcast(new Intent("ACTION_UPDATE_BUILDINGLIST"));
		}
	};
	
	/**
	 * Only registered for "ACTION_UPDATE_BAIDULOC". Location updates are stopped once a result
	 * arrives, and then the location label is refreshed.
	 */
	private BroadcastReceiver brUpdateLoc = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
            if ("ACTION_UPDATE_BAIDULOC".equals(action)) {
            	GlobalMethod.stopBDLocation();
            }
            setLocText();
        }
    };

	/**
	 * Toggles the overflow popup. Every time it opens, the layout, adapter and PopupWindow are
	 * built again from listMore.
	 */
	private View.OnClickListener moreListener = new View.OnClickListener() {

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public void onClick(View v) {

			if (bFlagMore && popMore != null & popMore.isShowing()) {
				bFlagMore = false;
				popMore.dismiss();
			} else {
				layoutMore = getLayoutInflater().inflate(R.layout.pop_menulist_more, null);
				menulistMore = (ListView) layoutMore.findViewById(R.id.menulist_more);

				// Binds each map's "itemImg" and "itemName" entries from listMore to the icon and
				// text views of a row.
				SimpleAdapter listAdapter = new SimpleAdapter(
						MainActivity.this, listMore, R.layout.pop_menuitem_more,
						new String[] { "itemImg", "itemName" }, new int[] {
								R.id.menuitem_img, R.id.menuitem_name });

				menulistMore.setAdapter(listAdapter);
				menulistMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						
						// Positions follow the order in which initMoreList adds items, so any
						// reordering there has to be repeated here.
						switch (arg2) {
							case 0:	// 系统语言
								startActivity(new Intent().setClass(MainActivity.this, LanguageActivity.class));
								// Closes this screen after launching the language screen, so it is
								// not kept behind it.
								finish();
								break;
							case 1: // 用户信息
								if (GlobalMethod.isNetworkAvailable(MainActivity.this)) {
									// With both a saved name and a saved password, it logs on in
									// the background and opens user info on success. Otherwise it
									// opens the login screen.
									if (sp != null && sp.getValue("AccountName") != null
											&& !"".equals(sp.getValue("AccountName"))
											&& sp.getValue("AccountPassword") != null
											&& !"".equals(sp.getValue("AccountPassword"))) {
										userLogon();
									} else {
										startActivity(new Intent().setClass(MainActivity.this, LoginActivity.class));
									}
								} else {
									Toast.makeText(MainActivity.this, getResources().getString(R.string.toast_msg_no_network), Toast.LENGTH_SHORT).show();
								}
								break;
							case 2: // 设置
								startActivity(new Intent().setClass(MainActivity.this, SettingActivity.class));
								break;
							case 3: // 退出
								GlobalMethod.quitApp(getApplication());
								finish();
								break;
						}

						// Closes the popup after any item is handled, unless the activity has
						// already finished.
						if (bFlagMore && popMore != null & popMore.isShowing()) {
							bFlagMore = false;
							popMore.dismiss();
						}
					}
				});

				// Popup width in pixels. The default is 200. For "zh" it is the city label width
				// plus 10. Otherwise it is the screen width / 2.5, so 1080 px gives 432.
				int iWid = 200;
				if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
					iWid = tvCity.getWidth() + 10;
				}else if(m_screenWidth > 0){
					iWid = (int)(m_screenWidth/2.5);
				}
				popMore = new PopupWindow(layoutMore, iWid,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				// A colour with zero alpha, so the popup background is fully transparent.
				ColorDrawable cd = new ColorDrawable(0x000000);
				popMore.setBackgroundDrawable(cd);
				popMore.setAnimationStyle(R.style.PopupAnimation);
				popMore.update();
				popMore.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				popMore.setTouchable(true);

				popMore.setOutsideTouchable(true);
				popMore.setFocusable(true);

				int iTopWidth = rlTopBar.getWidth();
				// The x offset right-aligns the popup under the top bar. With a 1080 px bar and a
				// 432 px popup, the offset is 648.
				popMore.showAsDropDown(rlTopBar, iTopWidth - iWid, 0);

				bFlagMore = true;
				popMore.setTouchInterceptor(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// A touch outside closes the popup but leaves bFlagMore set. The next
						// button press still reopens it, because the toggle also checks isShowing.
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							popMore.dismiss();
							return true;
						}

						return false;
					}
				});
			}
		}

	};	
	
	/**
	 * Lists only city codes from g_mapCityInfo that also have an AdminInfo entry. Names are
	 * Chinese or English depending on g_selected_lang. Nothing happens when there are no cities.
	 */
	private View.OnClickListener cityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(GlobalCache.g_mapCityInfo.isEmpty()){
				return;
			}
			
			m_cityList.clear();
			
			LinkedList<String> alCityNames = new LinkedList<String>();

			Set<String> setCityCodes = GlobalCache.g_mapCityInfo.keySet();
			for(String cityCode : setCityCodes){
				if(GlobalCache.g_mapAdminInfo.containsKey(cityCode)) {
					AdminInfo info = GlobalCache.g_mapAdminInfo.get(cityCode);
					if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
						alCityNames.add(info.adminNameZH);
					}else{
						alCityNames.add(info.adminNameEN);
					}
					
					// Added at the same position as its name, which onSelectCity relies on.
					m_cityList.add(info);
				}
			}
			
			if(!alCityNames.isEmpty()){
				String[] choices = alCityNames.toArray(new String[alCityNames.size()]);
				AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
										.setIcon(android.R.drawable.btn_star)
										.setTitle(getResources().getString(R.string.dlg_tip_choose_city))
										.setItems(choices, onSelectCity)
										.create();
				dialog.show();
			}
		}
	};
	
	private DialogInterface.OnClickListener onSelectCity = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Does nothing if the index is out of range, if no city was selected before, or if the
			// current city is chosen again.
			if(m_cityList.size() > which){
				AdminInfo info = m_cityList.get(which);
				if(m_selectedCityCode != null && !m_selectedCityCode.equals(info.adminCode)){
					m_selectedCityCode = info.adminCode;
					// Switching city resets the district to that city's default and fetches the
					// new city's buildings. requestBuildingList skips cities it has already
					// fetched successfully.
					initCityList();
					initDistrictList();
					sendBroadcast(new Intent("ACTION_UPDATE_BUILDINGLIST"));
					
					requestBuildingList(m_selectedCityCode);
				}
			}
		}
	};

	private View.OnClickListener districtListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Without a selected city there are no districts to list.
			if(m_selectedCityCode == null) {
				return;
			}
			
			// g_mapCityInfo maps a city code to its list of district codes.
			List<String> listDistrictCode = GlobalCache.g_mapCityInfo.get(m_selectedCityCode);
			if(listDistrictCode.isEmpty()){
				return;
			}

			m_districtList.clear();
			LinkedList<String> alDistrictNames = new LinkedList<String>();
			for(String districtCode : listDistrictCode){
				if(GlobalCache.g_mapAdminInfo.containsKey(districtCode)) {
					AdminInfo info = GlobalCache.g_mapAdminInfo.get(districtCode);
					if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
						alDistrictNames.add(info.adminNameZH);
					}else{
						alDistrictNames.add(info.adminNameEN);
					}
					
					m_districtList.add(info);
				}
			}
			
			// With two or more districts, an "All Districts" entry goes first, in the current
			// language. Every real district then sits one place later in the dialog than in
			// m_districtList.
			if(alDistrictNames.size() > 1){
				if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
					alDistrictNames.addFirst("所有区域");
				}else{
					alDistrictNames.addFirst("All Districts");
				}
			}

			if(!alDistrictNames.isEmpty()){
				String[] choices = alDistrictNames.toArray(new String[alDistrictNames.size()]);
				AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
						.setIcon(android.R.drawable.btn_star)
						.setTitle(getResources().getString(R.string.dlg_tip_choose_district))
						.setItems(choices, onSelectDistrict)
						.create();
				dialog.show();
			}
		}
	};
	
	private DialogInterface.OnClickListener onSelectDistrict = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Example: with districts [A, B, C] the dialog shows [All, A, B, C]. which = 0 selects
			// all, and which = 2 gives m_districtList.get(1), which is B.
			if(m_districtList.size() > 1){
				if(which == 0){
					// The Chinese name is the key for detecting a change. The English name is
					// updated alongside it.
					if(!GlobalCache.g_selectedDistrict_cn.equals("所有区域")){						
						GlobalCache.g_selectedDistrict_cn = "所有区域";
						GlobalCache.g_selectedDistrict_en = "All Districts";
						
						if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
							tvDistrict.setText("所有区域");
						}else{
							tvDistrict.setText("All Districts");
						}
						
						sendBroadcast(new Intent("ACTION_UPDATE_BUILDINGLIST"));
					}
				} else {
					AdminInfo info = m_districtList.get(which - 1);
					if(!GlobalCache.g_selectedDistrict_cn.equals(info.adminNameZH)){						
						GlobalCache.g_selectedDistrict_cn = info.adminNameZH;
						GlobalCache.g_selectedDistrict_en = info.adminNameEN;
						
						if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
							tvDistrict.setText(info.adminNameZH);
						}else{
							tvDistrict.setText(info.adminNameEN);
						}
						
						sendBroadcast(new Intent("ACTION_UPDATE_BUILDINGLIST"));
					}
				}
			}else if(m_districtList.size() == 1){
				// With a single district there is no "All" entry, so the dialog index maps
				// directly.
				AdminInfo info = m_districtList.get(which);
				if(!GlobalCache.g_selectedDistrict_cn.equals(info.adminNameZH)){						
					GlobalCache.g_selectedDistrict_cn = info.adminNameZH;
					GlobalCache.g_selectedDistrict_en = info.adminNameEN;
					
					if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
						tvDistrict.setText(info.adminNameZH);
					}else{
						tvDistrict.setText(info.adminNameEN);
					}
					
					sendBroadcast(new Intent("ACTION_UPDATE_BUILDINGLIST"));
				}
			}
		}
	};
	
	/**
	 * 设置定位文本
	 */
	private void setLocText(){
		// With no address, the label shows only its prefix text. Otherwise it shows the prefix
		// followed by the trimmed address.
		if(GlobalCache.g_bdLoc == null || GlobalCache.g_bdLoc.getAddrStr() == null || "".equals(GlobalCache.g_bdLoc.getAddrStr().trim())){
			tvLocation.setText(getResources().getString(R.string.text_cur_position));
		}else{
			String strTemp = GlobalCache.g_bdLoc.getAddrStr().trim();
			if(strTemp == null || "".equals(strTemp)) {
				return;
			}
			
			// The tabs are told to refresh only when the address differs from the one stored last
			// time.
			if(GlobalCache.g_userAddress == null || !strTemp.equals(GlobalCache.g_userAddress)){
				sendBroadcast(new Intent("ACTION_UPDATE_BUILDINGLIST"));
			}
			
			GlobalCache.g_userAddress = strTemp;
			
			tvLocation.setText( getResources().getString(R.string.text_cur_position) + strTemp);
			
			// Uploads the position. uploadUserPos posts at most once per run, once it has
			// succeeded.
			uploadUserPos();
		}
	}
	
	/**
	 * 静默上传用户位置信息（上传成功后不再重复上传）
	 */
	private void uploadUserPos(){
		// g_flagUploadUserLoc is set only after the post returns without an exception. A failed or
		// offline attempt therefore lets a later call try again.
		if(GlobalCache.g_bdLoc == null || GlobalCache.g_flagUploadUserLoc){
			return;
		}
		
		// The network call runs off the main thread. Its failures are only logged.
		new Thread(){
			public void run(){
				try{
					if(GlobalMethod.isNetworkAvailable(MainActivity.this)){
						JSONObject param = GlobalMethod.getBasicInfo_Json();
						
						// Sends an empty user name when no account is saved.
						if(sp.getValue("AccountName") != null && !"".equals(sp.getValue("AccountName"))) {
							param.put("user_name", sp.getValue("AccountName"));
						} else {
							param.put("user_name", "");
						}

						param.put("user_lat", String.valueOf(GlobalCache.g_bdLoc.getLatitude()));
						param.put("user_lon", String.valueOf(GlobalCache.g_bdLoc.getLongitude()));
						param.put("user_city", GlobalCache.g_bdLoc.getCity());
						param.put("user_address", GlobalCache.g_bdLoc.getAddrStr());
						param.put("ts", System.currentTimeMillis());
						param.put("type", "3");
						// The JSON is encoded as UTF-8 bytes, passed through GlobalMethod.zip and
						// posted as the request body.
						SyncHttp.postRequest("http://www.indoor-app.example:8080/IndoorMapServer/fbs?", GlobalMethod.zip(param.toString().getBytes("UTF-8")));
						
						GlobalCache.g_flagUploadUserLoc = true;
					}
				}catch(Exception ex){
					LogPrint.print(ex);
				}
			}
		}.start();
	}
	
	/**
	 * Builds the four overflow entries. Their order fixes the positions that the menu's
	 * onItemClick switches on.
	 */
	private void initMoreList() {
		listMore.clear();
		
		HashMap<String, Object> mapMore1 = new HashMap<String, Object>();
		mapMore1.put("itemName", getResources().getString(R.string.more_pop_lang));
		mapMore1.put("itemImg", R.drawable.more_lang);
		listMore.add(mapMore1);

		HashMap<String, Object> mapMore2 = new HashMap<String, Object>();
		mapMore2.put("itemName", getResources().getString(R.string.more_pop_account));
		mapMore2.put("itemImg", R.drawable.more_account);
		listMore.add(mapMore2);

		HashMap<String, Object> mapMore3 = new HashMap<String, Object>();
		mapMore3.put("itemName", getResources().getString(R.string.more_pop_setting));
		mapMore3.put("itemImg", R.drawable.more_settings);
		listMore.add(mapMore3);
		
		HashMap<String, Object> mapMore4 = new HashMap<String, Object>();
		mapMore4.put("itemName", getResources().getString(R.string.more_pop_quit));
		mapMore4.put("itemImg", R.drawable.more_quit);
		listMore.add(mapMore4);
	}

	/**
	 * 初始化城市列表
	 */
	private void initCityList(){
		// A city is picked only if none is selected and both maps have data. g_defaultAdminCode is
		// used when both maps contain it. Otherwise the first g_mapCityInfo key that has an
		// AdminInfo entry is used, in the map's own iteration order.
		if(m_selectedCityCode == null && !GlobalCache.g_mapCityInfo.isEmpty() && !GlobalCache.g_mapAdminInfo.isEmpty()){
			if(GlobalCache.g_mapCityInfo.containsKey(GlobalCache.g_defaultAdminCode)
					&& GlobalCache.g_mapAdminInfo.containsKey(GlobalCache.g_defaultAdminCode)){
				m_selectedCityCode = GlobalCache.g_defaultAdminCode;
			}else{
				Set<String> keys = GlobalCache.g_mapCityInfo.keySet();
				Iterator<String> iterator = keys.iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					if(GlobalCache.g_mapAdminInfo.containsKey(key)){
						m_selectedCityCode	= key;
						break;
					}
				}
			}	
		}
		
		if(m_selectedCityCode != null){
			// The code is in g_mapAdminInfo here, because every path that sets m_selectedCityCode
			// checks that first.
			AdminInfo info = GlobalCache.g_mapAdminInfo.get(m_selectedCityCode);
			
			GlobalCache.g_selectedCity_cn = info.adminNameZH;
			GlobalCache.g_selectedCity_en = info.adminNameEN;
			
			if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
				tvCity .setText(info.adminNameZH);
			}else{
				tvCity .setText(info.adminNameEN);
			}
		}else{
			tvCity .setText("");
		}
	}
	
	/**
	 * 初始化区域列表
	 */
	private void initDistrictList(){
		// With no city, the district label is cleared.
		if(m_selectedCityCode == null){
			tvDistrict.setText("");
			return;
		}
		
		List<String> listDistrictCode = GlobalCache.g_mapCityInfo.get(m_selectedCityCode);
		// Two or more districts select "All Districts". Exactly one known district selects it by
		// name. Zero districts, or one unknown district, blank the label and leave the stored
		// district names unchanged.
		if(listDistrictCode.size() > 1) {
			GlobalCache.g_selectedDistrict_cn = "所有区域";
			GlobalCache.g_selectedDistrict_en = "All Districts";
			
			if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
				tvDistrict.setText("所有区域");
			}else{
				tvDistrict.setText("All Districts");
			}
		}
		else if(listDistrictCode.size() == 1) {
			String districtCodeTemp = listDistrictCode.get(0);
			if(GlobalCache.g_mapAdminInfo.containsKey(districtCodeTemp)) {
				AdminInfo info = GlobalCache.g_mapAdminInfo.get(districtCodeTemp);

				GlobalCache.g_selectedDistrict_cn = info.adminNameZH;
				GlobalCache.g_selectedDistrict_en = info.adminNameEN;
				
				if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
					tvDistrict.setText(info.adminNameZH);
				}else{
					tvDistrict.setText(info.adminNameEN);
				}
			}else{
				tvDistrict.setText("");
			}
		}else{
			tvDistrict.setText("");
		}
	}
	
	/**
	 * 请求某城市的楼宇列表
	 * @param cityCode 城市编码
	 */
	private void requestBuildingList(final String cityCode) {
		// Skips empty codes and cities already fetched with success during this run.
		if(cityCode == null || "".equals(cityCode)){
			return;
		} else if(GlobalCache.g_setCitycodeRequested.contains(cityCode)){
			return;
		}
		
		// The start broadcast is sent only when no buildings are cached at all. The matching
		// finish broadcast is sent from the finally block on every path, early returns included.
		if(GlobalCache.g_mapBuildingInfoAll.isEmpty()){
			sendBroadcast(new Intent("ACTION_START_DOWNLOAD_BUILDINGLIST"));
		}
		
		// start thread
		new Thread() {
			public void run() {
				try {
					byte[] bReturn = SyncHttp.getRequest("http://indoor-app.example:8088//IndoorMapServerV5/metadata.jsp?get_building_list=true&admin_code=" + cityCode);
					if (bReturn == null) {
						return;
					}

					JSONObject jsonReturn = new JSONObject(new String(bReturn, "UTF-8"));
					// getString throws if "state" is missing, and that case ends in the catch
					// below.
					if (jsonReturn == null || jsonReturn.getString("state") == null) {
						return;
					}
					
					if(jsonReturn.getString("state").equalsIgnoreCase("success")){
						// The city is marked as fetched as soon as the server reports success,
						// before its entries are parsed.
						GlobalCache.g_setCitycodeRequested.add(cityCode);
						
                        JSONObject objBuildingList = jsonReturn.getJSONObject("building_list");
                        if (objBuildingList == null) {
                        	return;
                        }
                        
                        // Each key of building_list maps to an array of building objects. The keys
                        // are used only to reach the arrays.
                        Iterator<String> it = objBuildingList.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            JSONArray arrBuildings = (JSONArray) objBuildingList.get(key);
                            if(arrBuildings != null && arrBuildings.length() > 0) {
                            	ArrayList<BuildingInfoVO> alBLDinfo = new ArrayList<BuildingInfoVO>();
                                for(int i = 0; i < arrBuildings.length(); i++) {
                                    JSONObject objJson = arrBuildings.getJSONObject(i);
                                    
                                    BuildingInfoVO obj = new BuildingInfoVO();
                					obj.building_id = objJson.getString("buildingid");
                					obj.building_name_zh = objJson.getString("name");
                					obj.building_name_en = objJson.getString("englishname");
                					obj.building_name_pinyin = objJson.getString("pinyin");
                					obj.address_zh = objJson.getString("address");
                					obj.address_pinyin = objJson.getString("pinyinaddress");
                					obj.address_en = objJson.getString("englishaddress");
                					obj.city_name_zh = objJson.getString("city");
                					obj.city_name_en = objJson.getString("englishcity");
                					obj.admin_code = objJson.getString("admincode");
                					obj.admin_name_zh = objJson.getString("adminname");
                					// The English admin name, distance and download flag get
                					// default values, because the response does not supply them
                					// here.
                					obj.admin_name_en = "";
                					obj.file_size = objJson.getInt("nim_size");
                					obj.kind = objJson.getInt("kind");
                					obj.version = objJson.getString("updatedate");
                					obj.dist = 0.0;
                					obj.downloadFlag = false;
                					
                					// Coordinates come from the nested "gcj" object.
                					JSONObject objPos = objJson.getJSONObject("gcj");
                            		obj.lon = objPos.getDouble("lon");
                            		obj.lat = objPos.getDouble("lat");
                					
                					alBLDinfo.add(obj);
                                }
                                
                                // Each non-empty array is merged on its own, so every group
                                // triggers its own list refresh broadcast.
                                checkBLDinfo(alBLDinfo);
                            }
                        }
					}
				} catch (Exception ex) {
					LogPrint.print(ex);
				} finally {
					sendBroadcast(new Intent("ACTION_FINISH_DOWNLOAD_BUILDINGLIST"));
				}
			}
		}.start();
	}
	
	/**
	 * 更新本地楼宇列表及数据库中本地缓存的楼宇信息
	 * @param alBLDinfo 本地楼宇列表(来自网络)
	 */
	private void checkBLDinfo(List<BuildingInfoVO> alBLDinfo){
		// The shared database helper is created the first time it is needed.
		if(GlobalCache.g_dbHelper == null) {
			GlobalCache.g_dbHelper = new MyDBHelper(getApplicationContext());
		}

		ArrayList<BuildingInfoVO> alNeedInsert = new ArrayList<BuildingInfoVO>();

		BuildingInfoVO bldInfoOld = null;
		BuildingInfoVO bldInfoNew = null;
		
		String dirPath = GlobalMethod.getDownloadPath(MainActivity.this);
		for (int i = 0; i < alBLDinfo.size(); i++) {
			bldInfoNew = alBLDinfo.get(i);
			
			// There are three cases. A new id is cached and queued for a batch insert. A known id
			// whose .nim file exists only gets queued in g_mapBuildingInfoUpdate when its version
			// text differs, and the cached entry is kept. A known id without a file gets its
			// database row and cache entry replaced by the new data.
			if(GlobalCache.g_mapBuildingInfoAll.containsKey(bldInfoNew.building_id)){
				// 检查已有的文件
				String filePath = dirPath + File.separator + bldInfoNew.building_id + ".nim";
				File file = new File(filePath);
				if (file.exists()) {
					bldInfoOld = GlobalCache.g_mapBuildingInfoAll.get(bldInfoNew.building_id);
					if (!bldInfoOld.version.equals(bldInfoNew.version)) {
						// 已下载，但版本变动
						GlobalCache.g_mapBuildingInfoUpdate.put(bldInfoNew.building_id, bldInfoNew);
					}
				} else {
					// 未下载地图文件，用最新的楼宇信息替换本地缓存
					GlobalCache.g_dbHelper.deleteByBuildingID(bldInfoNew.building_id);
					GlobalCache.g_dbHelper.insertItem(bldInfoNew);
					GlobalCache.g_mapBuildingInfoAll.remove(bldInfoNew.building_id);
					GlobalCache.g_mapBuildingInfoAll.put(bldInfoNew.building_id, bldInfoNew);
				}				
			}else{
				GlobalCache.g_mapBuildingInfoAll.put(bldInfoNew.building_id, bldInfoNew);
				alNeedInsert.add(bldInfoNew);
			}
		}

		// New buildings are written in one batch after the loop.
		if (!alNeedInsert.isEmpty()) {
			GlobalCache.g_dbHelper.insertItems(alNeedInsert);
		}
		
		// After the merge the tabs are refreshed.
		sendBroadcast(new Intent("ACTION_UPDATE_BUILDINGLIST"));
	}
	
	/**
	 * 用户登录
	 */
	private void userLogon(){
		// The logon runs off the main thread and reports through logHandler, whose handler does
		// the UI work.
		new Thread(){
			public void run(){
				try{
					Map<String, String> mapParam = new HashMap<String, String>();
					mapParam.put("name", sp.getValue("AccountName"));
					
					// 保存的是密码的MD5；旧版本保存的明文密码先做MD5，登录成功后改存MD5
					String strPswD5 = sp.getValue("AccountPassword");
					// Exactly 32 lowercase hex characters count as already hashed. Any other
					// value, including upper-case hex, is passed through MD5.encode.
					if (!strPswD5.matches("[0-9a-f]{32}")) {
						strPswD5 = MD5.encode(strPswD5.getBytes("UTF-8"));
					}
					mapParam.put("password", strPswD5);
					
					byte[] bReturn = SyncHttp.getRequest("http://www.indoor-app.example:8080/IndoorMapServer/ls?", mapParam);
					// The logon succeeds only when a response arrived and its "state" is
					// "success", compared ignoring case. Anything else, including an exception,
					// sends the failure message.
					boolean bFlag = true;
					if(bReturn != null){
						JSONObject jsonReturn = new JSONObject(new String(bReturn, "UTF-8"));
						if (jsonReturn == null || jsonReturn.getString("state") == null || !jsonReturn.getString("state").equalsIgnoreCase("success")){
							bFlag = false;
						}
					}else{
						bFlag = false;
					}
					
					if(bFlag){
						// The hashed form is saved, so later logons skip the conversion.
						sp.putValue("AccountPassword", strPswD5);
						GlobalMethod.getPoint(MainActivity.this);
						logHandler.sendEmptyMessage(HANDLER_MSG_LOGON_SUCCESS);
					}else{
						logHandler.sendEmptyMessage(HANDLER_MSG_LOGON_FAILED);
					}
					
				}catch (Exception ex) {
					LogPrint.print(ex);
					logHandler.sendEmptyMessage(HANDLER_MSG_LOGON_FAILED);
				}
			}
		}.start();
	}
	
	/**
	 * 获取到积分信息后再跳转到用户信息界面
	 */
	private final int HANDLER_MSG_LOGON_SUCCESS = 0;
	private final int HANDLER_MSG_LOGON_FAILED = 1;
	/**
	 * The Handler is built in a field initializer while the activity is created on the main
	 * thread, so handleMessage runs there. That is why the logon thread sends results here instead
	 * of touching the UI itself.
	 */
	private Handler logHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) 
        {
            switch(msg.what){
                case HANDLER_MSG_LOGON_SUCCESS:
                	GlobalMethod.addPoint(GlobalCache.POINT_LOGON);	// 登录奖励
                	startActivity(new Intent().setClass(MainActivity.this, UserInfoActivity.class));
                	break;
                case HANDLER_MSG_LOGON_FAILED:
                	Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_logon_failed),Toast.LENGTH_SHORT).show();
                	break;
                default:
                	break;
            }
        }
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// The first back press shows a toast. A second one within 3000 ms quits: presses at 1000
		// and 3500 ms are 2500 apart and quit. Returning true consumes the back key-down.
		if (ev.getAction() == KeyEvent.ACTION_DOWN
				&& ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			long lTemp = System.currentTimeMillis();
			if (lTemp - m_ts_quit < 3000L) {
				GlobalMethod.quitApp(getApplication());
				finish();
			} else {
				m_ts_quit = lTemp;
				Toast.makeText(this, getResources().getString(R.string.quit_app),Toast.LENGTH_SHORT).show();
			}

			return true;
		}
		return super.dispatchKeyEvent(ev);
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(brUpdateLoc);
		GlobalMethod.setPoint(this);
		super.onDestroy();
	}
	
	// --------------软件更新-----------------
	private ProgressBar mProgress;
	/**
	 * The download progress dialog, closed by the download thread when it ends.
	 */
	private Dialog mDownloadDialog;
	/**
	 * Set by the download thread. installApk uses it together with verAPKName to find the file.
	 */
	private String mSavePath;
	/**
	 * Percentage written by the download thread and shown when a DOWNLOADING message is handled.
	 */
	private int progress;
	/**
	 * Set by the dialog's cancel button and checked after each chunk. It is never set back to
	 * false.
	 */
	private boolean cancelUpdate = false;

	private String verName;	// 服务端版本名
	private String verCode;	// 服务端版本号
	private String verUrl;	// 服务端版本对应url
	private String verAPKName; // 服务端版本对应apk文件名

	/**
	 * Server version code as an int. It stays 0 when version_code is empty, and then isUpdate
	 * returns false.
	 */
	private int serviceCode = 0;

	/**
	 * Message codes for mHandler. The update check and the download thread send them from
	 * background threads.
	 */
	private final int NO_NEW_VER = 0;
	private final int START_DOWNLOAD = 1;
	private final int DOWNLOADING = 2;
	private final int DOWNLOAD_FINISH = 3;
	
	/**
	 * Built on the main thread, so dialogs, toasts and progress updates run there.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NO_NEW_VER:
					Toast.makeText(MainActivity.this, R.string.soft_update_no, Toast.LENGTH_LONG).show();
					break;
				case START_DOWNLOAD:
					showNoticeDialog();
					break;
				case DOWNLOADING:
					mProgress.setProgress(progress);
					break;
				case DOWNLOAD_FINISH:
					installApk();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Runs only with a network connection. On the very first check, the server version is stored
	 * without checking for an update. Later, checkUpdate runs only when the server's version_code
	 * differs from the stored one. Example: stored "12" and server "13" stores 13 and checks. The
	 * next launch, still at 13, skips the check even if the update was declined.
	 */
	private void startCheckUpdate() {
		if(GlobalMethod.isNetworkAvailable(MainActivity.this)){
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try{
						byte[] bReturn = SyncHttp.getRequest("http://indoor-app.example:8080/ApplicationVersionManager/avms?name=funwalk");
						if(bReturn != null && bReturn.length > 0){
							String strReturn = new String(bReturn, "UTF-8");
							JSONObject objJson = new JSONObject(strReturn);

							verName = objJson.getString("version_name");
							verCode = objJson.getString("version_code");
							
							if(verCode != null && !"".equals(verCode)){
								// A non-numeric code throws NumberFormatException. It is swallowed
								// by the empty catch below, and no check happens.
								serviceCode = Integer.parseInt(verCode);
							}
							
							verUrl = objJson.getString("apk_url");
							if(verCode != null && verUrl != null && !"".equals(verUrl)) {
								// The APK file name is the text after the last '/', so
								// "a/b/app.apk" gives "app.apk".
								verAPKName = verUrl.substring(verUrl.lastIndexOf("/") + 1);
								
								String strAppVer = sp.getValue("LatestAppVer");
								if(strAppVer == null){
									sp.putValue("LatestAppVer", verCode);
									strAppVer = verCode;
								}
								
								// The new code is stored before the check, so each server version
								// is offered only once.
								if(!strAppVer.equals(verCode)){
									sp.putValue("LatestAppVer", verCode);
									
									// 服务端版本号变化时才检查更新
									checkUpdate();
								}
							}
						}
					}catch(Exception ex){
						
					}
				}
			};
			
			new Thread(r).start();
		}
	}

	/**
	 * Called from the background check thread. It only posts a message, and the dialog or toast is
	 * shown by mHandler.
	 */
	public void checkUpdate() {
		if (isUpdate()) {
			// 显示提示对话框
			mHandler.sendEmptyMessage(START_DOWNLOAD);
		} else {
			mHandler.sendEmptyMessage(NO_NEW_VER);
		}
	}

	private boolean isUpdate() {
		int versionCode = GlobalMethod.getVersionCode(this);
		// An update is offered only when the server code is positive and above the installed one.
		// Installed 12 with server 13 gives true. 12 with 12 gives false and shows the "no update"
		// toast.
		if (serviceCode > 0 && serviceCode > versionCode) {
			return true;
		} else {
			return false;
		}
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(getResources().getString(R.string.soft_update_info)
				+ verName);
		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming opens the progress dialog, which starts the download at once.
						showDownloadDialog();
					}
				});
		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.soft_updating);
		final LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// The download starts after mProgress is assigned, so the DOWNLOADING messages have a bar
		// to update.
		downloadApk();
	}

	private void downloadApk() {
		new downloadApkThread().start();
	}

	private class downloadApkThread extends Thread {
		@SuppressWarnings("resource")
		@Override
		public void run() {
			try {
				// Nothing is downloaded unless external storage is mounted. The dialog is still
				// dismissed at the end.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String sdpath = Environment.getExternalStorageDirectory() + File.separator;
					// The APK is saved in Funwalk/apk on external storage. installApk reads from
					// the same folder.
					mSavePath = sdpath + "Funwalk" + File.separator + "apk";
					
					URL url = new URL(verUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					
					File file = new File(mSavePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					File apkFile = new File(mSavePath, verAPKName);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					
					do {
						int numread = is.read(buf);
						count += numread;
						// Example: after 512000 of 1024000 bytes, progress is 50.
						progress = (int) (((float) count / length) * 100);

						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOADING);
						// A read returning 0 or less ends the loop and asks the main thread to
						// install. Cancelling stops the loop without that message, so nothing gets
						// installed.
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);
					
					fos.flush();
					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after a normal end, after a cancel, or after a caught URL or I/O error.
			mDownloadDialog.dismiss();
		}
		
	};

	private void installApk() {
		// Rebuilds the path used by the download. If the file is missing, it returns without doing
		// anything.
		File apkfile = new File(mSavePath, verAPKName);
		if (!apkfile.exists()) {
			return;
		}
		
		// ACTION_VIEW with a file URI and the APK MIME type asks the system to open the downloaded
		// file as a package.
		Intent i = new Intent("android.intent.action.VIEW");
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
	}

	// --------------软件更新-----------------
}
