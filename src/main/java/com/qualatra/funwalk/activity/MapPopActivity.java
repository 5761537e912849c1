/*
 * Shows a pop-up for a tapped map point, reading the point's name, kind, floor ID and coordinates
 * from the launching intent's extras. The start and end buttons build a Marker from those
 * coordinates, store it in GlobalCache as a navigation endpoint and close the pop-up. The parking
 * button copies the point into GlobalCache and opens SaveParkingActivity. Check-in and
 * error-report send a compressed JSON body to the feedback server on a worker thread, which posts
 * a result code to the handler; the handler shows a toast and, on success, adds points.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.funwalk.util.http.SyncHttp;
import com.qualatra.indoormap.dao.FloorInfo;
import com.qualatra.indoormap.view.markerlayer.Marker;

import org.json.JSONObject;

public class MapPopActivity extends Activity {
	private TextView tvTitle = null;
	private Button btnStart = null;
	private Button btnEnd = null;
	private Button btnCheckIn = null;
	private Button btnReport = null;
	private Button btnParking = null;
	private Button btnCancel = null;
	/**
	 * Stays null when the activity is started without extras; the title and point fields then keep
	 * their defaults, and the parking button only closes the pop-up.
	 */
	private Bundle m_bundle = null;
	/**
	 * Coordinates read 0.0 when missing from the extras, and they are narrowed to float wherever a
	 * Marker is built.
	 */
	private double m_poiLon;
	private double m_poiLat;
	private String m_poiName = null;
	private String m_poiKind = null;
	/**
	 * Set only when some entry in GlobalCache.g_lAllFloors has a matching floorID; otherwise it
	 * stays null and the title shows the text null inside the parentheses.
	 */
	private String m_poiFloorID = null;
	private String m_poiFloorName = null;
	
	/**
	 * Re-bound to new widgets each time the report dialog is opened; the check listener reads them
	 * to map the chosen option to report_type.
	 */
	RadioGroup rdg = null;
	RadioButton rd1 = null;
	RadioButton rd2 = null;
	RadioButton rd3 = null;
	RadioButton rd4 = null;
	
	/**
	 * Supplies AccountName, which becomes user_name in both request bodies.
	 */
	private SharedPreferencesHelper sp = null;

	/**
	 * Result codes that the worker threads post to the handler; each branch of handleMessage needs
	 * its own distinct value.
	 */
	private static final int HANDLER_MSG_FEEDBACK_NETWORK_EXCEPTION = 0;
	private static final int HANDLER_MSG_FEEDBACK_CHECK_IN_SUCCESS = 1;
	private static final int HANDLER_MSG_FEEDBACK_CHECK_IN_FAILED = 2;
	private static final int HANDLER_MSG_FEEDBACK_REPORT_SUCCESS = 3;
	private static final int HANDLER_MSG_FEEDBACK_REPORT_FAILED = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_pop);
		
		sp = new SharedPreferencesHelper(this, "NavInfoIndoormapConfig");
		m_bundle = this.getIntent().getExtras();
		
		tvTitle = (TextView) findViewById(R.id.tv_title);
		if (m_bundle != null) {
			m_poiName = m_bundle.getString("poi_name");
			m_poiKind = m_bundle.getString("poi_kind");
			m_poiFloorID = m_bundle.getString("poi_floor");
			m_poiLon = m_bundle.getDouble("poi_lon");
			m_poiLat = m_bundle.getDouble("poi_lat");
			
			// Linear scan of the cached floors in which the first match wins.
			for(FloorInfo floor : GlobalCache.g_lAllFloors){
				if(m_poiFloorID.equals(floor.floorID)){
					m_poiFloorName = floor.floorName;
					break;
				}
			}
			tvTitle.setText(m_poiName+"("+m_poiFloorName+")");
		}
		
		btnStart = (Button) this.findViewById(R.id.btn_fromhere);
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Latitude goes first, then longitude and floor ID; initMercator runs before the
				// marker is published to GlobalCache.
				Marker m = new Marker((float)m_poiLat, (float)m_poiLon, m_poiFloorID);
				m.initMercator();
				
				GlobalCache.g_NavStartName = m_poiName;
				GlobalCache.g_NavStart = m;
				// INTENT_PARAM_TYPE becomes 2 when the end point already exists or the map-click
				// flag is set. For example, picking a start after an end was chosen sets 2. The
				// flag is cleared in every case.
				if(GlobalCache.g_NavEnd != null || GlobalCache.g_nav_mapclick_flag){
					GlobalCache.INTENT_PARAM_TYPE=2;
				}
				GlobalCache.g_nav_mapclick_flag=false;
				
				finish();
			}
		});
		
		btnEnd = (Button) this.findViewById(R.id.btn_tohere);
		btnEnd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Marker m = new Marker((float)m_poiLat, (float)m_poiLon, m_poiFloorID);
				m.initMercator();
				
				GlobalCache.g_NavEndName = m_poiName;
				GlobalCache.g_NavEnd = m;
				// Mirrors the start handler with the roles swapped: the end is stored, and the
				// existing start point or the flag triggers type 2.
				if(GlobalCache.g_NavStart != null || GlobalCache.g_nav_mapclick_flag){
					GlobalCache.INTENT_PARAM_TYPE=2;
				}
				GlobalCache.g_nav_mapclick_flag=false;
				
				finish();
			}
		});
		
		btnParking = (Button) this.findViewById(R.id.btn_parking);
		btnParking.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The parking screen gets the point through GlobalCache statics rather than intent
				// extras, so they must be set before startActivity. The floor is passed as its
				// name, not its ID, and g_timestampPic is reset to 0.
				if (m_bundle != null) {
					GlobalCache.g_timestampPic = 0;
					Intent intent = new Intent();
					intent.setClass(MapPopActivity.this, SaveParkingActivity.class);
					GlobalCache.g_park_poi_lon = m_poiLon;
					GlobalCache.g_park_poi_lat = m_poiLat;
					GlobalCache.g_park_poi_name = m_poiName;
					GlobalCache.g_park_poi_floor = m_poiFloorName;
					MapPopActivity.this.startActivity(intent);
				}
				
				finish();
			}
		});
		
		btnCheckIn = (Button) this.findViewById(R.id.btn_check_in);
		btnCheckIn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The request runs off the UI thread. The pop-up finishes right after the thread
				// starts, so the result reaches the user only through the handler's toast.
				new Thread(){
					public void run() {
						try {
							if(GlobalMethod.isNetworkAvailable(MapPopActivity.this))
							{
								JSONObject moParam = GlobalMethod.getBasicInfo_Json();
								// An absent or empty account name is sent as an empty user_name
								// rather than being left out.
								if(sp.getValue("AccountName")!=null&&!"".equals(sp.getValue("AccountName")))
								{
									moParam.put("user_name", sp.getValue("AccountName"));
								}
								else
								{
									moParam.put("user_name", "");
								}
								moParam.put("floor", m_poiFloorName);
								moParam.put("poi_name", m_poiName);
								moParam.put("poi_lat", String.valueOf(m_poiLat));
								moParam.put("poi_lon", String.valueOf(m_poiLon));
								// ts is milliseconds since the epoch and is stored as a number,
								// while the coordinates are sent as strings.
								moParam.put("ts", System.currentTimeMillis());
								// building_name is added only when the building map contains the
								// selected ID; otherwise that key is left out. With no building
								// selected, both keys are sent as empty strings.
								if(GlobalCache.g_selectedBuildingID != null)
								{
									moParam.put("building_id", GlobalCache.g_selectedBuildingID);
									if(GlobalCache.g_mapBuildingInfoAll.containsKey(GlobalCache.g_selectedBuildingID))
									{
										moParam.put("building_name", GlobalCache.g_mapBuildingInfoAll.get(GlobalCache.g_selectedBuildingID).building_name_zh);
									}
								}
								else
								{
									moParam.put("building_id", "");
									moParam.put("building_name", "");
								}
								moParam.put("content", "");
								moParam.put("contact", "");
								// Type "1" marks a check-in; the error report sends "2" to the
								// same endpoint.
								moParam.put("type", "1");
								
								//返回成功或失败的标志位
								boolean flagResult = false;
								
								// The JSON text is encoded as UTF-8, compressed with
								// GlobalMethod.zip and sent as the POST body.
								byte[] vb = GlobalMethod.zip(moParam.toString().getBytes("UTF-8"));
								byte[] rbs = SyncHttp.postRequest("http://feedback-server.example:8080/IndoorMapServer/fbs?", vb);
								if(rbs!=null&&rbs.length>0)
								{
									//http请求的response只要不为空，即认为服务器已收到签到请求，下同
									flagResult = true;
								}
								
								if(flagResult)
								{
									//通知handler显示提示
									handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_CHECK_IN_SUCCESS);
								}
								else
								{
									//通知handler显示提示
									handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_CHECK_IN_FAILED);
								}
							}
							else
							{
								//通知handler显示提示
								handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_NETWORK_EXCEPTION);
							}
						} catch (Exception e) {
							// Any exception here, whether from JSON, encoding or the request, is
							// logged and shown as a check-in failure rather than a network error.
							LogPrint.print(e);
							handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_CHECK_IN_FAILED);
						}
					}
				}.start();
				
				finish();
			}
		});
		
		btnReport = (Button) this.findViewById(R.id.btn_report_error);
		btnReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog view is inflated on every click. With no parent, the root's layout
				// parameters are not applied.
				View dv = LayoutInflater.from(MapPopActivity.this).inflate(R.layout.dialog_report_error, null);
				rdg = (RadioGroup) dv.findViewById(R.id.rdg);
				rd1 = (RadioButton) dv.findViewById(R.id.not_exist);
				rd2 = (RadioButton) dv.findViewById(R.id.poi_changed);
				rd3 = (RadioButton) dv.findViewById(R.id.name_wrong);
				rd4 = (RadioButton) dv.findViewById(R.id.other);
				final EditText et = (EditText) dv.findViewById(R.id.et_comment);
				rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Maps the four options to 0 to 3. An id that matches none of them leaves
						// report_type unchanged.
						if(checkedId==rd1.getId())
						{
							report_type = 0;
						}
						else if(checkedId==rd2.getId())
						{
							report_type = 1;
						}
						else if(checkedId==rd3.getId())
						{
							report_type = 2;
						}
						else if(checkedId==rd4.getId())
						{
							report_type = 3;
						}
					}
				});

				AlertDialog.Builder builder = new AlertDialog.Builder(MapPopActivity.this);

				builder.setTitle(R.string.poi_click_pop_report_error);
								
				builder.setView(dv);
				builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new Thread(){
							public void run() {
								try {
									if(GlobalMethod.isNetworkAvailable(MapPopActivity.this))
									{
										JSONObject moParam = GlobalMethod.getBasicInfo_Json();
										if(sp.getValue("AccountName")!=null&&!"".equals(sp.getValue("AccountName")))
										{
											moParam.put("user_name", sp.getValue("AccountName"));
										}
										else
										{
											moParam.put("user_name", "");
										}
										moParam.put("floor", m_poiFloorName);
										moParam.put("poi_name", m_poiName);
										moParam.put("poi_lat", String.valueOf(m_poiLat));
										moParam.put("poi_lon", String.valueOf(m_poiLon));
										moParam.put("ts", System.currentTimeMillis());
										if(GlobalCache.g_selectedBuildingID != null)
										{
											moParam.put("building_id", GlobalCache.g_selectedBuildingID);
											if(GlobalCache.g_mapBuildingInfoAll.containsKey(GlobalCache.g_selectedBuildingID))
											{
												moParam.put("building_name", GlobalCache.g_mapBuildingInfoAll.get(GlobalCache.g_selectedBuildingID).building_name_zh);
											}
										}
										else
										{
											moParam.put("building_id", "");
											moParam.put("building_name", "");
										}
										// error_type carries the last value chosen in this
										// activity, 3 if nothing was picked. other_info is the
										// comment with surrounding whitespace trimmed.
										moParam.put("error_type", String.valueOf(report_type));
										moParam.put("other_info", et.getText().toString().trim());
										moParam.put("content", "");
										moParam.put("contact", "");
										moParam.put("type", "2");
										
										//返回成功或失败的标志位
										boolean flagResult = false;
										
										byte[] vb = GlobalMethod.zip(moParam.toString().getBytes("UTF-8"));
										byte[] rbs = SyncHttp.postRequest("http://feedback-server.example:8080/IndoorMapServer/fbs?", vb);
										if(rbs!=null&&rbs.length>0)
										{
											//http请求的response只要不为空，即认为服务器已收到请求
											flagResult = true;
										}
										
										if(flagResult)
										{
											//通知handler显示提示
											handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_REPORT_SUCCESS);
										}
										else
										{
											//通知handler显示提示
											handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_REPORT_FAILED);
										}
									}
									else
									{
										//通知handler显示提示
										handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_NETWORK_EXCEPTION);
									}
								} catch (Exception e) {
									LogPrint.print(e);
									handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_REPORT_FAILED);
								}
							}
						}.start();

						// Only confirming closes the pop-up; the empty negative listener just lets
						// the dialog dismiss and keeps the pop-up open.
						finish();
					}
				});
				
				builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
			
				builder.create().show();
			}
		});
		
		// Parking is offered only for kinds starting with "c04". For example, "c0401" shows the
		// button, while "c05", an empty string or null hides it.
		if (m_poiKind == null || "".equals(m_poiKind) || !m_poiKind.startsWith("c04")) {
			btnParking.setVisibility(View.GONE);
		}
		else {
			btnParking.setVisibility(View.VISIBLE);
		}
		
		btnCancel = (Button) this.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return true;
	}

	/**
	 * Stays at 3 when the user confirms a report without choosing an option.
	 */
	private int report_type = 3;// RG 勾选项有4类,分别用0,1,2,3作为参数传输至服务器
	/**
	 * Created while the activity is being constructed, so it is bound to the main looper;
	 * handleMessage therefore runs on the UI thread and can show toasts.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_FEEDBACK_NETWORK_EXCEPTION:
				Toast.makeText(MapPopActivity.this,
						MapPopActivity.this.getResources().getString(R.string.toast_msg_no_network),
						Toast.LENGTH_SHORT).show();
				break;
				
			// A successful check-in adds GlobalCache.POINT_FEEDBACK_CHECK_IN points; a successful
			// report adds a literal 5. Failures add nothing.
			case HANDLER_MSG_FEEDBACK_CHECK_IN_SUCCESS:
				Toast.makeText(MapPopActivity.this,
						MapPopActivity.this.getResources().getString(R.string.msg_et_feedback_checkin_success),
						Toast.LENGTH_SHORT).show();
				
				// 签到，添加5积分
				GlobalMethod.addPoint(GlobalCache.POINT_FEEDBACK_CHECK_IN);
				break;
				
			case HANDLER_MSG_FEEDBACK_CHECK_IN_FAILED:
				Toast.makeText(MapPopActivity.this,
						MapPopActivity.this.getResources().getString(R.string.msg_et_feedback_checkin_fail),
						Toast.LENGTH_SHORT).show();
				break;
				
			case HANDLER_MSG_FEEDBACK_REPORT_SUCCESS:
				Toast.makeText(MapPopActivity.this,
						MapPopActivity.this.getResources().getString(R.string.msg_et_feedback_report_success),
						Toast.LENGTH_SHORT).show();
				
				// 提交，添加5积分
				GlobalMethod.addPoint(5);
				break;
				
			case HANDLER_MSG_FEEDBACK_REPORT_FAILED:
				Toast.makeText(MapPopActivity.this,
						MapPopActivity.this.getResources().getString(R.string.msg_et_feedback_report_fail),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Only delegates to the superclass; no threads or handler messages are released here.
		super.onDestroy();
	}
}
