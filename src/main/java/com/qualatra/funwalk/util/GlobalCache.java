/*
 * Holds app-wide state and constants as public static fields that any class reads and writes
 * directly. These cover device and app identity, language, location results, the map session view,
 * navigation endpoints and strategy, user points, server endpoints, configuration keys, intent
 * extra keys, feedback codes, and city and building caches. Apart from g_mapBuildingInfoAll, which
 * is a ConcurrentHashMap, nothing here coordinates threads. reset() clears only the map-session
 * and navigation fields; caches, identity, language and points survive it.
 */
package com.qualatra.funwalk.util;

import com.baidu.location.BDLocation;
import com.qualatra.funwalk.db.MyDBHelper;
import com.qualatra.funwalk.util.bd.BDLocationManager;
import com.qualatra.funwalk.vo.AdminInfo;
import com.qualatra.funwalk.vo.BuildingInfoVO;
import com.qualatra.indoormap.dao.FloorInfo;
import com.qualatra.indoormap.view.MapView;
import com.qualatra.indoormap.view.markerlayer.Marker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//记录全局缓存信息
public class GlobalCache {
	/**
	 * Label for the "all districts" choice, kept in both languages.
	 */
	public static final String g_allRegion_zh = "所有区域";
	public static final String g_allRegion_en = "All Districts";
	
	/**
	 * Shared mutable list of floors, created empty at class load.
	 */
	public static LinkedList<FloorInfo> g_lAllFloors =new LinkedList<FloorInfo>(); 

	public static final String g_appName = "Funwalk"; 
	public static final String g_packName = "com.qualatra.funwalk";
	
	public static final String g_homePage_url = "http://www.indoorguide.example";
	
	/**
	 * These identity and environment fields start as null until something assigns them.
	 */
	public static String g_logPath = null;
	public static final String g_defaultCharset = "UTF-8";
	public static String g_appVerName = null;
	public static SCell g_cellInfo = null;	
	public static String g_deviceID = null;
	public static String g_simSerialNumber = null;
	public static String g_phoneModel = null;
	public static String g_androidVersion = null;
	public static String g_subscriberId = null; 
	public static String g_mac = null;
	
	public static final String LAN_CHINESE = "zh";
	public static final String LAN_ENGLISH = "en";
	/**
	 * Null until a language is chosen; LAN_CHINESE and LAN_ENGLISH are the codes defined for it.
	 */
	public static String g_selected_lang = null;
	
	public static BDLocationManager g_bdLocationManager = null;
	public static BDLocation g_bdLoc = null;		
	public static String g_userAddress = null;
	
	/**
	 * Index of the selected building tab, starting at the first tab.
	 */
	public static int g_selectedBuildingTab=0;
	
	public static MapView g_mapView = null;

	public static final int INTENT_TYPE_NONE = 0;
	public static final int INTENT_TYPE_POI = 1;
	public static final int INTENT_TYPE_NAV = 2;
	/**
	 * Starts as INTENT_TYPE_NONE. The INTENT_CACHE_POI fields below hold the POI that goes with a
	 * POI or NAV request.
	 */
	public static int INTENT_PARAM_TYPE = INTENT_TYPE_NONE;
	public static double INTENT_CACHE_POI_LON = 0;
	public static double INTENT_CACHE_POI_LAT = 0;
	public static String INTENT_CACHE_POI_NAME = "";
	public static String INTENT_CACHE_POI_FLOOR = "";
	public static String INTENT_CACHE_POI_KIND = "";

	/**
	 * Parking POI position, name and floor, defaulting to zero coordinates and empty strings.
	 */
	public static double g_park_poi_lon = 0;
	public static double g_park_poi_lat = 0;
	public static String g_park_poi_name = "";
	public static String g_park_poi_floor = "";

	// 缓存地图会话的view中心点、楼层、depth
	public static String g_lastFloorID=null;
	/**
	 * reset() sets these back to 0 and null so the next map session starts with no stored view.
	 */
	public static double g_lastLevel=0;
	public static float g_lastCenterLat=0;
	public static float g_lastCenterLon=0;
	
	// 记录起点和目的地图元素与对应poi信息
	public static  Marker g_NavStart = null;
	public static  Marker g_NavEnd = null;
	public static  String g_NavStartName = null;
	public static  String g_NavEndName = null;
	/**
	 * The default of 2 equals NAV_STRATEGY_STAIRCASE.
	 */
	public static int g_NavStrategy = 2;
	public static final int NAV_STRATEGY_ELEVATOR = 1;
	public static final int NAV_STRATEGY_STAIRCASE = 2;
	public static final int NAV_STRATEGY_STAIR = 3;
	
	/**
	 * Plain HashMap, so concurrent writers need outside coordination.
	 */
	public static Map<String, Integer> g_mDeals = new HashMap<String, Integer>();

	
	//all 用户积分
		public static long g_pointTotal =  -1;
	//用户本次应用登录获取总积分值，
	//用于比较某种行为是否增加积分及增加多少
	public static long g_pointLast = -1;
	public static String g_userRank = "";
	
	/**
	 * Starts false so the Wi-Fi prompt state is fresh each time the process starts.
	 */
	public static boolean g_wifiopen_flag = false;//本次应用第一次提示wifi是否开启
	public static boolean g_nav_mapclick_flag = false;
	
	/**
	 * Set back to 0 by reset().
	 */
	public static long g_timestampPic = 0;
	
	public static boolean g_flagUploadUserLoc = false;
	
	/**
	 * Name of the configuration store and the key strings used inside it. Editing a key string
	 * changes which stored entry it refers to.
	 */
	public static final String CONFIG_FILE_NAME = "NavInfoIndoormapConfig";
	public static final String CONFIG_ITEM_USERPOINT = "UserPoint";
	public static final String CONFIG_ITEM_PHONENUM = "PhoneNum";
	public static final String CONFIG_ITEM_LANG = "LangName";
	public static final String CONFIG_ITEM_ACCOUNTNAME = "AccountName";
	public static final String CONFIG_ITEM_ACCOUNTPASSWORD = "AccountPassword";
	public static final String CONFIG_ITEM_LATEST_APP_VER = "LatestAppVer";
	public static final String CONFIG_ITEM_PARKING_POILON = "ParkingPOILon";
	public static final String CONFIG_ITEM_PARKING_POILAT = "ParkingPOILat";
	public static final String CONFIG_ITEM_PARKING_POINAME = "ParkingPOIName";
	public static final String CONFIG_ITEM_PARKING_POIFLOOR = "ParkingPOIFloor";
	public static final String CONFIG_ITEM_PARKING_PICNAME = "ParkingPicName";
	public static final String CONFIG_ITEM_PARKING_BUILDINGID = "ParkingBuidingID";
	public static final String CONFIG_ITEM_PARKING_BUILDINGNAME = "ParkingBuidingName";

	// 服务器地址
	public static final String g_serverAddress = "http://www.indoorguide.example:8080/IndoorMapServer";
	public static final String g_serverAddress_userLogon = "http://www.indoorguide.example:8080/IndoorMapServer/ls?";
	public static final String g_serverAddress_userRegister = "http://www.indoorguide.example:8080/IndoorMapServer/rs?";
	public static final String g_serverAddress_getPoint = "http://www.indoorguide.example:8080/IndoorMapServer/gps?";
	public static final String g_serverAddress_buildingList = "http://www.indoorguide.example:8080/IndoorMapServer/glls?";
	public static final String g_serverAddress_buildingListVer = "http://www.indoorguide.example:8080/IndoorMapServer/gllvs?";
	public static final String g_serverAddress_downloadBuildingLogo = "http://www.indoorguide.example:8080/IndoorMapServer/gbls?";
	public static final String g_serverAddress_feedback = "http://www.indoorguide.example:8080/IndoorMapServer/fbs?";
	public static final String g_serverAddress_setPoint = "http://www.indoorguide.example:8080/IndoorMapServer/ups?";
	public static final String g_serverAddress_getLatestAppVer="http://indoorguide.example:8080/ApplicationVersionManager/avms?name=funwalk";
	public static final String g_serverAddress_deals_bldlist = "http://www.indoorguide.example:8088/DealServer/metadata?";
	public static final String g_serverAddress_deals_detail = "http://www.indoorguide.example:8088/DealServer/detail?";
	public static final String g_serverAddress_posList = "http://www.indoorguide.example:8088/LocationShare/ts?";
	
	//机场、商场等大楼新列表地址
	public static final String g_newServerAddress_cityList = "http://indoorguide.example:8088/IndoorMapServerV5/metadata.jsp";
	public static final String g_fileName_cityList = "citylist.dat";
	/**
	 * Ends with "admin_code=", so an administrative code must be appended to form a complete
	 * request.
	 */
	public static final String g_newServerAddress_buildingList = "http://indoorguide.example:8088//IndoorMapServerV5/metadata.jsp?get_building_list=true&admin_code=";
	//点聚合、楼层图新地址
	public static final String g_newServerAddress_positioning = "http://indoorguide.example:8088/LocateServerV3/LocateServlet";
	public static final String g_serverAddress_positioning = "http://www.indoorguide.example:8080/IndoorMapServer/ps";
	/**
	 * Ends with "bid=", so a building ID is appended.
	 */
	public static final String g_newServerAddress_downloadData = "http://indoorguide.example:8088/IndoorMapServerV4/MetadataServlet?nim=true&bid=";


	/**
	 * Point awards per action. Several share the value 1 or 2, so the number gives only the
	 * amount, not which action earned it.
	 */
	public static final int POINT_OPENAPP = 1;
	public static final int POINT_LOGON = 2;
	public static final int POINT_POSITIONING = 1;
	public static final int POINT_NAV = 2;
	public static final int POINT_SEARCH = 1;
	public static final int POINT_OPENMAP = 1;
	public static final int POINT_DOWNLOADMAP = 5;
	public static final int POINT_FEEDBACK = 10;	
	public static final int POINT_REGISTER = 30;

	/**
	 * Constant false, so any branch guarded by it is compiled as never taken.
	 */
	public static final boolean g_flag_printLog = false;
	
	public static final String ACTION_UPDATE_BAIDULOC = "ACTION_UPDATE_BAIDULOC";
	public static final String ACTION_UPDATE_BUILDINGLIST = "ACTION_UPDATE_BUILDINGLIST";
	
	public static final String ACTION_START_DOWNLOAD_BUILDINGLIST = "ACTION_START_DOWNLOAD_BUILDINGLIST";
	public static final String ACTION_FINISH_DOWNLOAD_BUILDINGLIST = "ACTION_FINISH_DOWNLOAD_BUILDINGLIST";
	
	/**
	 * Points for a check-in feedback, separate from the 10 awarded for ordinary feedback.
	 */
	public static final int POINT_FEEDBACK_CHECK_IN = 5;
	
	/**
	 * Feedback type codes are kept as strings; the deal codes skip from 3 to 10.
	 */
	public static final String FEEDBACK_TYPE_COMMON = "0";
	public static final String FEEDBACK_TYPE_CHECKIN = "1";
	public static final String FEEDBACK_TYPE_POI_REPORTERROR = "2";
	public static final String FEEDBACK_TYPE_USER_LOCATION = "3";
	public static final String FEEDBACK_TYPE_DEALS_IN = "10";
	public static final String FEEDBACK_TYPE_DEALS_OUT = "11";
	

	/**
	 * Key strings for intent extras that carry a POI or a navigation request.
	 */
	public static final String INTENT_PARAM_POI_LON = "poi_lon";
	public static final String INTENT_PARAM_POI_LAT = "poi_lat";
	public static final String INTENT_PARAM_POI_NAME = "poi_name";
	public static final String INTENT_PARAM_POI_FLOORID = "poi_floor";
	public static final String INTENT_PARAM_POI_KIND = "poi_kind";
	public static final String INTENT_PARAM_POI_ID = "poi_id";
	public static final String INTENT_PARAM_NAV_DROP = "nav_drop";
	
	//poi所属类别：
	public static final int BUILDING_KIND_FURNITURE = 1;//日用
	public static final int BUILDING_KIND_SUPERMARKET = 2;//超市
	public static final int BUILDING_KIND_MALL = 3;//商场
	public static final int BUILDING_KIND_AIRPORT = 4;//机场
	public static final int BUILDING_KIND_RAILWAYSTATION = 5;//火车站
	
	//用户缓存
	public static String g_defaultAdminCode="110000";//默认省市
	public static Map<String, AdminInfo> g_mapAdminInfo = new HashMap<String, AdminInfo>();//默认省市下的所有省市信息			
	public static Map<String,List<String>> g_mapCityInfo = new HashMap<String,List<String>> ();//所有省市--城市的list
	
	public static MyDBHelper g_dbHelper = null;
	/**
	 * volatile makes a replaced map reference visible to other threads. Its contents are protected
	 * only because this map is a ConcurrentHashMap; the Update map is a plain HashMap.
	 */
	public static volatile Map<String, BuildingInfoVO> g_mapBuildingInfoAll = new ConcurrentHashMap<String, BuildingInfoVO>();			
	public static volatile Map<String, BuildingInfoVO> g_mapBuildingInfoUpdate = new HashMap<String, BuildingInfoVO>();;

	/**
	 * Start as "#" rather than null, so string comparisons on them never see null before a choice
	 * is made.
	 */
	public static String g_selectedCity_cn = "#"; //用户界面选择城市
	public static String g_selectedCity_en = "#"; 
	public static String g_selectedDistrict_cn = "#";
	public static String g_selectedDistrict_en = "#";
	
	/**
	 * A HashSet, so recording the same city code twice keeps a single entry.
	 */
	public static Set<String> g_setCitycodeRequested = new HashSet<String>();
	
	public static String g_buildingNameFilter = "";
	public static String g_selectedBuildingID = null;
	/**
	 * Clears the map view, picture timestamp, navigation endpoints and last view state, but leaves
	 * g_NavStrategy and all caches unchanged.
	 */
	public static void reset() {
		g_mapView = null;
		g_timestampPic =  0;	
		g_NavStart = null;
		g_NavEnd = null;
		g_NavStartName = null;
		g_NavEndName = null;
		g_lastFloorID = null;
		g_lastLevel = 0;
		g_lastCenterLat = 0;
		g_lastCenterLon = 0;
	}
}
