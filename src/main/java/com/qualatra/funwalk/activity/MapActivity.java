/*
 * Shows the indoor map of the building chosen in GlobalCache.g_selectedBuildingID. It loads the
 * map from a ".nim" file in the download folder and wires up the floor list, the zoom, centre and
 * locate buttons, the bottom bars that open other screens, and a broadcast receiver that draws
 * positioning results. State is shared through GlobalCache. Before another screen opens, the
 * current floor, zoom level and centre are saved there, and onResume restores them; onResume also
 * reads INTENT_PARAM_TYPE to show a requested POI or route, then resets it. The floor list is
 * built when the map view reports its data loaded, and cur_pos_floor tracks the selected row
 * across every control.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.pos.PositioningController;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.funwalk.vo.BuildingInfoVO;
import com.qualatra.indoormap.dao.Back;
import com.qualatra.indoormap.dao.FloorInfo;
import com.qualatra.indoormap.dao.POI;
import com.qualatra.indoormap.dao.POIData;
import com.qualatra.indoormap.layer.mylocation.MyLocation;
import com.qualatra.indoormap.view.IMapEventLisenter;
import com.qualatra.indoormap.view.MapView;
import com.qualatra.indoormap.view.markerlayer.Marker;
import com.qualatra.indoormap.view.markerlayer.MarkerLayer;

import java.io.File;
import java.util.List;

/**
 * The positioning receiver is registered in onCreate and unregistered in onDestroy, so it runs for
 * the whole life of the activity, not only while it is visible.
 */
public class MapActivity extends Activity {
    private Button btnBack = null; // 返回按钮
    private ImageButton iBtnLocate = null; // 定位按钮
    private TextView tvTitleBuildingName = null; // 标题栏中的建筑物名称
    private TextView tvLocation = null;// 地图上方定位信息提示栏
    // 底部功能栏栏
    private TextView tvSearchBar = null; // 搜索功能栏
    private TextView tvNavBar = null; // 导航功能栏
    private TextView tvParkingBar = null; // 停车功能栏
    private TextView tvDealsBar = null; // （商家）优惠功能栏
    /**
     * Divider beside the deals bar; it is always shown or hidden together with tvDealsBar.
     */
    private View vDealsSplit = null;

    private MapView mapView = null;// 自定义绘图控件容器
    private ListView lvFloor = null; // 楼层列表
    private ImageButton iBtnListUp = null; // 楼层列表向上切换键
    private ImageButton iBtnListDown = null; // 楼层列表向下切换键
    private ImageButton iBtnZoomIn = null; // 地图放大
    private ImageButton iBtnZoomOut = null; // 地图缩小
    private ImageButton iBtnCenter = null; // 地图放回图幅中心

    private MyAdapter maItems = null; // 楼层列表适配器
    /**
     * Index into GlobalCache.g_lAllFloors, which holds the map view's floor list in reverse order.
     * The list click handler, the up/down buttons, onResume, onFinishLoadingMap and the adapter's
     * highlight all read or move it, and onResume resets it to 0 before looking up the floor
     * again.
     */
    private int cur_pos_floor = 0; // 楼层选择时的焦点位置

    /**
     * Set only when onResume handles an INTENT_TYPE_POI request.
     */
    private Marker poiMarker = null;

    private SharedPreferencesHelper sp = null; // 缓存读写器
    private PositioningController positioningController = null; // 定位控制器
    private ProgressDialog pd = null;

    /**
     * Map view callbacks. Only data loading and a confirmed single tap do any work; every other
     * event is ignored.
     */
    private IMapEventLisenter mea = new IMapEventLisenter() {

        @Override
        public void onLoadMapData(MapView mapView) {
            // This is the point where the map's floors first become known, so the floor list and
            // default floor are set up here.
            onFinishLoadingMap();
        }

        @Override
        public void onMove(MapView mapview, float x, float y) {
        }

        @Override
        public void onRotate(MapView mapview, double angle) {
        }

        @Override
        public void onSingleTapConfirmed(MapView mapview, float[] xy, List<Back> arrBack, List<POIData> arrPOI) {
            // Only the first POI hit is used. A tap that hits no POI does nothing and leaves any
            // existing marker in place.
            if (arrPOI.size() > 0) {
                POI p = (POI) (arrPOI.get(0).obj);

                MarkerLayer layer = mapView.getMarkerLayer();
                // Markers are cleared before the null check, so a hit whose object is null still
                // empties the layer but opens no popup.
                layer.removeAll();

                if (p != null) {
                    // The Marker takes latitude first, so point Y is passed as latitude and point
                    // X as longitude, matching poi_lat and poi_lon below.
                    Marker marker = new Marker((float) p.point.getY(), (float) p.point.getX(), mapView.getCurrentFloorID());
                    marker.initMercator();
                    layer.addMarker(marker);

                    mapView.center((float) p.point.getY(), (float) p.point.getX());

                    // The current view is saved so that onResume, in the normal INTENT_TYPE_NONE
                    // case, restores this floor and centre when the popup closes.
                    GlobalCache.g_lastFloorID = mapView.getCurrentFloorID();
                    GlobalCache.g_lastLevel = mapView.getLevel();

                    float[] arrCenter = mapView.getCenterLatlon();
                    // The centre is copied only when exactly two values (lat, lon) come back;
                    // otherwise the previously cached centre stays.
                    if (arrCenter.length == 2) {
                        GlobalCache.g_lastCenterLat = arrCenter[0];
                        GlobalCache.g_lastCenterLon = arrCenter[1];
                    }

                    // The popup gets the POI's id, name, floor and kind as strings, and its
                    // coordinates as doubles, with lon taken from X and lat from Y.
                    Intent intent = new Intent();
                    intent.setClass(MapActivity.this, MapPopActivity.class);
                    Bundle bdl = new Bundle();
                    bdl.putString("poi_id", p.poiid);
                    bdl.putString("poi_name", p.name);
                    bdl.putString("poi_floor", p.floorID);
                    bdl.putString("poi_kind", p.kind);
                    bdl.putDouble("poi_lon", p.point.getX());
                    bdl.putDouble("poi_lat", p.point.getY());

                    intent.putExtras(bdl);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onZoomIn(MapView mapview, float level, float offset) {
        }

        @Override
        public void onZoomOut(MapView mapview, float level, float offset) {
        }

        @Override
        public void onSwitch(MapView mapview) {
        }

        @Override
        public void onFinishLoadMapData(MapView mapview) {
        }

        @Override
        public void onFinishSwitch(MapView mapview) {
        }

        @Override
        public void onStartLoadMapData(MapView mapview) {
        }

        @Override
        public void onStartSwitch(MapView mapview) {
        }
    };

    private AdapterView.OnItemClickListener floorListItemListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores clicks when floors are not loaded yet or the position is beyond the cached
            // list.
            if (GlobalCache.g_lAllFloors != null && position < GlobalCache.g_lAllFloors.size()) {
                String strCurFloor = mapView.getCurrentFloorID();
                String strFloor;
                cur_pos_floor = position;
                strFloor = GlobalCache.g_lAllFloors.get(cur_pos_floor).floorID;

                // An empty floor id, or the floor already shown, skips the switch, but the list
                // selection and scroll still move to the clicked row.
                if (!"".equals(strFloor) && !strFloor.equals(strCurFloor)) {
                    mapView.switchFloor(strFloor);
                }

                lvFloor.setItemChecked(cur_pos_floor, true);
                lvFloor.smoothScrollToPosition(cur_pos_floor);
            }
        }
    };

    /**
     * Turns positioning broadcasts into map updates and status text in tvLocation. Only a success
     * whose building id matches the loaded building moves the location marker.
     */
    private BroadcastReceiver brPositioning = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ACTION_POSITIONING_SUCCESS".equals(action)) {
                Bundle bundle = intent.getExtras();
                double dLon = bundle.getDouble("POSITIONING_PARAM_LON");
                double dLat = bundle.getDouble("POSITIONING_PARAM_LAT");
                String strFloorID = bundle.getString("POSITIONING_PARAM_FLOOR_ID");
                String strFloorName = bundle.getString("POSITIONING_PARAM_FLOOR_NAME");
                String strBuildingID = bundle.getString("POSITIONING_PARAM_BUILDINGID");

                // A success broadcast without a building id is shown as a positioning failure.
                if(strBuildingID != null) {
                    // A fix for another building is not drawn; the bar says the user is in the
                    // wrong building instead.
                    if(GlobalCache.g_selectedBuildingID.equals(strBuildingID)) {
                        MyLocation muLoc = new MyLocation();
                        muLoc.angle = 0;
                        muLoc.floorID = strFloorID;
                        muLoc.latitude = dLat;
                        muLoc.longitude = dLon;
                        // The angle is fixed at 0 and the accuracy radius at 10 for every fix.
                        muLoc.radius = 10;
                        mapView.getMyLocationLayer().updateMyLocation(muLoc);

                        // tvLocation is visible only while positioning is switched on with the
                        // locate button, so the map follows fixes only in that mode.
                        if (tvLocation.getVisibility() == View.VISIBLE) {
                            mapView.center((float) dLat, (float) dLon);
                        }

                        // 动态更新顶部内容
                        String strContent = getResources().getString(R.string.tv_positioning_success);
                        // The floor-specific message replaces the generic success text only when
                        // both the floor id and floor name arrive.
                        if (strFloorID != null && strFloorName != null) {
                            strContent = getResources().getString(R.string.tv_positioning_recommended_floor) + strFloorName;
                        }
                        tvLocation.setText(strContent);
                    }
                    else
                    {
                        tvLocation.setText(getResources().getString(R.string.text_wrong_building));
                    }
                }
                else
                {
                    tvLocation.setText(getResources().getString(R.string.text_pos_failed));
                }
            } else if ("ACTION_POSITIONING_FAILED".equals(action)) {
                tvLocation.setText(getResources().getString(R.string.text_pos_failed));
            } else if ("ACTION_POSITIONING_NO_NETWORK".equals(action)) {
                tvLocation.setText(getResources().getString(R.string.toast_msg_no_network));
            } else if("ACTION_POSITIONING_NO_POSDATA".equals(action))
            {
                tvLocation.setText(getResources().getString(R.string.text_no_posdata));
            } else if("ACTION_POSITIONING_WRONG_BUILDING".equals(action))
            {
                tvLocation.setText(getResources().getString(R.string.text_wrong_building));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Later read by the parking bar to check whether a "ParkingBuidingID" has been stored.
        sp = new SharedPreferencesHelper(this, "NavInfoIndoormapConfig");

        // 记录一次打开行为
        GlobalMethod.addPoint(GlobalCache.POINT_OPENMAP);

        // The receiver is registered last because its handler uses mapView and tvLocation, which
        // these two calls assign.
        initUIController();
        initMap();

        // 启动定位客户端
        positioningController = new PositioningController(MapActivity.this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_POSITIONING_SUCCESS");
        intentFilter.addAction("ACTION_POSITIONING_FAILED");
        intentFilter.addAction("ACTION_POSITIONING_NO_NETWORK");
        intentFilter.addAction("ACTION_POSITIONING_WRONG_BUILDING");
        intentFilter.addAction("ACTION_POSITIONING_NO_POSDATA");
        registerReceiver(brPositioning, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records the floor the map is switched to, so the list highlight can be moved below; it
        // stays null when no switch happens.
        String sFloorID = null;
        cur_pos_floor = 0;

        switch (GlobalCache.INTENT_PARAM_TYPE) {
            case GlobalCache.INTENT_TYPE_NONE: // 正常打开通道
                if (GlobalCache.g_lastFloorID != null) {
                    sFloorID = GlobalCache.g_lastFloorID;
                    mapView.switchFloor(GlobalCache.g_lastFloorID); // 切换至退出时的图层
                }

                // A latitude of 0 or below counts as "no saved centre". With the default 0, the
                // map keeps the centre it already has.
                if (GlobalCache.g_lastCenterLat > 0) {
                    mapView.center(GlobalCache.g_lastCenterLat, GlobalCache.g_lastCenterLon); // 重新定位地图中心点
                }
                break;

            case GlobalCache.INTENT_TYPE_POI: // 显示POI
                mapView.getMarkerLayer().clear();

                sFloorID = GlobalCache.INTENT_CACHE_POI_FLOOR;

                mapView.switchFloor(sFloorID); // 切换至POI所在图层
                mapView.center((float)GlobalCache.INTENT_CACHE_POI_LAT, (float)GlobalCache.INTENT_CACHE_POI_LON); // 重新定位地图中心点

                poiMarker = new Marker((float)GlobalCache.INTENT_CACHE_POI_LAT, (float)GlobalCache.INTENT_CACHE_POI_LON, GlobalCache.INTENT_CACHE_POI_FLOOR);
                poiMarker.initMercator();
                mapView.getMarkerLayer().addMarker(poiMarker);

                // Reset so the next resume, for example on return from the POI popup, takes the
                // normal restore path instead of re-adding the marker.
                GlobalCache.INTENT_PARAM_TYPE = GlobalCache.INTENT_TYPE_NONE;
                break;

            case GlobalCache.INTENT_TYPE_NAV: // 显示导航路线
                mapView.getRouteLayer().clear();

                if (GlobalCache.g_NavStart != null && GlobalCache.g_NavEnd != null) {
                    // The icons are cleared on the shared start and end objects before they are
                    // handed to the route layer.
                    GlobalCache.g_NavStart.icon = null;
                    GlobalCache.g_NavEnd.icon = null;

                    mapView.getRouteLayer().setStartPoint(GlobalCache.g_NavStart);
                    mapView.getRouteLayer().setEndPoint(GlobalCache.g_NavEnd);
                    mapView.getRouteLayer().setStrategy(GlobalCache.g_NavStrategy);
                    mapView.getRouteLayer().setVisible(true);
                    mapView.getRouteLayer().updateRouteResult(null);
                    sFloorID = GlobalCache.g_NavStart.floorID;
                    // Shows the floor where the route starts and centres on the start point.
                    mapView.switchFloor(GlobalCache.g_NavStart.floorID);
                    mapView.center(GlobalCache.g_NavStart.lat, GlobalCache.g_NavStart.lon);
                }

                GlobalCache.INTENT_PARAM_TYPE = GlobalCache.INTENT_TYPE_NONE;
                break;

            // An unknown type clears markers and routes, switches no floor and leaves the list
            // highlight untouched.
            default:
                mapView.getMarkerLayer().clear();
                mapView.getRouteLayer().clear();
                break;
        }

        // 楼层列表条的选择处理
        if (sFloorID != null) {
            if (GlobalCache.g_lAllFloors != null && GlobalCache.g_lAllFloors.size() > 0) {
                // 根据当前地图所在建筑物中层的数量，计算被选焦点楼层的位置
                for (FloorInfo fi : GlobalCache.g_lAllFloors) {
                    if (fi.floorID.equals(sFloorID)) {
                        break;
                    } else
                        cur_pos_floor++;
                }
                // 高亮显示选择楼层
                lvFloor.setItemChecked(cur_pos_floor, true);
                lvFloor.smoothScrollToPosition(cur_pos_floor);

            }
        }
    }

    private void onFinishLoadingMap() {

        // g_lAllFloors is rebuilt from the map view's list with addFirst, which reverses it. For
        // example, [B1, F1, F2] becomes [F2, F1, B1].
        List<FloorInfo> filist = mapView.getFloorList();

        // 楼层列表按倒序保存
        GlobalCache.g_lAllFloors.clear();
        for (FloorInfo fi : filist) {
            GlobalCache.g_lAllFloors.addFirst(fi);
        }
        // The adapter reads g_lAllFloors directly, so the list must be told its data changed.
        maItems.notifyDataSetChanged();

        // Finds the default floor's row. If none matches, cur_pos_floor keeps its earlier value
        // rather than taking i.
        int i = 0;
        for (FloorInfo fi : GlobalCache.g_lAllFloors) {
            if (fi.floorID.equals(mapView.getDefaultFloorID())) {
                cur_pos_floor = i;
                break;
            } else
                i++;
        }

        lvFloor.setItemChecked(cur_pos_floor, true);
        lvFloor.smoothScrollToPosition(cur_pos_floor);

        mapView.switchFloor(mapView.getDefaultFloorID()); // 切换至默认图层

        // Two one-step zoom-ins around the view centre, then the map is recentred, giving the
        // starting zoom; the maximum level is then capped at 21.
        mapView.zoomIn(mapView.getWidth() / 2, mapView.getHeight() / 2, 1);
        mapView.zoomIn(mapView.getWidth() / 2, mapView.getHeight() / 2, 1);
        mapView.resetCenter();

        mapView.setMaxLevel(21.0f);
    }

    /**
     * Builds the path from the download folder, a separator, the selected building id and ".nim".
     * If no such file exists, nothing is loaded and the floor list is not rebuilt.
     */
    private void setMapDataPath() {
        String strMapdataPath = GlobalMethod.getDownloadPath(getApplicationContext());
        strMapdataPath += File.separator + GlobalCache.g_selectedBuildingID + ".nim";
        File file = new File(strMapdataPath);

        if (file.exists()) {
            mapView.loadMapData(strMapdataPath);
        }
    }

    private void initMap() {
        mapView = (MapView) findViewById(R.id.id_mapview);
        mapView.addMapEventAdaptor(mea);
        mapView.setRotatable(true);
        setMapDataPath();

        // The map view is published in GlobalCache so that code outside this activity can reach
        // it.
        GlobalCache.g_mapView = mapView;

        // get floor items
        lvFloor = (ListView) findViewById(R.id.lv_floor_list);
        maItems = new MyAdapter(this);
        lvFloor.setAdapter(maItems);
        lvFloor.setOnItemClickListener(floorListItemListener);

        iBtnListUp = (ImageButton) findViewById(R.id.ibtn_listup);
        iBtnListUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the selection one row toward the start of the reversed list; at row 0 or
                // with an empty list the button does nothing.
                if (cur_pos_floor > 0 && GlobalCache.g_lAllFloors.size() > 0) {
                    String strCurFloor = mapView.getCurrentFloorID();
                    String strFloor;
                    cur_pos_floor--;
                    strFloor = GlobalCache.g_lAllFloors.get(cur_pos_floor).floorID;

                    if (!"".equals(strFloor) && !strFloor.equals(strCurFloor)) {
                        mapView.switchFloor(strFloor);
                    }

                    lvFloor.setItemChecked(cur_pos_floor, true);
                    lvFloor.smoothScrollToPosition(cur_pos_floor);
                }
            }
        });

        iBtnListDown = (ImageButton) findViewById(R.id.ibtn_listdown);
        iBtnListDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the selection one row toward the end; on the last row the button does
                // nothing.
                if (GlobalCache.g_lAllFloors.size() > 0 && cur_pos_floor < GlobalCache.g_lAllFloors.size() - 1) {
                    String strFloor;
                    String strCurFloor = mapView.getCurrentFloorID();

                    cur_pos_floor++;
                    strFloor = GlobalCache.g_lAllFloors.get(cur_pos_floor).floorID;

                    // As with list clicks, the floor is switched only for a non-empty id that
                    // differs from the one shown.
                    if (!"".equals(strFloor) && !strFloor.equals(strCurFloor))
                        mapView.switchFloor(strFloor);

                    lvFloor.setItemChecked(cur_pos_floor, true);
                    lvFloor.smoothScrollToPosition(cur_pos_floor);
                }
            }
        });

        iBtnZoomIn = (ImageButton) findViewById(R.id.ibtn_zoomin);
        iBtnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    mapView.zoomIn(mapView.getWidth() / 2, mapView.getHeight() / 2, 1);
                }
            }
        });

        iBtnZoomOut = (ImageButton) findViewById(R.id.ibtn_zoomout);
        iBtnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null) {
                    mapView.zoomOut(mapView.getWidth() / 2, mapView.getHeight() / 2, 1);
                }
            }
        });

        iBtnCenter = (ImageButton) findViewById(R.id.ibtn_center);
        iBtnCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView != null)
                    mapView.resetCenter();
            }
        });

        iBtnLocate = (ImageButton) findViewById(R.id.img_btn_locate);
        iBtnLocate.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // The visibility of tvLocation is the on/off state. If it is visible, positioning
                // stops and the bar hides; otherwise positioning starts, the bar shows
                // "positioning" text and a usage point is recorded.
                if (tvLocation.getVisibility() == View.VISIBLE) {
                    iBtnLocate.setImageDrawable(getResources().getDrawable(R.drawable.btn_relocate));
                    if (positioningController != null)
                        positioningController.stop();
                    tvLocation.setVisibility(View.GONE);
                } else {
                    tvLocation.setVisibility(View.VISIBLE);
                    iBtnLocate.setImageDrawable(getResources().getDrawable(R.drawable.btn_relocate_down));
                    tvLocation.setText(getResources().getString(R.string.tv_positioning));
                    if (positioningController != null)
                        positioningController.start();

                    // 记录一次主动点击定位按钮的行为
                    GlobalMethod.addPoint(GlobalCache.POINT_POSITIONING);
                }

                // Forces a redraw after positioning is toggled.
                mapView.invalidate();
            }
        });
    }

    private void initUIController() {
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvTitleBuildingName = (TextView) findViewById(R.id.tv_title);
        // 切换标题
        if (GlobalCache.g_selectedBuildingID != null && GlobalCache.g_mapBuildingInfoAll.containsKey(GlobalCache.g_selectedBuildingID)) {
            BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll.get(GlobalCache.g_selectedBuildingID);

            // Chinese names are used only when the selected language is exactly "zh"; any other or
            // null language falls back to English. The title is set only if the building is found
            // in g_mapBuildingInfoAll.
            if (GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)) {
                tvTitleBuildingName.setText(objTemp.building_name_zh);
            } else {
                tvTitleBuildingName.setText(objTemp.building_name_en);
            }
        }

        tvLocation = (TextView) findViewById(R.id.tv_location);

        tvSearchBar = (TextView) findViewById(R.id.tv_search);
        tvSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves floor, level and centre exactly as the map tap does, so returning from
                // search restores the same view.
                if (mapView != null) {
                    GlobalCache.g_lastFloorID = mapView.getCurrentFloorID();
                    GlobalCache.g_lastLevel = mapView.getLevel();

                    float[] arrCenter = mapView.getCenterLatlon();
                    if (arrCenter.length == 2) {
                        GlobalCache.g_lastCenterLat = arrCenter[0];
                        GlobalCache.g_lastCenterLon = arrCenter[1];
                    }

                }

                startActivity(new Intent().setClass(MapActivity.this, POISearchActivity.class));
            }
        });

        tvNavBar = (TextView) findViewById(R.id.tv_nav);
        tvNavBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same view save before opening navigation, so onResume can restore it if no route
                // is requested.
                if (mapView != null) {
                    GlobalCache.g_lastFloorID = mapView.getCurrentFloorID();
                    GlobalCache.g_lastLevel = mapView.getLevel();

                    float[] arrCenter = mapView.getCenterLatlon();
                    if (arrCenter.length == 2) {
                        GlobalCache.g_lastCenterLat = arrCenter[0];
                        GlobalCache.g_lastCenterLon = arrCenter[1];
                    }
                }

                startActivity(new Intent().setClass(MapActivity.this, NavActivity.class));
            }
        });

        tvParkingBar = (TextView) findViewById(R.id.tv_parking);
        tvParkingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parking is offered only after a parking building id has been stored in
                // preferences; otherwise a toast explains there is no parking info.
                if (sp.getValue("ParkingBuidingID") != null) {
                    if (mapView != null) {
                        GlobalCache.g_lastFloorID = mapView.getCurrentFloorID();
                        GlobalCache.g_lastLevel = mapView.getLevel();

                        float[] arrCenter = mapView.getCenterLatlon();
                        if (arrCenter.length == 2) {
                            GlobalCache.g_lastCenterLat = arrCenter[0];
                            GlobalCache.g_lastCenterLon = arrCenter[1];
                        }
                    }

                    startActivity(new Intent().setClass(MapActivity.this, FindParkingActivity.class));
                } else {
                    Toast.makeText(MapActivity.this, getResources().getString(R.string.toast_no_parking_info), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // 判断当前是否有优惠活动
        vDealsSplit = findViewById(R.id.v_split_deals);
        tvDealsBar = (TextView) findViewById(R.id.tv_deals);
        // Whether deals exist for the building is checked once, at creation, and is not
        // re-evaluated on resume.
        if (GlobalCache.g_mDeals.containsKey(GlobalCache.g_selectedBuildingID)) {
            vDealsSplit.setVisibility(View.VISIBLE);
            tvDealsBar.setVisibility(View.VISIBLE);
        } else {
            vDealsSplit.setVisibility(View.GONE);
            tvDealsBar.setVisibility(View.GONE);
        }

        tvDealsBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deals open only when a network is available; otherwise the same no-network text
                // as positioning is shown as a toast.
                if (GlobalMethod.isNetworkAvailable(MapActivity.this)) {
                    startActivity(new Intent().setClass(MapActivity.this, DealsActivity.class));
                } else {
                    Toast.makeText(MapActivity.this, getResources().getString(R.string.toast_msg_no_network), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed only if it is still showing, so it is not left attached to the
        // destroyed window.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
            pd = null;
        }

        // Positioning is stopped before the controller is destroyed.
        if (positioningController != null) {
            positioningController.stop();
            positioningController.destroy();
        }

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(brPositioning);

        // The map view is looked up by id again and released if found.
        MapView mapViewTemp = (MapView) findViewById(R.id.id_mapview);
        if (mapViewTemp != null)
            mapViewTemp.release();

        // Clears any pending POI or route request so the next map screen does not replay it.
        GlobalCache.INTENT_PARAM_TYPE = GlobalCache.INTENT_TYPE_NONE;
        super.onDestroy();
    }

    /**
     * Rows come straight from GlobalCache.g_lAllFloors. getItem returns null and every id is 0, so
     * rows are identified only by position.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return GlobalCache.g_lAllFloors.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Rows are inflated without a parent; the holder in the tag lets recycled views
                // skip findViewById.
                convertView = inflater.inflate(R.layout.floor_list_item, null);
                holder.tvFloor = (TextView) convertView.findViewById(R.id.tv_floorname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Shows the floor name of the row, in the same reversed order as cur_pos_floor.
            holder.tvFloor.setText(GlobalCache.g_lAllFloors.get(position).floorName);

            // The highlight background is picked when the row is bound, so it reflects
            // cur_pos_floor at the time that row was last drawn.
            if (position == cur_pos_floor) {
                convertView.setBackgroundResource(R.drawable.bk_floor_item_pressed);
            } else {
                convertView.setBackgroundResource(R.drawable.mm_trans);
            }

            return convertView;
        }
    }

    /**
     * Holds the floor name TextView of one row, stored as the row view's tag.
     */
    private class ViewHolder {
        public TextView tvFloor;
    }
}
