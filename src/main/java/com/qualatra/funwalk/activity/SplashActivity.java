package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.db.MyDBHelper;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.SCell;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.funwalk.util.http.SyncHttp;
import com.qualatra.funwalk.vo.AdminInfo;
import com.qualatra.funwalk.vo.BuildingInfoVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 启动界面：加载语言、楼宇缓存、城市列表、优惠数量，然后进入主界面
public class SplashActivity extends Activity {

	private static final int HANDLER_MSG_START_MAIN = 0;

	private SharedPreferencesHelper sp = null;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_MSG_START_MAIN:
					startActivity(new Intent().setClass(SplashActivity.this, MainActivity.class));
					finish();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sp = new SharedPreferencesHelper(this, GlobalCache.CONFIG_FILE_NAME);
		initLanguage();

		setContentView(R.layout.activity_splash);

		// 软件版本、手机型号、Android版本
		try {
			GlobalCache.g_appVerName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogPrint.print(e);
		}
		GlobalCache.g_phoneModel = Build.MODEL;
		GlobalCache.g_androidVersion = Build.VERSION.RELEASE;
		initDeviceInfo();

		new Thread() {
			public void run() {
				loadBuildingCache();
				loadCityList();
				loadDeals();
				handler.sendEmptyMessage(HANDLER_MSG_START_MAIN);
			}
		}.start();
	}

	/**
	 * 设备ID、SIM卡序列号、用户ID、基站信息、MAC地址（系统不给普通应用的项留空）
	 */
	@SuppressWarnings("deprecation")
	private void initDeviceInfo() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			GlobalCache.g_deviceID = tm.getDeviceId();
		} catch (Exception e) {
			LogPrint.print(e);
		}
		try {
			GlobalCache.g_simSerialNumber = tm.getSimSerialNumber();
		} catch (Exception e) {
			LogPrint.print(e);
		}
		try {
			GlobalCache.g_subscriberId = tm.getSubscriberId();
		} catch (Exception e) {
			LogPrint.print(e);
		}
		try {
			SCell cell = new SCell();
			String strOperator = tm.getNetworkOperator();
			cell.mcc = Integer.parseInt(strOperator.substring(0, 3));
			cell.mnc = Integer.parseInt(strOperator.substring(3));
			GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
			cell.lac = location.getLac();
			cell.cid = location.getCid();
			GlobalCache.g_cellInfo = cell;
		} catch (Exception e) {
			LogPrint.print(e);
		}
		try {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			GlobalCache.g_mac = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			LogPrint.print(e);
		}
	}

	/**
	 * 应用保存的语言（同LanguageActivity），未设置时使用系统语言
	 */
	private void initLanguage() {
		String strLang = sp.getValue(GlobalCache.CONFIG_ITEM_LANG);
		if (strLang == null || "".equals(strLang)) {
			strLang = Locale.getDefault().getLanguage().startsWith("zh") ? GlobalCache.LAN_CHINESE : GlobalCache.LAN_ENGLISH;
		} else if (!strLang.equalsIgnoreCase(GlobalCache.LAN_ENGLISH)) {
			strLang = GlobalCache.LAN_CHINESE;
		} else {
			strLang = GlobalCache.LAN_ENGLISH;
		}
		GlobalCache.g_selected_lang = strLang;

		Locale locale = new Locale(strLang);
		updateLocale(getResources(), locale);
		if (getApplicationContext().getResources() != getResources()) {
			updateLocale(getApplicationContext().getResources(), locale);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateLocale(Resources resources, Locale locale) {
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/**
	 * 从数据库读取本地缓存的楼宇信息（已有.nim文件的标记为已下载）
	 */
	private void loadBuildingCache() {
		Cursor cursor = null;
		try {
			if (GlobalCache.g_dbHelper == null) {
				GlobalCache.g_dbHelper = new MyDBHelper(getApplicationContext());
			}

			String dirPath = GlobalMethod.getDownloadPath(this);
			cursor = GlobalCache.g_dbHelper.queryAll();
			while (cursor.moveToNext()) {
				BuildingInfoVO obj = new BuildingInfoVO();
				obj.building_id = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_BUILDING_ID));
				obj.building_name_zh = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_BUILDING_NAME_ZH));
				obj.building_name_en = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_BUILDING_NAME_EN));
				obj.building_name_pinyin = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_BUILDING_NAME_PINYIN));
				obj.address_zh = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_ADDRESS_ZH));
				obj.address_en = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_ADDRESS_EN));
				obj.address_pinyin = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_ADDRESS_PINYIN));
				obj.city_name_zh = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_CITY_NAME_ZH));
				obj.city_name_en = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_CITY_NAME_EN));
				obj.admin_code = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_ADMIN_CODE));
				obj.admin_name_zh = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_ADMIN_NAME_ZH));
				obj.admin_name_en = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_ADMIN_NAME_EN));
				obj.file_size = cursor.getInt(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_FILE_SIZE));
				obj.lon = cursor.getDouble(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_LON));
				obj.lat = cursor.getDouble(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_LAT));
				obj.kind = cursor.getInt(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_KIND));
				obj.version = cursor.getString(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_VERSION));
				obj.dist = cursor.getDouble(cursor.getColumnIndex(MyDBHelper.BUILDING_COLUMN_DISTANCE));
				obj.downloadFlag = new File(dirPath + File.separator + obj.building_id + ".nim").exists();

				GlobalCache.g_mapBuildingInfoAll.put(obj.building_id, obj);
			}
		} catch (Exception e) {
			LogPrint.print(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 获取城市列表（网络不可用或请求失败时读取本地缓存）
	 */
	private void loadCityList() {
		File fileCache = new File(getFilesDir(), GlobalCache.g_fileName_cityList);
		String strCityList = null;

		if (GlobalMethod.isNetworkAvailable(this)) {
			try {
				byte[] bReturn = SyncHttp.getRequest(GlobalCache.g_newServerAddress_cityList + "?get_city_list=true");
				if (bReturn != null) {
					String strReturn = new String(bReturn, "UTF-8");
					JSONObject jsonReturn = new JSONObject(strReturn);
					if ("success".equalsIgnoreCase(jsonReturn.optString("state"))) {
						strCityList = strReturn;

						// 缓存到本地
						try (FileOutputStream fos = new FileOutputStream(fileCache)) {
							fos.write(bReturn);
						}
					}
				}
			} catch (Exception e) {
				LogPrint.print(e);
			}
		}

		if (strCityList == null && fileCache.exists()) {
			try (FileInputStream fis = new FileInputStream(fileCache)) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = fis.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				strCityList = new String(bos.toByteArray(), "UTF-8");
			} catch (Exception e) {
				LogPrint.print(e);
			}
		}

		if (strCityList == null) {
			return;
		}

		try {
			JSONObject jsonCityList = new JSONObject(strCityList);
			if (!"success".equalsIgnoreCase(jsonCityList.optString("state"))) {
				return;
			}

			// 城市按服务器返回的顺序保存
			Map<String, AdminInfo> mapAdminInfo = new HashMap<String, AdminInfo>();
			Map<String, List<String>> mapCityInfo = new LinkedHashMap<String, List<String>>();

			JSONArray arrCity = jsonCityList.getJSONArray("city_list");
			for (int i = 0; i < arrCity.length(); i++) {
				JSONObject objCity = arrCity.getJSONObject(i);
				AdminInfo cityInfo = toAdminInfo(objCity);
				mapAdminInfo.put(cityInfo.adminCode, cityInfo);

				List<String> listDistrictCode = new ArrayList<String>();
				JSONArray arrDistrict = objCity.optJSONArray("district_list");
				if (arrDistrict != null) {
					for (int j = 0; j < arrDistrict.length(); j++) {
						AdminInfo districtInfo = toAdminInfo(arrDistrict.getJSONObject(j));
						mapAdminInfo.put(districtInfo.adminCode, districtInfo);
						listDistrictCode.add(districtInfo.adminCode);
					}
				}
				mapCityInfo.put(cityInfo.adminCode, listDistrictCode);
			}

			GlobalCache.g_mapAdminInfo = mapAdminInfo;
			GlobalCache.g_mapCityInfo = mapCityInfo;
		} catch (Exception e) {
			LogPrint.print(e);
		}
	}

	private AdminInfo toAdminInfo(JSONObject obj) throws Exception {
		AdminInfo info = new AdminInfo();
		info.adminCode = obj.getString("admincode");
		info.adminNameZH = obj.getString("name");
		info.adminNameEN = obj.optString("englishname", info.adminNameZH);
		return info;
	}

	/**
	 * 获取各楼宇的优惠数量
	 */
	private void loadDeals() {
		if (!GlobalMethod.isNetworkAvailable(this)) {
			return;
		}

		try {
			byte[] bReturn = SyncHttp.getRequest(GlobalCache.g_serverAddress_deals_bldlist, null);
			if (bReturn == null) {
				return;
			}

			JSONObject jsonReturn = new JSONObject(new String(bReturn, "UTF-8"));
			if ("success".equalsIgnoreCase(jsonReturn.optString("state"))) {
				Map<String, Integer> mDeals = new HashMap<String, Integer>();
				JSONArray arrBuilding = jsonReturn.getJSONArray("building_list");
				for (int i = 0; i < arrBuilding.length(); i++) {
					JSONObject objBuilding = arrBuilding.getJSONObject(i);
					int iDealsNum = objBuilding.getInt("deals_num");
					if (iDealsNum > 0) {
						mDeals.put(objBuilding.getString("building_id"), iDealsNum);
					}
				}
				GlobalCache.g_mDeals = mDeals;
			}
		} catch (Exception e) {
			LogPrint.print(e);
		}
	}
}
