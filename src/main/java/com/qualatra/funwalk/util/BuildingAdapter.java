/*
 * Drives a list of buildings and keeps each row's buttons and status in step with the local map
 * files and GlobalCache. Four flag maps keyed by building ID hold the row state: expanded,
 * progress bar shown, download enabled, and delete/see-map enabled. getView rebuilds every row
 * from those maps, so the state stays correct when list rows are recycled. Click handlers change
 * the maps and call notifyDataSetChanged. Downloads run on a worker thread that reads the whole
 * file into memory, posts progress to mHandler and then writes the .nim file; seeMap posts its own
 * messages and opens MapActivity.
 */
package com.qualatra.funwalk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.activity.MapActivity;
import com.qualatra.funwalk.vo.BuildingInfoVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

public class BuildingAdapter extends BaseAdapter{
	/** 定义Handler的常数值 */
	public static final int HANDLER_DOWNLOAD_PREPARE = 0;
	/**
	 * downloadFile sends codes 0 to 3 from the worker thread, with a MsgData in obj. seeMap sends
	 * 16, 18 and 19 as empty messages on the click thread.
	 */
	public static final int HANDLER_DOWNLOAD_WORK = 1;
	public static final int HANDLER_DOWNLOAD_OK = 2;
	public static final int HANDLER_DOWNLOAD_ERROR = 3;
	public static final int HANDLER_SEEMAP_START = 16;
	public static final int HANDLER_SEEMAP_FINISH = 18;
	public static final int HANDLER_SEEMAP_ERROR = 19;
	public static final int HANDLER_SEEMAP_DATA_ERROR = 20;
	private Context mContext = null;
	private Handler mHandler = null;
	private LayoutInflater mInflater = null;
	/**
	 * Each row map is read with String values under "buildingid", "buildingname_cn",
	 * "building_name_en", "address_zh", "address_en", "dist" and "filesize"; getCount returns the
	 * number of rows.
	 */
	private List<Map<String,Object>> lData = null;
	/** 下载条 */
	public Map<String, ProgressBar> mProgressBars = new HashMap<String, ProgressBar>();
	/** 是否展开BuildingInfoBar */
	public Map<String, Boolean> isDropDown;
	/**
	 * All four maps are keyed by building ID rather than by position, so the state follows a
	 * building even when its row view is reused. getView treats a missing key as false.
	 */
	public Map<String, Boolean> showProgressBar;
	public Map<String, Boolean> showDownloadBtn;
	public Map<String, Boolean> showDeleteBtn;
	
	/**
	 * Sets the starting state for each row: collapsed and no progress bar. The buttons depend on
	 * the cache. If the building is not cached, or is cached with downloadFlag false, download is
	 * enabled and delete is disabled. If it is downloaded, delete is enabled; download is enabled
	 * as well only when an update entry exists.
	 */
	public BuildingAdapter(Context context,Handler handler,List<Map<String,Object>> list){
		mContext = context;
		mHandler = handler;
		mInflater = LayoutInflater.from(context); 
		lData = list;
		
		// 根据下载和下载过的情况设置下载按钮和删除按钮的显示
		isDropDown = new HashMap<String, Boolean>();
		showProgressBar = new HashMap<String, Boolean>();
		showDownloadBtn = new HashMap<String, Boolean>();
		showDeleteBtn = new HashMap<String, Boolean>();
		// Rows that share a building ID share one entry in every map, so the last row decides that
		// entry.
		Iterator<Map<String,Object>> itTemp = list.iterator();
		while(itTemp.hasNext()){
			Map<String,Object> mTemp = itTemp.next();
			String strMapIDTemp = (String)mTemp.get("buildingid");
			
			isDropDown.put(strMapIDTemp, false);
			showProgressBar.put(strMapIDTemp, false);
			
			if(GlobalCache.g_mapBuildingInfoAll.containsKey(strMapIDTemp)){
				//--- 已经下载过的情况
				if(GlobalCache.g_mapBuildingInfoAll.get(strMapIDTemp).downloadFlag){
					showDownloadBtn.put(strMapIDTemp, false);
					showDeleteBtn.put(strMapIDTemp, true);
					
					// This runs after the delete flag is set, so a downloaded building with an
					// update ends with both download and delete enabled.
					if(GlobalCache.g_mapBuildingInfoUpdate.containsKey(strMapIDTemp)){
						showDownloadBtn.put(strMapIDTemp, true);
					}
				} else{
					//--- 没有下载过的情况
					showDownloadBtn.put(strMapIDTemp, true);
					showDeleteBtn.put(strMapIDTemp, false);
				}
			} else{
				//--- 服务器上有下载，但本地并没有存在信息
				showDownloadBtn.put(strMapIDTemp, true);
				showDeleteBtn.put(strMapIDTemp, false);
			}

		}
		//以上为初始状态显示按钮,还需更新list-itemView:getView 中更新,
		//以供列表拖动时转态不变
		
		
	}
	
	public int getCount() {
		return lData.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	/**
	 * 继承BaseAdapter后需要重写的抽象函数
	 * 功能：获取listview中每个子项TextView 和其他控件的显示
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// holderTemp is the final copy captured by the download listener, so the click can reach
		// this row's ProgressBar.
		final ViewHolder holder; 
		final ViewHolder holderTemp;
		
		// A view is inflated only when no recycled view is passed in; otherwise its ViewHolder
		// comes back from the tag and every field below is overwritten.
		if(convertView == null){
			
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.building_list_item, null);
			holder.ivBuildingLogo = (ImageView) convertView.findViewById(R.id.iv_building);
			holder.tvBuildingName = (TextView) convertView.findViewById(R.id.id_tv_buildingname);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.id_tv_address);
			holder.tvBuildingID = (TextView) convertView.findViewById(R.id.id_tv_buildingid);
			holder.tvDist = (TextView) convertView.findViewById(R.id.id_tv_dist);
			holder.tvDeals = (TextView) convertView.findViewById(R.id.id_tv_deals);
			holder.tvFileSize = (TextView) convertView.findViewById(R.id.id_tv_filesize);
			holder.tvDownloadFlag = (TextView) convertView.findViewById(R.id.id_tv_downloadflag);
			// information layout
			holder.iBtnDrop = (ImageButton) convertView.findViewById(R.id.img_btn_drop);
			holder.pbDownload = (ProgressBar) convertView.findViewById(R.id.pb_download);
			holder.tvDownload = (TextView) convertView.findViewById(R.id.tv_download);
			holder.tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
			holder.tvSeemap = (TextView) convertView.findViewById(R.id.tv_seemap);
			holder.tvTaxi = (TextView)convertView.findViewById(R.id.tv_taxi);
			
			convertView.setTag(holder);
			
		}else{
			
			holder = (ViewHolder) convertView.getTag();
			
		}
		// The ID is read again on each call, so the listeners set below capture this position's
		// building and not the one the recycled view showed before.
		final String strBuildingIDTemp = (String) lData.get(position).get("buildingid");
		
		//显示图片
		if (GlobalMethod.isBuildingLogoExist(mContext, strBuildingIDTemp)) {
			String strPath = GlobalMethod.getBuildingLogoPath(mContext) 
					+ File.separator + strBuildingIDTemp;
			try {
				// Any failure to open or decode is logged, and the rest of the row is still
				// filled.
				FileInputStream ipTemp = new FileInputStream(strPath);
				Bitmap bitmap = BitmapFactory.decodeStream(ipTemp);
				holder.ivBuildingLogo.setImageBitmap(bitmap);
				if (ipTemp != null) {
					ipTemp.close();
				}
			} catch (Exception e) {
				LogPrint.print(e);
			}
		} else if (GlobalMethod.isBuildingLogoExist(mContext, "default")) {
			String strPath = GlobalMethod.getBuildingLogoPath(mContext) 
					+ File.separator + "default";
			try {
				FileInputStream ipTemp = new FileInputStream(strPath);
				Bitmap bitmap = BitmapFactory.decodeStream(ipTemp);
				holder.ivBuildingLogo.setImageBitmap(bitmap);
				if (ipTemp != null) {
					ipTemp.close();
				}
			} catch (Exception e) {
				LogPrint.print(e);
			}
		} 
		// Only "zh" selects the Chinese name and address keys; null or any other language uses the
		// English keys.
		if(GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang)){
			// 中文
			
			holder.tvBuildingName.setText((String) lData.get(position).get("buildingname_cn"));
			holder.tvAddress.setText((String) lData.get(position).get("address_zh"));
			
		} else {
			// 英文
			holder.tvBuildingName.setText((String) lData.get(position).get("building_name_en"));
			holder.tvAddress.setText((String) lData.get(position).get("address_en"));
		}
		holder.tvBuildingID.setText(strBuildingIDTemp);
		holder.tvDist.setText((String) lData.get(position).get("dist"));
		holder.tvFileSize.setText((String)lData.get(position).get("filesize"));
		/** 优惠券显示 */
		if(GlobalCache.g_mDeals.containsKey(strBuildingIDTemp)){
			int iDealsNum = GlobalCache.g_mDeals.get(strBuildingIDTemp);
			if(iDealsNum > 0){
				String strCnt = mContext.getResources().getString(R.string.tv_deals_num) 
						+ " " + "( " + iDealsNum + " )";
				holder.tvDeals.setText(strCnt);
				holder.tvDeals.setVisibility(View.VISIBLE);
			} else{
				holder.tvDeals.setVisibility(View.GONE);
			}
		} else{
			holder.tvDeals.setVisibility(View.GONE);
		}
		
		//--- 是否下载完成的文字信息显示
		// 无"更新"的情况
		if(showDownloadBtn.containsKey(strBuildingIDTemp) 
				&& showDownloadBtn.get(strBuildingIDTemp)){
			holder.tvDownloadFlag.setText(mContext.getResources().getString(R.string.download_flag_no));
		} else if(showDeleteBtn.containsKey(strBuildingIDTemp) 
				&& !showDeleteBtn.get(strBuildingIDTemp)){
			holder.tvDownloadFlag.setText(mContext.getResources().getString(R.string.download_flag_no));
		} else {
			holder.tvDownloadFlag.setText(mContext.getResources().getString(R.string.download_flag_yes));
		}

		// 有"更新"的情况		
		if(GlobalCache.g_mapBuildingInfoUpdate.containsKey(strBuildingIDTemp)){
			holder.tvDownloadFlag.setText(mContext.getResources().getString(R.string.download_flag_update));
		}
		// The download/delete bar is the ProgressBar's parent layout. It is shown only while this
		// building's isDropDown flag is true.
		LinearLayout llDownloadBar = (LinearLayout)holder.pbDownload.getParent();
		
		//--- 展开状态及ImageButton的图标
		if(isDropDown.containsKey(strBuildingIDTemp) && isDropDown.get(strBuildingIDTemp)){
			
			llDownloadBar.setVisibility(View.VISIBLE);
			holder.iBtnDrop.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_info_hide));
			
		} else{
			
			llDownloadBar.setVisibility(View.GONE);
			holder.iBtnDrop.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_info_show));
			
		}
		
		
		
		//--- InfoBar的点击事件
		RelativeLayout rlInfoBar = (RelativeLayout)holder.ivBuildingLogo.getParent();
		// The click collapses every building and then flips this one, so at most one row is open.
		// For example, if A is open and B is clicked, A becomes false and B true; clicking B again
		// leaves all of them false.
		rlInfoBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Unboxing needs the ID to exist in isDropDown; the constructor adds every ID in
				// the list.
				boolean bFlagTemp = isDropDown.get(strBuildingIDTemp);
				Set<String> setKeyTemp = isDropDown.keySet();
				for(String string : setKeyTemp){
					isDropDown.put(string, false);
				}
				isDropDown.put(strBuildingIDTemp, !bFlagTemp);
				
				// 刷新数据就可以改变显示
				notifyDataSetChanged();
			}
		});
		
		// 下载过程进度条的显示
		if(showProgressBar.containsKey(strBuildingIDTemp) 
				&& showProgressBar.get(strBuildingIDTemp)){
			holder.pbDownload.setVisibility(View.VISIBLE);
		} else{
			holder.pbDownload.setVisibility(View.GONE);
		}
		
		
		// 下载按钮的效果
		if(showDownloadBtn.containsKey(strBuildingIDTemp) 
				&& showDownloadBtn.get(strBuildingIDTemp)){
			holder.tvDownload.setEnabled(true);
			holder.tvDownload.setTextColor(mContext.getResources().getColor(R.color.text_white));
		} else{
			holder.tvDownload.setEnabled(false);
			holder.tvDownload.setTextColor(mContext.getResources().getColor(R.color.dim_grey));
		}
		
		// 删除and载入按钮的显示及效果
		if(showDeleteBtn.containsKey(strBuildingIDTemp) 
				&& showDeleteBtn.get(strBuildingIDTemp)){
			holder.tvDelete.setEnabled(true);
			holder.tvDelete.setTextColor(mContext.getResources().getColor(R.color.text_white));
			holder.tvSeemap.setEnabled(true);
			holder.tvSeemap.setTextColor(mContext.getResources().getColor(R.color.text_white));
		} else{
			holder.tvDelete.setEnabled(false);
			holder.tvDelete.setTextColor(mContext.getResources().getColor(R.color.dim_grey));
			holder.tvSeemap.setEnabled(false);
			holder.tvSeemap.setTextColor(mContext.getResources().getColor(R.color.dim_grey));
		}
		
		//--- 下载按钮点击
		
		holderTemp = holder;
		// The holder is passed on so that startDownloadThread can register this row's ProgressBar
		// in mProgressBars.
		holder.tvDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				downloadMap(strBuildingIDTemp, holderTemp);
				
			}
		});
		
		//--- 删除按钮点击
		holder.tvDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				deleteMap(strBuildingIDTemp);
				
			}
		});
		
		//--- 载入地图点击
		holder.tvSeemap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				seeMap(strBuildingIDTemp);
				
			}
		});
		// The dialog fills the Chinese and pinyin name and address from the cached BuildingInfoVO.
		// If the ID is not cached, the layout's own texts stay.
		holder.tvTaxi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View view = inflater.inflate(R.layout.dialog_taxi, null);
				
				TextView tvBuildingName  = (TextView)view.findViewById(R.id.building_name);
				TextView tvBuildingNamePinyin  = (TextView)view.findViewById(R.id.building_name_pinyin);
				TextView tvBuildingAddress  = (TextView)view.findViewById(R.id.building_address);
				TextView tvBuildingAddressPinyin  = (TextView)view.findViewById(R.id.building_address_pinyin);
				if(GlobalCache.g_mapBuildingInfoAll.containsKey(strBuildingIDTemp)){
					BuildingInfoVO objBld=GlobalCache.g_mapBuildingInfoAll.get(strBuildingIDTemp);
					tvBuildingName.setText(objBld.building_name_zh);
					tvBuildingNamePinyin.setText(objBld.building_name_pinyin);
					
					tvBuildingAddress.setText(objBld.address_zh);
					tvBuildingAddressPinyin.setText(objBld.address_pinyin);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setIcon(R.drawable.drop_taxi_normal);
				builder.setTitle(R.string.dlg_tip_taxi);
				builder.setView(view);
				
				builder.create().show();
			}
		});
		
		// The taxi action is hidden only for "zh". This is the only place that sets its
		// visibility.
		if(GlobalCache.g_selected_lang != null
				&& "zh".equals(GlobalCache.g_selected_lang)){
			// "zh"时，taxi不显示
			holder.tvTaxi.setVisibility(View.GONE);
		}
		
		return convertView;
		
	}
	
	/**
	 * With Wi-Fi the download starts at once. On another network, a confirm dialog starts it only
	 * on OK, and Cancel does nothing. With no network a short toast is shown.
	 */
	private void downloadMap(final String strBuildingID, final ViewHolder holderTemp){
		
		if(GlobalMethod.isWifiAvailable(mContext)){
			
			startDownloadThread(strBuildingID, holderTemp);
			
		} else if(GlobalMethod.isNetworkAvailable(mContext)){ 
			//弹出对话框，提示用户是否选择使用数据网络下载。
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.dlg_tip);
			builder.setMessage(R.string.dlg_msg_wifi_disconnected);
			builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					startDownloadThread(strBuildingID, holderTemp);
				}
			});
			builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			builder.create().show();

			
		} else{

			Toast.makeText(mContext, 
					mContext.getResources().getString(R.string.toast_msg_no_network), 
					Toast.LENGTH_SHORT).show();
		}
		
	}
	

	/**
	 * Only cached buildings can be deleted. After OK, the file is removed on a separate thread
	 * while the cache flag and row flags are reset right away on the click thread. The path is the
	 * download directory plus "<id>.nim", the same file that downloadFile writes.
	 */
	private void deleteMap(final String strBuildingID){
		
		if(GlobalCache.g_mapBuildingInfoAll.containsKey(strBuildingID)){
			
			/**弹出对话框，提交用户是否删除建筑物。*/
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.dlg_tip);
			builder.setMessage(R.string.dlg_msg_delete_confirm);
			builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/** 按OK，就删除建筑物数据。
					 *  other operation 其他操作在主进程执行*/
					new Thread(){

						@Override
						public void run() {
							
							String strFilePath = GlobalMethod.getDownloadPath(mContext);
							strFilePath += File.separator + strBuildingID + ".nim";
							deleteFile(strFilePath);
							
							super.run();
						}
						
					}.start();
					
					// get() is safe here because the same ID passed the containsKey check before
					// the dialog was built.
					GlobalCache.g_mapBuildingInfoAll.get(strBuildingID).downloadFlag = false;
					if(mProgressBars.containsKey(strBuildingID)){
						mProgressBars.remove(strBuildingID);
					}
					
					// 刷新显示 控件
					showProgressBar.put(strBuildingID, false);
					showDownloadBtn.put(strBuildingID, true);
					showDeleteBtn.put(strBuildingID, false);
					
					notifyDataSetChanged();
					
				}
			});
			builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			builder.create().show();
			
		}
		
	}
	
	/**
	 * 跳转到地图界面
	 * @param strBuildingID
	 */
	private void seeMap(final String strBuildingID){
		// START is always sent first. FINISH follows once MapActivity has been started. ERROR is
		// sent when the building is not cached or its downloadFlag is false.
		mHandler.sendEmptyMessage(HANDLER_SEEMAP_START);
		boolean bFlagNext = true;
		if(GlobalCache.g_mapBuildingInfoAll.containsKey(strBuildingID)){
			if(!GlobalCache.g_mapBuildingInfoAll.get(strBuildingID).downloadFlag){
				bFlagNext = false;
			}
		} else{
			bFlagNext = false;
		}
		
		if(bFlagNext){
			
			// 需要刷新全局缓存
			GlobalCache.g_selectedBuildingID = strBuildingID;
			GlobalCache.reset();
			// 跳转 Activity
			mContext.startActivity(new Intent().setClass(mContext, MapActivity.class));
			mHandler.sendEmptyMessage(HANDLER_SEEMAP_FINISH);
		} else{
			mHandler.sendEmptyMessage(HANDLER_SEEMAP_ERROR);
		}
		
	}
	
	/**
	 * Only cached IDs start a download. The progress bar is turned on and both buttons are
	 * disabled before the thread starts. This method does not restore them afterwards;
	 * downloadFile reports only through mHandler messages.
	 */
	private void startDownloadThread(final String strBuildingID, final ViewHolder holderTemp){
		
		if(GlobalCache.g_mapBuildingInfoAll.containsKey(strBuildingID)){
			
			//--- 刷新显示 控件
			mProgressBars.put(strBuildingID, holderTemp.pbDownload);
			showProgressBar.put(strBuildingID, true);
			showDownloadBtn.put(strBuildingID, false);
			showDeleteBtn.put(strBuildingID, false);
			
			notifyDataSetChanged();
			
			new Thread(){

				@Override
				public void run() {
					
					downloadFile(mContext, strBuildingID);
					
					super.run();
				}
				
			}.start();
			
		}
		
		
	}
	
	/**
	 * 下载建筑物数据，成功后 addPoint
	 * @param ctx
	 * @param strMapID
	 */
	private void downloadFile(Context ctx, String strMapID){
		
		// The expected size comes from the cache. A missing entry or a size of zero returns
		// without sending any message.
		int fileSize = 0;
		if(GlobalCache.g_mapBuildingInfoAll.containsKey(strMapID)){
			fileSize = GlobalCache.g_mapBuildingInfoAll.get(strMapID).file_size;
		}
		if(fileSize > 0){
			int downloadSize = 0;
			// One MsgData instance is reused for every message of this download, and the worker
			// keeps changing downloadSize after posting. A receiver sees the value as it is when
			// the message is handled, not as it was when sent.
			MsgData msgData = new MsgData();
			msgData.strMapID = strMapID;
			msgData.downloadSize = 0;
			msgData.fullSize = 0;
			try {
				// The building ID goes into the bid query parameter; the request is a plain GET
				// with a 5000 ms connect timeout.
				String StrUrl = "http://indoor-maps.example:8088/IndoorMapServerV4/MetadataServlet?nim=true&bid=" + strMapID;
				HttpURLConnection connection = (HttpURLConnection)new URL(StrUrl).openConnection();
				connection.setConnectTimeout(5000);
				connection.setRequestMethod("GET");
				InputStream is = connection.getInputStream();
				// PREPARE carries fullSize from the cache, not a length taken from the response.
				if(fileSize >= 1 && is != null){
					msgData.fullSize = fileSize;
					Message mPrepare = new Message();
					mPrepare.what = HANDLER_DOWNLOAD_PREPARE;
					mPrepare.obj = msgData;
					mHandler.sendMessage(mPrepare);
					
					String strFilePath = GlobalMethod.getDownloadPath(ctx);
					strFilePath += File.separator + strMapID + ".nim";
					byte[] bytes = new byte[1024];
					//--- 设置合适的缓冲区大小
					ByteArrayBuffer bArr = new ByteArrayBuffer(fileSize);
					int len = 0;
					// Every read posts a WORK message. With 1024-byte reads, a 10 KB file gives
					// about ten progress messages.
					while((len = is.read(bytes)) != -1){
						bArr.append(bytes, 0, len);
						downloadSize = downloadSize + len;
						msgData.downloadSize = downloadSize;
						Message mWork = new Message();
						mWork.what = HANDLER_DOWNLOAD_WORK;
						mWork.obj = msgData;
						mHandler.sendMessage(mWork);
						
					}
					
					// 数据读完后再删除已有文件，下载中断时保留原有地图
					deleteFile(strFilePath);
					
					FileOutputStream fos = new FileOutputStream(strFilePath);
					//--- 将缓冲区数据一次性写入（按实际收到的字节数）
					fos.write(bArr.buffer(), 0, bArr.length());
					fos.flush();
					msgData.downloadSize = downloadSize;
					// OK is sent after the write and flush, before the tool point is added and
					// both streams are closed.
					Message mOK = new Message();
					mOK.what = HANDLER_DOWNLOAD_OK;
					mOK.obj = msgData;
					mHandler.sendMessage(mOK);
					
					//--- 增加工具点
					GlobalMethod.addPoint(GlobalCache.POINT_DOWNLOADMAP);
					
					is.close();
					fos.close();
				} else{
					Message mError = new Message();
					mError.what = HANDLER_DOWNLOAD_ERROR;
					mError.obj = msgData;
					mHandler.sendMessage(mError);
				}

			} catch (Exception e) {
				// The error message carries the bytes counted so far. For example, a failure after
				// 3000 of 5000 bytes reports downloadSize 3000 with fullSize 5000. A failure
				// before PREPARE leaves fullSize at 0.
				msgData.downloadSize = downloadSize;
				Message mError = new Message();
				mError.what = HANDLER_DOWNLOAD_ERROR;
				mError.obj = msgData;
				mHandler.sendMessage(mError);
				
				LogPrint.print(e);
			}
		}
		
	}
	
	/**
	 * A missing file is a no-op, and the boolean result of delete is not checked.
	 */
	private void deleteFile(String strFilePath){
		
		File file = new File(strFilePath);
		if(file.exists()){
			file.delete();
			return;
		}
		
	}
	
	//--- 静态类
	public static class MsgData{
		
		/**
		 * downloadSize counts bytes received so far; fullSize is the cached expected size, set
		 * when PREPARE is sent.
		 */
		public String strMapID;
		public int downloadSize;
		public int fullSize;
	}
	
}
