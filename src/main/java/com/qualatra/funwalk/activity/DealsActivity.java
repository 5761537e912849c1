/*
 * Shows a list of deals for the currently selected building, cached on disk per building. onCreate
 * binds the adapter to the shared lDeals list and posts START. On the main thread, the handler
 * then shows a progress dialog and calls downloadData. That worker thread writes the server
 * response to the building's cache file and posts OK or ERROR, and both lead to showDeals.
 * showDeals parses the cache file into lDeals on another thread and posts FINISH, which dismisses
 * the dialog and refreshes the adapter, so the list always comes from the file and not straight
 * from the network.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.image.ImageAdapter;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.http.SyncHttp;
import com.qualatra.funwalk.vo.DealsInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealsActivity extends Activity{
	private final static int HANDLER_DOWNLOAD_START = 0;
	private final static int HANDLER_DOWNLOAD_OK = 1;
	private final static int HANDLER_DOWNLOAD_ERROR = 2;
	private final static int HANDLER_DOWNLOAD_FINISH = 3;
	
	private Button btnBack = null;
	private ListView lvDeals = null;
	private ImageAdapter adapter = null;
	private List<DealsInfo> lDeals = new ArrayList<DealsInfo>();
	private ProgressDialog pd = null;
	
	/**
	 * Sets the adapter's busy flag only while the list is flinging and clears it for touch
	 * scrolling or idle. On idle it also calls notifyDataSetChanged so visible rows are redrawn
	 * with the flag cleared.
	 */
	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				adapter.setFlagBusy(false);
				adapter.notifyDataSetChanged();
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adapter.setFlagBusy(false);
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				adapter.setFlagBusy(true);
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
	
	/**
	 * Receives messages from the ImageAdapter built in onCreate; a HANDLER_DEALS_MAP_POI message
	 * closes this activity.
	 */
	private Handler handlerList = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ImageAdapter.HANDLER_DEALS_MAP_POI:
				DealsActivity.this.finish();
				break;
			}
		}
	};
	
	/**
	 * Runs on the main thread and drives the sequence START, then OK or ERROR, then FINISH; the
	 * worker threads only post message codes here and never touch the dialog or adapter directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_DOWNLOAD_START:
				// Dismisses any dialog still open so a repeated START never leaves two dialogs
				// stacked.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				pd = ProgressDialog.show(
						DealsActivity.this,
						"",
						getResources().getString(
								R.string.download_flag_downloading), true);
				pd.show();
				// The dialog stays up until FINISH, which showDeals posts whether parsing succeeds
				// or not.
				downloadData();
				break;
			case HANDLER_DOWNLOAD_OK:
				showDeals();
				break;
			case HANDLER_DOWNLOAD_ERROR:
				// Even after a failed download the existing cache file, if one is there from an
				// earlier run, is parsed and shown, with the toast added on top.
				showDeals();
				Toast.makeText(
						DealsActivity.this,
						getResources().getString(
								R.string.toast_map_download_failed),
						Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_DOWNLOAD_FINISH:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
					pd = null;
				}
				// Passes the same list instance the adapter already holds, now filled by
				// showDeals, before the refresh.
				adapter.setlDeals(lDeals);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deals_list);
		
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		lvDeals = (ListView)findViewById(R.id.lv_deals_list);
		adapter = new ImageAdapter(this, handlerList);
		adapter.setlDeals(lDeals);
		lvDeals.setAdapter(adapter);
		lvDeals.setOnScrollListener(mScrollListener);
		
		handler.sendEmptyMessage(HANDLER_DOWNLOAD_START);
	}
	
	private void downloadData(){
		Thread t = new Thread(){
			public void run() {
				try{
					String strUrl = "http://www.indoor-app.example:8088/DealServer/detail?";
					byte[] bReturn = SyncHttp.getRequest(strUrl, null);
					// A response of 100 bytes or fewer counts as a failure, so an 80-byte body
					// posts ERROR and leaves the old cache file untouched.
					if(bReturn != null && bReturn.length > 100){
						String strReturn = new String(bReturn, "UTF-8");
						// The cache path is the deals directory plus the selected building ID;
						// showDeals builds the identical path, so the two must stay in step.
						String strPath = GlobalMethod.getDealsPath(DealsActivity.this) + File.separator +GlobalCache.g_selectedBuildingID;
						File fileRes = new File(strPath);
						if(fileRes.exists()) fileRes.delete();
						FileWriter fw = new FileWriter(fileRes);
						fw.write(strReturn);
						fw.flush();
						fw.close();
						handler.sendEmptyMessage(HANDLER_DOWNLOAD_OK);
					}else{
						handler.sendEmptyMessage(HANDLER_DOWNLOAD_ERROR);
					}
				}catch(Exception e){
					handler.sendEmptyMessage(HANDLER_DOWNLOAD_ERROR);
				}
			};
		};
		t.start();
	}
	
	private void showDeals(){
		Thread t = new Thread(){
			public void run() {
				FileInputStream fis = null;
				InputStreamReader isr = null;
				BufferedReader br = null;
				try{
					String strPath = GlobalMethod.getDealsPath(DealsActivity.this) + File.separator +GlobalCache.g_selectedBuildingID;
					File fileRes = new File(strPath);
					if(fileRes.exists()){
						fis = new FileInputStream(fileRes);
						isr = new InputStreamReader(fis);
						br = new BufferedReader(isr);
						StringBuffer buf = new StringBuffer();
						String temp;
						while ((temp = br.readLine()) != null) {
							buf.append(temp);
						}
						// Lines are joined without newlines, which JSON parsing tolerates.
						JSONObject jsonReturn = new JSONObject(buf.toString());
						// The list is rebuilt only when "state" equals "success" ignoring case;
						// otherwise lDeals keeps its previous contents. org.json's getString
						// throws on a missing key, which lands in the catch below.
						if(jsonReturn != null && jsonReturn.getString("state") != null && jsonReturn.getString("state").equalsIgnoreCase("success")){
							//result
							lDeals.clear();
							// lDeals is cleared before this loop, so an exception partway through
							// leaves only the deals parsed so far.
							JSONArray arrDeals = jsonReturn.getJSONArray("result");
							for(int i=0; i<arrDeals.length(); i++){
								JSONObject objDeal = arrDeals.getJSONObject(i);
								DealsInfo info = new DealsInfo();
								// The ID is the array index as text, so the third deal gets "2".
								info.strID = i + "";
								//poi_info
								JSONObject objPOI = objDeal.getJSONObject("poi_info");
								if(objPOI != null){
									String strShopNameTemp = objPOI.getString("poi_name");
									if(strShopNameTemp != null) info.strShopName = strShopNameTemp;
									String strShopFloorTemp = objPOI.getString("poi_floor");
									if(strShopFloorTemp != null) info.strShopFloor = strShopFloorTemp;
									String strLon = objPOI.getString("poi_longitude");
									if(strLon != null) info.strLon = strLon;
									String strLat = objPOI.getString("poi_latitude");
									if(strLat != null) info.strLat = strLat;
								}
								//website
								String strWebTemp = objDeal.getString("website");
								if(strWebTemp != null) info.strInfoFrom = strWebTemp;
								//loc
								String strWapUrlTemp = objDeal.getString("loc");
								if(strWapUrlTemp != null) info.strWapUrl = strWapUrlTemp;
								//image
								String strImageTemp = objDeal.getString("image");
								if(strImageTemp != null) info.strPicUrl = strImageTemp;
								//title
								String strTitleTemp = objDeal.getString("title");
								if(strTitleTemp != null) info.strDealsTitle = strTitleTemp;
								
								lDeals.add(info);
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// Sent in finally so the dialog is dismissed even when the file is absent or
					// parsing throws.
					handler.sendEmptyMessage(HANDLER_DOWNLOAD_FINISH);
					if(br != null) try { br.close(); } catch(IOException e){}
					if(isr != null) try { isr.close(); } catch(IOException e){}
					if(fis != null) try { fis.close(); } catch(IOException e){}
				}
			};
		};
		t.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
