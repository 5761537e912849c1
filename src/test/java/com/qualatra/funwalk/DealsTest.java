package com.qualatra.funwalk;

import static com.qualatra.funwalk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.qualatra.funwalk.activity.*;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.indoormap.view.MapView;
import com.qualatra.indoormap.view.markerlayer.Marker;
import com.qualatra.indoormap.view.markerlayer.MarkerLayer;
import com.qualatra.stub.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Deal counts from the start, the deal list with pictures, the deal page, the deal on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DealsTest {

	@Before
	public void setUp() throws Exception {
		freshApp();
	}

	@Test
	public void dealsFromStartToDealPageAndMap() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the start", () -> shadowOf(splash).peekNextStartedActivity() != null);
		MainActivity main = follow(splash, MainActivity.class);
		ListView malls = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.lv_mall_list);
		waitFor("the mall list", () -> malls.getAdapter() != null && malls.getAdapter().getCount() == 3);
		for (int i = 0; i < 3; i++) {
			View row = malls.getAdapter().getView(i, null, malls);
			TextView deals = row.findViewById(R.id.id_tv_deals);
			if (SAMPLE_BUILDING.equals(text(row, R.id.id_tv_buildingid))) {
				assertEquals(View.VISIBLE, deals.getVisibility());
				assertEquals("Deals ( 3 )", deals.getText().toString());
			} else {
				assertEquals(View.GONE, deals.getVisibility());
			}
		}

		MapActivity map = openSampleMap();
		assertEquals(View.VISIBLE, map.findViewById(R.id.tv_deals).getVisibility());
		map.findViewById(R.id.tv_deals).performClick();
		DealsActivity list = follow(map, DealsActivity.class);
		ListView lv = list.findViewById(R.id.lv_deals_list);
		waitFor("the deals", () -> lv.getAdapter().getCount() == 3);
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("星巴克", text(first, R.id.id_tv_shopname));
		assertTrue(text(first, R.id.id_tv_dealstitle).startsWith("星巴克：任意饮品第二杯半价"));
		assertEquals(" -- dianping.com", text(first, R.id.id_tv_from));
		ImageView pic = first.findViewById(R.id.id_iv_pic);
		waitFor("the deal's picture", () -> pixel(pic.getDrawable()) == 0xFFD84315); // the stand-in's colour for deal 1

		first.findViewById(R.id.btn_detail).performClick();
		DealsWapActivity page = follow(list, DealsWapActivity.class);
		assertEquals("星巴克 [1101050001_F1]", text(page.getWindow().getDecorView(), R.id.id_tv_deals_wap_title));
		waitFor("the type-10 record", () -> StubServer.feedbackRecords().stream().anyMatch(r -> "10".equals(r.optString("type"))
				&& "星巴克 [1101050001_F1]".equals(r.optString("shop_name")) && r.optString("wap_url").endsWith("/DealServer/page/1.html")));

		View third = lv.getAdapter().getView(2, null, lv);
		assertEquals("海底捞火锅", text(third, R.id.id_tv_shopname));
		third.findViewById(R.id.btn_map).performClick();
		waitFor("the deal list to close", list::isFinishing);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(map); // back on the map
		MapView mv = map.findViewById(R.id.id_mapview);
		waitFor("floor F2", () -> "1101050001_F2".equals(mv.getCurrentFloorID()));
		Map<?, ?> markers = markers(mv.getMarkerLayer());
		assertEquals(1, markers.size());
		Marker m = (Marker) markers.keySet().iterator().next();
		assertEquals("1101050001_F2", m.floorID);
		assertEquals(39.90883f, m.lat, 1e-5);
		assertEquals(116.45838f, m.lon, 1e-5);
	}

	@Test
	public void picturesSkippedDuringAFlingAppearWhenTheListRests() throws Exception {
		GlobalCache.g_selectedBuildingID = SAMPLE_BUILDING;
		ActivityController<DealsActivity> list = Robolectric.buildActivity(DealsActivity.class).create(); // the deals are being fetched
		ListView lv = list.get().findViewById(R.id.lv_deals_list);
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		list.start().resume().visible();
		waitFor("the rows", () -> lv.getChildCount() == 3);
		ImageView pic = lv.getChildAt(0).findViewById(R.id.id_iv_pic);
		assertEquals(0, pixel(pic.getDrawable())); // drawn during the fling: the placeholder
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("the deal's picture", () -> pixel(pic.getDrawable()) == 0xFFD84315);
	}

	@Test
	public void dealsThatCannotBeFetchedOrSavedSayTheDownloadFailed() throws Exception {
		GlobalCache.g_selectedBuildingID = SAMPLE_BUILDING;
		// a folder where DealsActivity keeps the building's fetched deals: storing them fails
		assertTrue(new File(GlobalMethod.getDealsPath(RuntimeEnvironment.getApplication()), SAMPLE_BUILDING + "/x").mkdirs());
		Robolectric.buildActivity(DealsActivity.class).setup();
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_map_download_failed), ShadowToast.getTextOfLatestToast());

		// a building whose deals have all ended: the server's answer is too short to be a deal list
		ShadowToast.reset();
		GlobalCache.g_selectedBuildingID = "1101010001";
		Robolectric.buildActivity(DealsActivity.class).setup();
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_map_download_failed), ShadowToast.getTextOfLatestToast());
		waitFor("the progress dialog to go", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void buildingWithoutDealsHasNoDealsBar() throws Exception {
		GlobalCache.g_mDeals = Collections.singletonMap("1101010001", 2); // only Wangfujing has deals
		MapActivity map = openSampleMap();
		assertEquals(View.GONE, map.findViewById(R.id.tv_deals).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.v_split_deals).getVisibility());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int pixel(Drawable d) {
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b == null ? 0 : b.getPixel(0, 0);
	}

	private static Map<?, ?> markers(MarkerLayer layer) throws Exception {
		Field f = MarkerLayer.class.getDeclaredField("map");
		f.setAccessible(true);
		return (Map<?, ?>) f.get(layer);
	}
}
