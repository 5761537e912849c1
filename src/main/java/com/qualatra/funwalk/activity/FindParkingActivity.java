/*
 * Shows where the user's car was parked and can start navigation back to it. On creation it reads
 * the saved building, parking POI name, floor, coordinates and photo file name from the
 * "NavInfoIndoormapConfig" preferences. It fills the info labels and shows the photo, shrunk to
 * fit the screen and turned upright from its EXIF orientation. The find button only proceeds when
 * the saved building matches GlobalCache.g_selectedBuildingID. It then resolves the floor name to
 * a floor ID, places the navigation end point in GlobalCache and hands over to NavActivity.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.indoormap.dao.FloorInfo;
import com.qualatra.indoormap.view.markerlayer.Marker;

import java.io.File;
import java.io.IOException;

public class FindParkingActivity extends Activity {

	/**
	 * Each of these view fields is looked up once in onCreate and used only there or in its click
	 * listeners.
	 */
	private Button btnBack = null;
	private Button btnFind = null;
	/**
	 * 停车场相关信息
	 * 包含停车场所在建筑物、楼层、名称等
	 */
	private View vParkingInfoRelevant = null;
	private TextView tvBuildingName = null;
	private TextView tvFloor = null;
	private TextView tvDetail = null;
	private ImageView ivParkingPic = null;
	private SharedPreferencesHelper sp = null;
	
	/**
	 * 停车场所在建筑物ID
	 */
	private String m_buildingID = null;
	/**
	 * 停车场所在建筑物名称
	 */
	private String m_buildingName = null;
	/**
	 * 停车场POI坐标
	 */
	private double m_poiLon;
	/**
	 * Read from preferences as strings and parsed in onCreate; they stay 0.0 when no parking POI
	 * name was saved.
	 */
	private double m_poiLat;
	/**
	 * 停车场POI名称
	 */
	private String m_poiName = null;
	/**
	 * 停车场所在POI楼层
	 */
	private String m_poiFloor = null;
	/**
	 * 停车场图片名称
	 */
	private String m_picName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_parking);

		sp = new SharedPreferencesHelper(this, "NavInfoIndoormapConfig");
		// The building name is read only when an ID is stored, so the label keeps its layout text
		// if no building was ever saved.
		if (sp.getValue("ParkingBuidingID") != null) {
			m_buildingID = sp.getValue("ParkingBuidingID");
			m_buildingName = sp.getValue("ParkingBuidingName");
		}
		if (sp.getValue("ParkingPOIName") != null) {
			m_poiName = sp.getValue("ParkingPOIName");
			m_poiFloor = sp.getValue("ParkingPOIFloor");
			// A saved POI name is taken to mean its floor and coordinates were saved with it, so
			// they are read and parsed together.
			m_poiLon = Double.parseDouble(sp.getValue("ParkingPOILon"));
			m_poiLat = Double.parseDouble(sp.getValue("ParkingPOILat"));
		}
		// An empty file name counts as no photo, leaving m_picName null so the image step is
		// skipped.
		if (sp.getValue("ParkingPicName") != null && !"".equals(sp.getValue("ParkingPicName"))) {
			m_picName = sp.getValue("ParkingPicName");
		}

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btnFind = (Button) findViewById(R.id.btn_find);
		btnFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation uses GlobalCache floor data for the selected building, so it is
				// refused when no building is selected, none is stored, or the two IDs differ.
				if (GlobalCache.g_selectedBuildingID == null || m_buildingID == null || !m_buildingID.equals(GlobalCache.g_selectedBuildingID)) {
					Toast.makeText(FindParkingActivity.this, getResources().getString(R.string.toast_parking_diff_building), Toast.LENGTH_SHORT).show();
					return;
				}
				String floorIDTemp = null;
				// Floors are matched by display name, as only the name was saved; floorIDTemp
				// stays null if no name matches.
				for (FloorInfo fi : GlobalCache.g_lAllFloors) {
					if (m_poiFloor.equals(fi.floorName)) {
						floorIDTemp = fi.floorID;
						break;
					}
				}
				// Marker takes latitude first, so the stored lat/lon order is swapped here, and
				// both are narrowed to float.
				Marker marker = new Marker((float)m_poiLat, (float)m_poiLon, floorIDTemp); // 纬度、经度、楼层ID
				marker.initMercator(); // 初始化墨卡托坐标
				GlobalCache.g_NavEndName = m_poiName;
				GlobalCache.g_NavEnd = marker;
				// The end point is passed through GlobalCache rather than intent extras, so it
				// must be set before NavActivity starts.
				startActivity(new Intent().setClass(FindParkingActivity.this, NavActivity.class));
				finish();
			}
		});
		
		vParkingInfoRelevant = findViewById(R.id.id_parkinginfo_rel);
		// 建筑物名称
		tvBuildingName = (TextView) vParkingInfoRelevant.findViewById(R.id.id_tv_parking_buildingname);
		if (m_buildingName != null) {
			tvBuildingName.setText(m_buildingName);
		}
		// 楼层
		tvFloor = (TextView) vParkingInfoRelevant.findViewById(R.id.id_tv_parking_floor);
		if (m_poiFloor != null) {
			tvFloor.setText(m_poiFloor);
		}		
		// 位置描述
		tvDetail = (TextView) vParkingInfoRelevant.findViewById(R.id.id_tv_parking_detail);
		if (m_poiName != null) {
			tvDetail.setText(m_poiName);
		}

		ivParkingPic = (ImageView) findViewById(R.id.iv_pic);
		if (m_picName != null && GlobalMethod.isSDCardAvailable()) {
			String fileName = GlobalMethod.getParkingPicPath(this)
					+ File.separator + m_picName;
			File file = new File(fileName);
			if (file.exists() && file.canRead()) {
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				int dw = metric.widthPixels;
				int dh = metric.heightPixels;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the image size, so a large photo is never fully
				// loaded before the sample size is known.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileName, options);
				// Each ratio is rounded up and the larger one wins, so the decoded image fits both
				// screen sides. For example, a 4000x3000 photo on a 1080x1920 screen gives
				// heightRatio ceil(1.56)=2 and widthRatio ceil(3.70)=4, so inSampleSize is 4.
				int heightRatio = (int) Math.ceil((float) options.outHeight
						/ (float) dh);
				int widthRatio = (int) Math.ceil((float) options.outWidth
						/ (float) dw);
				// When the photo already fits, inSampleSize keeps its default and the image is
				// decoded at full size.
				if (heightRatio > 1 || widthRatio > 1) {
					if (heightRatio > widthRatio) {
						options.inSampleSize = heightRatio;
					} else {
						options.inSampleSize = widthRatio;
					}
				}
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);

				// 判断图片方向
				try {
					ExifInterface exif = new ExifInterface(fileName);
					int degree = 0;
					if (exif != null) {
						// -1 marks a missing orientation tag; that and any orientation other than
						// the three rotations leave degree at 0.
						int orientation = exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION, -1);
						if (orientation != -1) {
							switch (orientation) {
								case ExifInterface.ORIENTATION_ROTATE_90:
									degree = 90;
									break;
								case ExifInterface.ORIENTATION_ROTATE_180:
									degree = 180;
									break;
								case ExifInterface.ORIENTATION_ROTATE_270:
									degree = 270;
									break;
								default:
									break;
							}
						}
					}
					if (degree != 0) {
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						Matrix matrix = new Matrix();
						matrix.preRotate(degree);
						// A rotated copy is drawn from the whole bitmap with filtering on; for 90
						// or 270 degrees its width and height swap.
						Bitmap mRotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
						ivParkingPic.setImageBitmap(mRotateBitmap);
					} else {
						ivParkingPic.setImageBitmap(bitmap);
					}
				} catch (IOException e) {
					ivParkingPic.setImageBitmap(bitmap); // 读不到方向信息时按原方向显示
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
