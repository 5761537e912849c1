package com.qualatra.funwalk.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.qualatra.funwalk.util.bd.BDLocationManager;
import com.qualatra.funwalk.util.http.SyncHttp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

//全局公用方法
public class GlobalMethod {

	private static final String DIR_DOWNLOAD = "mapdata";
	private static final String DIR_BUILDING_LOGO = "logo";
	private static final String DIR_DEALS = "deals";
	private static final String DIR_PARKING_PIC = "parking";

	// ----------积分----------

	/**
	 * 增加积分（积分值已从服务器获取后才累加）
	 */
	public static synchronized void addPoint(int point) {
		if (GlobalCache.g_pointTotal >= 0) {
			GlobalCache.g_pointTotal += point;
		}
	}

	/**
	 * 从服务器获取当前账号的积分（同步请求，需在子线程中调用）
	 */
	public static void getPoint(Context ctx) {
		String strName = new SharedPreferencesHelper(ctx, GlobalCache.CONFIG_FILE_NAME)
				.getValue(GlobalCache.CONFIG_ITEM_ACCOUNTNAME);
		if (strName == null || "".equals(strName)) {
			return;
		}

		try {
			Map<String, String> mapParam = new HashMap<String, String>();
			mapParam.put("name", strName);
			byte[] bReturn = SyncHttp.getRequest(GlobalCache.g_serverAddress_getPoint, mapParam);
			if (bReturn != null) {
				JSONObject jsonReturn = new JSONObject(new String(bReturn, "UTF-8"));
				if ("success".equalsIgnoreCase(jsonReturn.optString("state"))) {
					long lPoint = jsonReturn.getLong("point");
					synchronized (GlobalMethod.class) {
						GlobalCache.g_pointTotal = lPoint;
						GlobalCache.g_pointLast = lPoint;
					}
				}
			}
		} catch (Exception e) {
			LogPrint.print(e);
		}
	}

	/**
	 * 将当前积分保存到服务器（子线程中上传）
	 */
	public static void setPoint(Context ctx) {
		final String strName = new SharedPreferencesHelper(ctx, GlobalCache.CONFIG_FILE_NAME)
				.getValue(GlobalCache.CONFIG_ITEM_ACCOUNTNAME);
		final long lPoint = GlobalCache.g_pointTotal;
		if (strName == null || "".equals(strName) || lPoint < 0) {
			return;
		}

		new Thread() {
			public void run() {
				try {
					Map<String, String> mapParam = new HashMap<String, String>();
					mapParam.put("name", strName);
					mapParam.put("point", String.valueOf(lPoint));
					SyncHttp.getRequest(GlobalCache.g_serverAddress_setPoint, mapParam);
				} catch (Exception e) {
					LogPrint.print(e);
				}
			}
		}.start();
	}

	// ----------格式化----------

	/**
	 * 距离文本，如 850m、1.2km
	 */
	public static String formatDist(double dist) {
		if (dist < 1000.0) {
			return Math.round(dist) + "m";
		}
		return String.format(Locale.US, "%.1fkm", dist / 1000.0);
	}

	/**
	 * 文件大小文本，如 512.0KB、1.25MB
	 */
	public static String formatFileSize(int size) {
		if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", size / 1024.0);
		}
		return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024.0));
	}

	// ----------百度定位----------

	public static void getBDLocation(Application app) {
		if (GlobalCache.g_bdLocationManager == null) {
			GlobalCache.g_bdLocationManager = new BDLocationManager(app);
		}
		GlobalCache.g_bdLocationManager.start();
	}

	public static void stopBDLocation() {
		if (GlobalCache.g_bdLocationManager != null) {
			GlobalCache.g_bdLocationManager.stop();
		}
	}

	/**
	 * 基本信息（与SyncHttp.combineUrl中的基本参数相同，不含ts）
	 */
	public static JSONObject getBasicInfo_Json() {
		JSONObject param = new JSONObject();
		try {
			param.put("version", GlobalCache.g_appVerName != null ? GlobalCache.g_appVerName : "");
			if (GlobalCache.g_cellInfo != null) {
				param.put("scell", GlobalCache.g_cellInfo.toJSON());
			} else {
				param.put("scell", "");
			}
			param.put("device_id", GlobalCache.g_deviceID != null ? GlobalCache.g_deviceID : "");
			param.put("sim", GlobalCache.g_simSerialNumber != null ? GlobalCache.g_simSerialNumber : "");
			param.put("phone_model", GlobalCache.g_phoneModel != null ? GlobalCache.g_phoneModel : "");
			param.put("android_version", GlobalCache.g_androidVersion != null ? GlobalCache.g_androidVersion : "");
			param.put("subscriberId", GlobalCache.g_subscriberId != null ? GlobalCache.g_subscriberId : "");
			param.put("mac", GlobalCache.g_mac != null ? GlobalCache.g_mac : "");
			param.put("building_id", GlobalCache.g_selectedBuildingID != null ? GlobalCache.g_selectedBuildingID : "");
			param.put("building_name", "");
		} catch (Exception e) {
			LogPrint.print(e);
		}
		return param;
	}

	// ----------本地目录----------

	// 应用自己的存储目录下的子目录，不存在时创建
	private static String getAppDir(Context ctx, String name) {
		File root = ctx.getExternalFilesDir(null);
		if (root == null) {
			root = ctx.getFilesDir();
		}
		File dir = new File(root, name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	// 地图数据（.nim）目录
	public static String getDownloadPath(Context ctx) {
		return getAppDir(ctx, DIR_DOWNLOAD);
	}

	public static String getBuildingLogoPath(Context ctx) {
		return getAppDir(ctx, DIR_BUILDING_LOGO);
	}

	public static boolean isBuildingLogoExist(Context ctx, String buildingID) {
		if (buildingID == null) {
			return false;
		}
		return new File(getBuildingLogoPath(ctx), buildingID).isFile();
	}

	public static String getDealsPath(Context ctx) {
		return getAppDir(ctx, DIR_DEALS);
	}

	public static String getParkingPicPath(Context ctx) {
		return getAppDir(ctx, DIR_PARKING_PIC);
	}

	// ----------检查----------

	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			LogPrint.print(e);
			return 0;
		}
	}

	public static boolean isEmailAddressValid(String strMail) {
		return strMail != null && strMail.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	}

	// 中国大陆手机号：1开头的11位数字
	public static boolean isPhoneNumValid(String strPhone) {
		return strPhone != null && strPhone.matches("^1\\d{10}$");
	}

	public static boolean isLatLonValid(double lat, double lon) {
		return lat != 0.0 && lon != 0.0
				&& lat >= -90.0 && lat <= 90.0
				&& lon >= -180.0 && lon <= 180.0;
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	public static boolean isWifiAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 退出应用：释放应用持有的资源（不调用System.exit）
	 */
	public static void quitApp(Application app) {
		stopBDLocation();
		GlobalCache.g_bdLocationManager = null;

		if (GlobalCache.g_dbHelper != null) {
			GlobalCache.g_dbHelper.close();
			GlobalCache.g_dbHelper = null;
		}

		if (GlobalCache.g_mapView != null) {
			GlobalCache.g_mapView.release();
		}

		GlobalCache.reset();
	}

	/**
	 * gzip压缩
	 */
	public static byte[] zip(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		try {
			gzip.write(data);
		} finally {
			gzip.close();
		}
		return bos.toByteArray();
	}
}
