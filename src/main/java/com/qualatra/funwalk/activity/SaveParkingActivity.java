/*
 * Lets the user confirm and save the current parking spot, with an optional photo, into the shared
 * preferences file. onCreate copies the parking point's name, floor and coordinates from
 * GlobalCache and looks up the building name in the chosen language. Tapping the photo area starts
 * the camera with an output file named after GlobalCache.g_timestampPic, and both onCreate and
 * onActivityResult display that file through showPic. Save writes all values, linking the photo
 * only if its file exists; onDestroy then deletes other .jpg files in the photo folder except the
 * saved one and the current timestamp's. Back, by button or key, asks for confirmation first.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.funwalk.vo.BuildingInfoVO;

import java.io.File;
import java.io.IOException;

public class SaveParkingActivity extends Activity
{
	private Button btnBack = null;
	private Button btnSave = null;
	
	private View vParkingInfoRelevant = null;
	private TextView tvBuildingName = null;
	private TextView tvFloor = null;
	private TextView tvDetail = null;
	
	private View vParkingPic = null;
	private LinearLayout llParkingPic = null;
	private ImageView ivParkingPic = null;
	
	/**
	 * Stays null unless the selected building is found in the cache; Save does nothing while it is
	 * null.
	 */
	private String m_buildingName = null;
	private String m_poiName = null;
	private String m_poiFloor = null;
	/**
	 * Save stores the coordinates as text, by joining them to an empty string.
	 */
	private double m_poiLon = 0d;
	private double m_poiLat = 0d;
	
	private SharedPreferencesHelper sp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_save_parking);
		
		sp = new SharedPreferencesHelper(this, "NavInfoIndoormapConfig");
		
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SaveParkingActivity.this);
				builder.setTitle(R.string.dlg_tip);
				builder.setMessage(R.string.dlg_msg_parking_info_not_saved);
				builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						onBackPressed();
					}
				});
				builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				});
				builder.create().show();
			}
		});
		
		btnSave = (Button)findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (m_buildingName != null)
				{
					// Readers of these values must use these exact key strings.
					sp.putValue("ParkingBuidingID", GlobalCache.g_selectedBuildingID);
					sp.putValue("ParkingBuidingName", m_buildingName);
					sp.putValue("ParkingPOIName", m_poiName);
					sp.putValue("ParkingPOIFloor", m_poiFloor);
                	sp.putValue("ParkingPOILon", "" + m_poiLon);                	
                	sp.putValue("ParkingPOILat", "" + m_poiLat);
                	
                	// A timestamp of 0 means no photo is pending; a positive one names the file
                	// <timestamp>.jpg in the parking photo folder.
                	if (GlobalCache.g_timestampPic > 0)
                	{
                		String fileName = GlobalMethod.getParkingPicPath(SaveParkingActivity.this) + File.separator + GlobalCache.g_timestampPic + ".jpg";
                		File file = new File(fileName);
        				if (file.exists())
        				{
        					sp.putValue("ParkingPicName", (GlobalCache.g_timestampPic + ".jpg"));
        					
        					// Reset only after the photo is linked; clearUnusedPics in onDestroy
        					// still keeps the file, because it matches the saved ParkingPicName.
        					GlobalCache.g_timestampPic = 0;
        				}
        				else
        				{
        					// The timestamp is left set when its file is missing, for example when
        					// the camera returned without saving a picture.
        					sp.putValue("ParkingPicName", "");
        				}
                	}
                	else
					{
                		sp.putValue("ParkingPicName", "");
					}
                	
                	Toast.makeText(SaveParkingActivity.this, getResources().getString(R.string.toast_save_parking_success), Toast.LENGTH_SHORT).show();
                	
                	finish();
				}
			}
		});

		// Copied once here, so changes to the cache after onCreate do not reach Save.
		m_poiName = GlobalCache.g_park_poi_name;
		m_poiFloor = GlobalCache.g_park_poi_floor;
		m_poiLon = GlobalCache.g_park_poi_lon;
		m_poiLat = GlobalCache.g_park_poi_lat;

		vParkingInfoRelevant = findViewById(R.id.id_parkinginfo_rel);
		tvBuildingName = (TextView)vParkingInfoRelevant.findViewById(R.id.id_tv_parking_buildingname);
		if (GlobalCache.g_selectedBuildingID != null)
		{
			if (GlobalCache.g_mapBuildingInfoAll.containsKey(GlobalCache.g_selectedBuildingID))
			{
				BuildingInfoVO objTemp = GlobalCache.g_mapBuildingInfoAll.get(GlobalCache.g_selectedBuildingID);
				// Any value other than "zh", including null, shows the English name.
				if (GlobalCache.g_selected_lang != null && "zh".equals(GlobalCache.g_selected_lang))
				{
	        		m_buildingName = objTemp.building_name_zh;
	        	}
				else
				{
	        		m_buildingName = objTemp.building_name_en;
				}
				tvBuildingName.setText(m_buildingName);
			}
		}
		
		tvFloor = (TextView)vParkingInfoRelevant.findViewById(R.id.id_tv_parking_floor);
		if (m_poiFloor != null)
		{
			tvFloor.setText(m_poiFloor);
		}
		
		tvDetail = (TextView)vParkingInfoRelevant.findViewById(R.id.id_tv_parking_detail);
		if (m_poiName != null)
		{
			tvDetail.setText(m_poiName);
		}
		
		vParkingPic = findViewById(R.id.id_parking_pic_rel);
		
		llParkingPic = (LinearLayout) vParkingPic.findViewById(R.id.id_ll_parking_pic);
		llParkingPic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The timestamp is set before the camera opens and is kept in the global cache, so
				// showPic, Save and a later onCreate can rebuild the same file name.
				GlobalCache.g_timestampPic = System.currentTimeMillis();
				
				Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动照相程序
				Uri imageUri = Uri.fromFile(new File(GlobalMethod.getParkingPicPath(SaveParkingActivity.this), 
						Long.toString(GlobalCache.g_timestampPic) + ".jpg")); // 创建图片文件的URI
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); // 指定图片文件的保存路径
				// Request code 1 is the only one onActivityResult handles; any other code, or a
				// result other than OK, leaves the picture unchanged.
				startActivityForResult(openCameraIntent, 1); // 启动相机并等待返回结果
			}
		});
		
		llParkingPic.setOnTouchListener(touchListener);
		
		ivParkingPic = (ImageView)findViewById(R.id.iv_pic);
		// Shows a photo from an earlier visit whose timestamp Save never cleared.
		if (GlobalCache.g_timestampPic > 0)
		{
			showPic();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 1:
					
					showPic();
					
					break;
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showPic()
	{
		String imageFilePath = GlobalMethod.getParkingPicPath(this) + File.separator + 
				Long.toString(GlobalCache.g_timestampPic) + ".jpg"; // 获取图片文件的路径
		File fImg = new File(imageFilePath);
		if (fImg.exists())
		{
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			int dw = metric.widthPixels;
			int dh = metric.heightPixels;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the image size and returns no bitmap, so the sample size
			// can be chosen before memory is spent on pixels.
			options.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, options);
			
			// Ratios round up: a 4000x3000 photo on a 1080x1920 screen gives hRatio ceil(1.5625)=2
			// and wRatio ceil(3.70)=4, so the larger value, 4, becomes the sample size.
			int hRatio = (int)Math.ceil((float)options.outHeight / (float)dh);
			int wRatio = (int)Math.ceil((float)options.outWidth / (float)dw);
			
			// If both ratios are 1 or less, the image fits the screen and is decoded at full size.
			if (hRatio > 1 || wRatio > 1)
			{
				if (hRatio > wRatio)
				{
					options.inSampleSize = hRatio;
				}
				else
				{
					options.inSampleSize = wRatio;
				}
			}
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(imageFilePath, options);
			
			try
			{
				// The EXIF rotation tag is applied to the pixels here, because decodeFile does not
				// apply it.
				ExifInterface exif = new ExifInterface(imageFilePath);
				
				int degree = 0;
				
				if (exif != null)
				{
				    // 读取图片中相机方向信息
				    int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				            ExifInterface.ORIENTATION_UNDEFINED);
				    
				    switch (ori)
				    {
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
				
				// Rotating by 90 or 270 degrees swaps the width and height of the new bitmap.
				if (degree != 0)
				{
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					Matrix matrix = new Matrix();
					matrix.preRotate(degree);
					Bitmap mRotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
					
					ivParkingPic.setImageBitmap(mRotateBitmap);
				}
				else
				{
					ivParkingPic.setImageBitmap(bitmap);
				}
			}
			catch (IOException e)
			{
				
			}
		}
	}
	
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1)
		{
			// This only tints the area while it is pressed; returning false lets the click
			// listener still receive the tap.
			if (arg1.getAction() == MotionEvent.ACTION_DOWN)
			{
				arg0.setBackgroundColor(0x88D3D3D3);
			}
			else if (arg1.getAction() == MotionEvent.ACTION_UP)
			{
				arg0.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return false;
		}
	};
	
	/**
	 * Deletes .jpg files in the photo folder that are neither the saved ParkingPicName nor the
	 * current timestamp's file; other files and folders are left in place.
	 */
	private void clearUnusedPics()
	{
		File fileRoot = new File(GlobalMethod.getParkingPicPath(this));
		File[] fileList = fileRoot.listFiles();
		if (fileList != null && fileList.length > 0)
		{
			if (sp.getValue("ParkingPicName") != null)
			{
				String picNameUsed = sp.getValue("ParkingPicName");
				for (int i = 0; i < fileList.length; i++)
				{
					if (fileList[i].isFile())
					{
						if (fileList[i].getName().endsWith(".jpg"))
						{
							if (!fileList[i].getName().equals(picNameUsed)
									&& !fileList[i].getName().equals(Long.toString(GlobalCache.g_timestampPic) + ".jpg"))
							{
								fileList[i].delete();
							}
						}
					}
				}
			}
			else
			{
				// With no saved picture name, only the current timestamp's file is kept.
				for (int i = 0; i < fileList.length; i++)
				{
					if (fileList[i].isFile())
					{
						if (fileList[i].getName().endsWith(".jpg")
								&& !fileList[i].getName().equals(Long.toString(GlobalCache.g_timestampPic) + ".jpg"))
						{
							fileList[i].delete();
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Acts only on the down event, so one press shows one dialog; all other events go to the
		// superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SaveParkingActivity.this);
				builder.setTitle(R.string.dlg_tip);
				builder.setMessage(R.string.dlg_msg_parking_info_not_saved);
				builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// onBackPressed is called directly rather than through a key event, so
						// this method is not entered again and no second dialog appears.
						onBackPressed();
					}
				});
				builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				});
				builder.create().show();
				
				return true;
			}
		}
	
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onDestroy()
	{
		// Runs after any Save has written ParkingPicName, so that value decides which picture is
		// kept.
		clearUnusedPics();
		
		super.onDestroy();
	}
	
}
