/*
 * Shows one deal's web page in a WebView, taking the shop name for the title and the page URL from
 * the intent extras. Each time the screen resumes it posts an entry tracking event of type "10",
 * and each time it stops it posts an exit event of type "11". Both fire only when both extras are
 * non-empty, and each runs on its own thread. Each event is JSON made of the basic info, the user
 * location, the shop, the URL and the building; it is compressed with GlobalMethod.zip and posted.
 * The methods share GlobalCache.g_flagUploadUserLoc, which each sets to true after its post.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.http.SyncHttp;
import com.qualatra.funwalk.vo.BuildingInfoVO;

import org.json.JSONObject;

public class DealsWapActivity extends Activity{
	private Button btnBack = null;
	private WebView wvPage = null;
	private TextView tvTitle = null;
	
	private String shopname = null;
	private String wapurl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deals_page);
		
		Bundle bdl = this.getIntent().getExtras();
		if(bdl != null){
			shopname = bdl.getString("shopname");
			wapurl = bdl.getString("wapurl");
		}
		
		tvTitle = (TextView)findViewById(R.id.id_tv_deals_wap_title);
		// An empty or missing shop name leaves the layout's default title in place.
		if(shopname != null && !"".equals(shopname)){
			tvTitle.setText(shopname);
		}
		
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		wvPage = (WebView)findViewById(R.id.wv_page);
		if(wapurl != null && !"".equals(wapurl)){
			wvPage.loadUrl(wapurl);
		}
		// Loading the requested URL here and returning true keeps links inside this WebView
		// instead of handing them to another app; a null URL is ignored but still reported as
		// handled.
		wvPage.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url != null){
					wvPage.loadUrl(url);
				}
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//上传跟踪数据
		if(shopname != null && !"".equals(shopname) && wapurl != null && !"".equals(wapurl)){
			uploadTrack_deals_in();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		//上传跟踪数据
		if(shopname != null && !"".equals(shopname) && wapurl != null && !"".equals(wapurl)){
			uploadTrack_deals_out();
		}
	}

	private void uploadTrack_deals_in() {
		Thread t = new Thread() {
			public void run() {
				try{
					if(GlobalMethod.isNetworkAvailable(DealsWapActivity.this)){
						JSONObject param = GlobalMethod.getBasicInfo_Json();
						//用户位置
						if(GlobalCache.g_bdLoc == null || !GlobalCache.g_flagUploadUserLoc){
							param.put("user_lat", "");
							param.put("user_lon", "");
							param.put("user_city", "");
							param.put("user_address", "");
						}else{
							param.put("user_lat", String.valueOf(GlobalCache.g_bdLoc.getLatitude()));
							param.put("user_lon", String.valueOf(GlobalCache.g_bdLoc.getLongitude()));
							param.put("user_city", GlobalCache.g_bdLoc.getCity());
							param.put("user_address", GlobalCache.g_bdLoc.getAddrStr());
						}
						
						//timestamp
						param.put("ts", System.currentTimeMillis());
						//type
						param.put("type", "10");
						//shop_name
						param.put("shop_name", shopname);
						//wap_url
						param.put("wap_url", wapurl);
						//building
						if(GlobalCache.g_selectedBuildingID != null && GlobalCache.g_mapBuildingInfoAll.containsKey(GlobalCache.g_selectedBuildingID)){
							BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll.get(GlobalCache.g_selectedBuildingID);
							param.put("building_id", GlobalCache.g_selectedBuildingID);
							param.put("building_name", objTemp.building_name_zh);
						}else{
							param.put("building_id", "");
							param.put("building_name", "");
						}
						//log
						SyncHttp.postRequest("http://www.indoor-app.example:8080/IndoorMapServer/fbs?", GlobalMethod.zip(param.toString().getBytes("UTF-8")));
						GlobalCache.g_flagUploadUserLoc = true;
					}
				}catch(Exception e){
					// Any failure, including the post throwing before the flag is set, is only
					// logged; the activity shows nothing.
					LogPrint.print(e);
				}
			}
		};
		t.start();
	}
	
	/**
	 * Builds the same payload as uploadTrack_deals_in with type "11", so the server can tell
	 * leaving a page from entering it.
	 */
	private void uploadTrack_deals_out() {
		Thread t = new Thread() {
			public void run() {
				try{
					if(GlobalMethod.isNetworkAvailable(DealsWapActivity.this)){
						JSONObject param = GlobalMethod.getBasicInfo_Json();
						//用户位置
						if(GlobalCache.g_bdLoc == null || !GlobalCache.g_flagUploadUserLoc){
							param.put("user_lat", "");
							param.put("user_lon", "");
							param.put("user_city", "");
							param.put("user_address", "");
						}else{
							param.put("user_lat", String.valueOf(GlobalCache.g_bdLoc.getLatitude()));
							param.put("user_lon", String.valueOf(GlobalCache.g_bdLoc.getLongitude()));
							param.put("user_city", GlobalCache.g_bdLoc.getCity());
							param.put("user_address", GlobalCache.g_bdLoc.getAddrStr());
						}
						
						//timestamp
						param.put("ts", System.currentTimeMillis());
						//type
						param.put("type", "11");
						//shop_name
						param.put("shop_name", shopname);
						//wap_url
						param.put("wap_url", wapurl);
						//building
						if(GlobalCache.g_selectedBuildingID != null && GlobalCache.g_mapBuildingInfoAll.containsKey(GlobalCache.g_selectedBuildingID)){
							BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll.get(GlobalCache.g_selectedBuildingID);
							param.put("building_id", GlobalCache.g_selectedBuildingID);
							param.put("building_name", objTemp.building_name_zh);
						}else{
							param.put("building_id", "");
							param.put("building_name", "");
						}
						//log
						SyncHttp.postRequest("http://www.indoor-app.example:8080/IndoorMapServer/fbs?", GlobalMethod.zip(param.toString().getBytes("UTF-8")));
						GlobalCache.g_flagUploadUserLoc = true;
					}
				}catch(Exception e){
					LogPrint.print(e);
				}
			}
		};
		t.start();
	}
	
}
