package com.qualatra.funwalk;

import static com.qualatra.funwalk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualatra.funwalk.activity.*;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.funwalk.vo.BuildingInfoVO;
import com.qualatra.indoormap.view.MapView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Save the parking place with a photo from the parking POI's pop-up, find it again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParkingTest {

	@Before
	public void setUp() throws Exception {
		freshApp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BuildingInfoVO b = new BuildingInfoVO(); // as the building list leaves it
		b.building_id = SAMPLE_BUILDING;
		b.building_name_en = "China World Mall";
		GlobalCache.g_mapBuildingInfoAll.put(SAMPLE_BUILDING, b);
	}

	@Test
	public void saveWithPhotoThenFindAndRouteToIt() throws Exception {
		MapActivity map = openSampleMap();
		MapView mv = map.findViewById(R.id.id_mapview);
		ListView floors = map.findViewById(R.id.lv_floor_list);
		int b1 = 0;
		while (!"B1".equals(GlobalCache.g_lAllFloors.get(b1).floorName)) b1++;
		floors.performItemClick(null, b1, 0);
		waitFor("floor B1", () -> "1101050001_B1".equals(mv.getCurrentFloorID()));

		// the surface's size, as the device reports it (Robolectric makes no surface); then tap Parking Area A
		float x = mv.getWidth() / 2f, y = mv.getHeight() / 2f;
		mv.surfaceChanged(mv.getHolder(), PixelFormat.RGBA_8888, mv.getWidth(), mv.getHeight());
		mv.center(39.90867f, 116.45838f);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		waitFor("the POI pop-up", () -> shadowOf(map).peekNextStartedActivity() != null);
		MapPopActivity pop = follow(map, MapPopActivity.class);
		assertEquals("停车场A区(B1)", text(pop, R.id.tv_title));
		pop.findViewById(R.id.btn_parking).performClick();

		SaveParkingActivity save = follow(pop, SaveParkingActivity.class);
		assertEquals("China World Mall", text(save, R.id.id_tv_parking_buildingname));
		assertEquals("B1", text(save, R.id.id_tv_parking_floor));
		assertEquals("停车场A区", text(save, R.id.id_tv_parking_detail));
		save.findViewById(R.id.id_ll_parking_pic).performClick();
		Intent camera = shadowOf(save).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream fos = new FileOutputStream(out.getPath())) { // the camera writes its photo
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
		}
		shadowOf(save).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(40, photo(save).getWidth());
		save.findViewById(R.id.btn_save).performClick();
		assertTrue(save.isFinishing());
		assertEquals(save.getString(R.string.toast_save_parking_success), ShadowToast.getTextOfLatestToast());
		SharedPreferencesHelper sp = new SharedPreferencesHelper(save, GlobalCache.CONFIG_FILE_NAME);
		assertEquals(SAMPLE_BUILDING, sp.getValue(GlobalCache.CONFIG_ITEM_PARKING_BUILDINGID));
		assertEquals(out.getLastPathSegment(), sp.getValue(GlobalCache.CONFIG_ITEM_PARKING_PICNAME));

		map.findViewById(R.id.tv_parking).performClick();
		FindParkingActivity find = follow(map, FindParkingActivity.class);
		assertEquals("China World Mall", text(find, R.id.id_tv_parking_buildingname));
		assertEquals("B1", text(find, R.id.id_tv_parking_floor));
		assertEquals("停车场A区", text(find, R.id.id_tv_parking_detail));
		assertEquals(30, photo(find).getHeight());
		find.findViewById(R.id.btn_find).performClick();
		assertEquals("停车场A区", GlobalCache.g_NavEndName);
		assertEquals("1101050001_B1", GlobalCache.g_NavEnd.floorID);
		assertEquals(116.45838f, GlobalCache.g_NavEnd.lon, 1e-5);
		assertEquals(39.90867f, GlobalCache.g_NavEnd.lat, 1e-5);
		NavActivity nav = follow(find, NavActivity.class);
		assertEquals("停车场A区 (B1)", text(nav, R.id.et_end));

		// parked again: the camera opened but cancelled, so no photo (not the one of the last place)
		save = Robolectric.buildActivity(SaveParkingActivity.class).setup().get();
		save.findViewById(R.id.id_ll_parking_pic).performClick();
		shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		save.findViewById(R.id.btn_save).performClick();
		map.findViewById(R.id.tv_parking).performClick();
		find = follow(map, FindParkingActivity.class);
		assertNull(((ImageView) find.findViewById(R.id.iv_pic)).getDrawable());
	}

	@Test
	public void parkingBarWithNothingSavedAndFindInAnotherBuilding() throws Exception {
		MapActivity map = openSampleMap();
		map.findViewById(R.id.tv_parking).performClick();
		assertEquals(map.getString(R.string.toast_no_parking_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(map).getNextStartedActivity());

		SharedPreferencesHelper sp = new SharedPreferencesHelper(map, GlobalCache.CONFIG_FILE_NAME);
		sp.putValue(GlobalCache.CONFIG_ITEM_PARKING_BUILDINGID, "1101010001"); // parked at Wangfujing
		sp.putValue(GlobalCache.CONFIG_ITEM_PARKING_BUILDINGNAME, "Wangfujing Department Store");
		sp.putValue(GlobalCache.CONFIG_ITEM_PARKING_POINAME, "P1");
		sp.putValue(GlobalCache.CONFIG_ITEM_PARKING_POIFLOOR, "B1");
		sp.putValue(GlobalCache.CONFIG_ITEM_PARKING_POILON, "116.41");
		sp.putValue(GlobalCache.CONFIG_ITEM_PARKING_POILAT, "39.91");
		map.findViewById(R.id.tv_parking).performClick();
		FindParkingActivity find = follow(map, FindParkingActivity.class);
		find.findViewById(R.id.btn_find).performClick();
		assertEquals(find.getString(R.string.toast_parking_diff_building), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(find).getNextStartedActivity());
		assertNull(GlobalCache.g_NavEnd);
	}

	@Test
	public void backFromSaveScreenAsksBeforeLeaving() {
		SaveParkingActivity save = Robolectric.buildActivity(SaveParkingActivity.class).setup().get();
		save.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		save.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(save.getString(R.string.dlg_msg_parking_info_not_saved), shadowOf(dlg).getMessage());
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(save.isFinishing());

		save.findViewById(R.id.btn_back).performClick();
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(save.isFinishing());
	}

	private static Bitmap photo(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_pic)).getDrawable()).getBitmap();
	}
}
