package com.qualatra.funwalk;

import static com.qualatra.funwalk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.qualatra.funwalk.activity.MapActivity;
import com.qualatra.funwalk.activity.MapPopActivity;
import com.qualatra.funwalk.activity.POISearchActivity;
import com.qualatra.funwalk.activity.SaveParkingActivity;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.view.MapView;
import com.qualatra.stub.StubServer;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A tap on a POI, the POI pop-up's actions and the POI search. */
@RunWith(RobolectricTestRunner.class)
public class PoiTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void popUpOfATappedPoi() throws Exception {
		MapActivity map = TestSupport.openSampleMap();
		MapView mv = (MapView) map.findViewById(R.id.id_mapview);
		// sized as the system does once laid out (Robolectric's SurfaceView gets no surface)
		mv.surfaceChanged(mv.getHolder(), PixelFormat.RGBA_8888, mv.getWidth(), mv.getHeight());
		for (int i = 0; i < 4; i++) {
			map.findViewById(R.id.ibtn_zoomout).performClick();
		}
		// a tap 3 px beside Starbucks (F1), confirmed once the double-tap timeout has passed
		double[] xy = mv.getCurrentMapInfo().latlon2wxy(39.90883, 116.45838, null);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) xy[0] + 3, (float) xy[1] + 3, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) xy[0] + 3, (float) xy[1] + 3, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
		waitFor("the pop-up", () -> shadowOf(map).peekNextStartedActivity() != null);
		Intent tapped = shadowOf(map).peekNextStartedActivity();
		MapPopActivity pop = TestSupport.follow(map, MapPopActivity.class);
		assertEquals("星巴克(F1)", ((TextView) pop.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.GONE, pop.findViewById(R.id.btn_parking).getVisibility());

		pop.findViewById(R.id.btn_tohere).performClick();
		assertTrue(pop.isFinishing());
		assertEquals("星巴克 1101050001_F1", GlobalCache.g_NavEndName + " " + GlobalCache.g_NavEnd.floorID);
		assertEquals(39.90883, GlobalCache.g_NavEnd.lat, 1e-5);
		assertEquals(116.45838, GlobalCache.g_NavEnd.lon, 1e-5);

		int before = StubServer.feedbackRecords().size();
		pop = Robolectric.buildActivity(MapPopActivity.class, tapped).setup().get();
		pop.findViewById(R.id.btn_check_in).performClick();
		String ok = pop.getString(R.string.msg_et_feedback_checkin_success);
		waitFor("the check-in toast", () -> ok.equals(ShadowToast.getTextOfLatestToast()));
		JSONObject checkIn = StubServer.feedbackRecords().get(before);
		assertEquals("1 星巴克 F1", checkIn.getString("type") + " " + checkIn.getString("poi_name") + " " + checkIn.getString("floor"));

		pop = Robolectric.buildActivity(MapPopActivity.class, tapped).setup().get();
		pop.findViewById(R.id.btn_report_error).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(R.id.name_wrong).performClick();
		((EditText) dialog.findViewById(R.id.et_comment)).setText("now Starbucks Reserve");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the report", () -> StubServer.feedbackRecords().size() == before + 2);
		JSONObject report = StubServer.feedbackRecords().get(before + 1);
		assertEquals("2 星巴克 2 now Starbucks Reserve", report.getString("type") + " " + report.getString("poi_name") + " "
				+ report.getString("error_type") + " " + report.getString("other_info"));
	}

	@Test
	public void parkingButtonForAParkingPoi() throws Exception {
		TestSupport.openSampleMap();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapPopActivity.class)
				.putExtra("poi_name", "停车场A区").putExtra("poi_floor", "1101050001_B1").putExtra("poi_kind", "c041")
				.putExtra("poi_lat", 39.90867).putExtra("poi_lon", 116.45838);
		MapPopActivity pop = Robolectric.buildActivity(MapPopActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, pop.findViewById(R.id.btn_parking).getVisibility());
		pop.findViewById(R.id.btn_parking).performClick();
		assertEquals(SaveParkingActivity.class.getName(), shadowOf(pop).getNextStartedActivity().getComponent().getClassName());
		assertEquals("停车场A区 B1", GlobalCache.g_park_poi_name + " " + GlobalCache.g_park_poi_floor);
	}

	@Test
	public void searchAPoiAndShowItOnItsFloor() throws Exception {
		MapActivity map = TestSupport.openSampleMap();
		MapView mv = (MapView) map.findViewById(R.id.id_mapview);
		mv.surfaceChanged(mv.getHolder(), PixelFormat.RGBA_8888, mv.getWidth(), mv.getHeight());
		map.findViewById(R.id.tv_search).performClick();
		POISearchActivity search = TestSupport.follow(map, POISearchActivity.class);
		ListView results = (ListView) search.findViewById(R.id.lv_result_list);
		EditText key = (EditText) search.findViewById(R.id.et_search);

		key.setText("麦当劳");
		assertEquals(0, results.getAdapter().getCount());
		key.setText("母婴室"); // a POI without English name or pinyin is found too
		waitFor("the result list", () -> results.getChildCount() == 1);
		assertEquals("母婴室", ((TextView) results.getChildAt(0).findViewById(R.id.id_tv_name)).getText().toString());
		key.setText("海底捞");
		waitFor("the result list", () -> results.getChildCount() == 1);
		assertEquals("海底捞火锅", ((TextView) results.getChildAt(0).findViewById(R.id.id_tv_name)).getText().toString());
		assertEquals("F2", ((TextView) results.getChildAt(0).findViewById(R.id.id_tv_pos)).getText().toString());
		results.performItemClick(results.getChildAt(0), 0, 0);
		assertTrue(search.isFinishing());

		// back on the map: F2, centred on 海底捞火锅 (116.45838, 39.90883) with a marker drawn there
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
		waitFor("F2", () -> "1101050001_F2".equals(mv.getCurrentFloorID()));
		assertEquals(0, ((ListView) map.findViewById(R.id.lv_floor_list)).getCheckedItemPosition());
		float[] at = new float[2];
		MapInfo mi = mv.getCurrentMapInfo();
		mv.getMarkerLayer().onDraw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
				at[0] = left + b.getWidth() / 2;
				at[1] = top + b.getHeight();
			}
		}, mv, mi, null);
		assertEquals(mi.w / 2, at[0], 1);
		assertEquals(mi.h / 2, at[1], 1);
		// the marker and the centre keep lat/lon as floats: 3 px of the POI at level 20
		double[] xy = mi.latlon2wxy(39.90883, 116.45838, null);
		assertEquals(xy[0], at[0], 3);
		assertEquals(xy[1], at[1], 3);
	}
}
