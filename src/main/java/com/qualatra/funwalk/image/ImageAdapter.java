/*
 * Binds a list of deals to list rows, each showing a shop name, a deal title, a source line and a
 * picture, plus a detail bar that expands when the row is tapped. Expansion state lives in
 * isDropDown, keyed by deal id. setlDeals resets every entry to collapsed, and a tap collapses all
 * other rows and toggles the tapped one. Pictures load through ImageLoader unless the busy flag is
 * set, in which case only cached bitmaps are shown. The detail button opens DealsWapActivity, and
 * the map button writes the point of interest into GlobalCache static fields and then signals the
 * supplied Handler.
 */
package com.qualatra.funwalk.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.activity.DealsWapActivity;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.vo.DealsInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageAdapter extends BaseAdapter {
	/**
	 * Message code sent to the Handler after the map button has filled the GlobalCache fields it
	 * reads.
	 */
	public static final int HANDLER_DEALS_MAP_POI = 0x00;

	private Context mContext = null;

	private Handler mHandler = null;

	private LayoutInflater inflater = null;

	private List<DealsInfo> lDeals = null;

	private ImageLoader mImageLoader = null;

	/**
	 * When true, getView starts no image loads and shows either a cached bitmap or the default
	 * picture.
	 */
	private boolean mBusy = false;

	/**
	 * Maps a deal's strID to whether its detail bar is expanded; deals with the same id share one
	 * entry.
	 */
	public Map<String, Boolean> isDropDown;

	public ImageAdapter(Context c, Handler h) {
		mContext = c;
		mHandler = h;
		inflater = LayoutInflater.from(c);
		mImageLoader = new ImageLoader();
		isDropDown = new HashMap<String, Boolean>();
	}

	// 手动设置数据
	public void setlDeals(List<DealsInfo> l) {
		// Keeps the caller's list by reference; getCount reads it, so setlDeals must run before
		// the list view asks for rows.
		lDeals = l;
		isDropDown.clear();

		// 所有详情默认收起
		for (DealsInfo objTemp : lDeals) {
			isDropDown.put(objTemp.strID, false);
		}
	}

	public void setFlagBusy(boolean bFlag) {
		mBusy = bFlag;
	}

	// 获取条数
	@Override
	public int getCount() {
		return lDeals.size();
	}

	// 获取条目
	@Override
	public Object getItem(int position) {
		return null;
	}

	// 获取条目ID
	@Override
	public long getItemId(int position) {
		return 0;
	}

	// 获取条目布局
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.deals_list_item, null);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.id_iv_pic);
			holder.tvShopName = (TextView) convertView
					.findViewById(R.id.id_tv_shopname);
			holder.tvDealsTitle = (TextView) convertView
					.findViewById(R.id.id_tv_dealstitle);
			holder.tvFrom = (TextView) convertView.findViewById(R.id.id_tv_from);
			holder.btnDetail = (Button) convertView.findViewById(R.id.btn_detail);
			holder.btnMap = (Button) convertView.findViewById(R.id.btn_map);

			// Storing the holder lets recycled rows skip repeated findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// 当前条目
			final DealsInfo objTemp = lDeals.get(position);
			final String strIDTemp = objTemp.strID;

			holder.tvShopName.setText(objTemp.strShopName);
			holder.tvDealsTitle.setText(objTemp.strDealsTitle);
			holder.tvFrom.setText(" -- " + objTemp.strInfoFrom);

			// 展开或收起详情栏
			LinearLayout llDropBar = (LinearLayout) holder.btnDetail
					.getParent().getParent();
			// A deal with no entry is shown collapsed.
			if (isDropDown.containsKey(strIDTemp)
					&& isDropDown.get(strIDTemp) == true) {
				llDropBar.setVisibility(View.VISIBLE);
			} else {
				llDropBar.setVisibility(View.GONE);
			}

			// 绑定InfoBar单击事件
			RelativeLayout rlInfoBar = (RelativeLayout) holder.ivPic.getParent();
			// Listeners are rebound on every call because recycled row views must act on the deal
			// currently shown.
			rlInfoBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The old state is read before the reset so the tap toggles it: if A is open
					// and A is tapped, everything ends closed; if B is tapped instead, A closes
					// and B opens.
					boolean bFlagTemp = isDropDown.get(strIDTemp).booleanValue();

					Set<String> setKeyTemp = isDropDown.keySet();
					for (String string : setKeyTemp) {
						isDropDown.put(string, false);
					}

					isDropDown.put(strIDTemp, !bFlagTemp);
					notifyDataSetChanged();
				}
			});

			if (objTemp.strPicUrl != null) {
				if (!mBusy) {
					// The holder is passed so the loader can put the bitmap into this row's
					// ImageView.
					mImageLoader.loadImage(objTemp.strPicUrl, this, holder);
				} else {
					Bitmap bitmap = mImageLoader
							.getBitmapFromCache(objTemp.strPicUrl);
					if (bitmap != null) {
						holder.ivPic.setImageBitmap(bitmap);
					} else {
						holder.ivPic.setImageResource(R.drawable.default_pic);
					}
				}
			} else {
				holder.ivPic.setImageResource(R.drawable.default_pic); // 复用的行不保留其他优惠的图片
			}

			// 绑定详情按钮单击事件
			holder.btnDetail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String shopName = objTemp.strShopName;
					String wapUrl = objTemp.strWapUrl;

					// The page opens only when both the name and the URL exist, and a floor is
					// appended in brackets, so "Cafe" on floor "2F" becomes "Cafe [2F]".
					if (shopName != null && wapUrl != null) {
						Bundle bdl = new Bundle();

						String shopFloor = objTemp.strShopFloor;
						if (shopFloor != null) {
							shopName += " [" + shopFloor + "]";
						}

						bdl.putString("shopname", shopName);
						bdl.putString("wapurl", wapUrl);
						Intent intent = new Intent(mContext, DealsWapActivity.class);
						intent.putExtras(bdl);
						mContext.startActivity(intent);
					}
				}
			});

			// 绑定地图按钮单击事件
			holder.btnMap.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (objTemp.strShopName != null
							&& objTemp.strShopFloor != null
							&& objTemp.strLat != null && objTemp.strLon != null) {
						// The static fields are written before the message is sent because the
						// Handler reads them from GlobalCache rather than from the message.
						GlobalCache.INTENT_PARAM_TYPE = GlobalCache.INTENT_TYPE_POI;
						GlobalCache.INTENT_CACHE_POI_LON = Double
								.parseDouble(objTemp.strLon);
						GlobalCache.INTENT_CACHE_POI_LAT = Double
								.parseDouble(objTemp.strLat);
						GlobalCache.INTENT_CACHE_POI_NAME = objTemp.strShopName;
						GlobalCache.INTENT_CACHE_POI_FLOOR = objTemp.strShopFloor;

						mHandler.sendEmptyMessage(HANDLER_DEALS_MAP_POI);
					}
				}
			});
		} catch (Exception e) {
			// A binding error is printed, and the row is returned with whatever was set before the
			// error.
			e.printStackTrace();
		}

		return convertView;
	}

	// 与布局文件对应
	static class ViewHolder {
		public ImageView ivPic;
		public TextView tvShopName;
		public TextView tvDealsTitle;
		public TextView tvFrom;
		public Button btnDetail;
		public Button btnMap;
	}
}
