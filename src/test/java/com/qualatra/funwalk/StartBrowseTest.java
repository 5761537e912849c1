package com.qualatra.funwalk;

import static com.qualatra.funwalk.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatra.funwalk.activity.MainActivity;
import com.qualatra.funwalk.activity.SplashActivity;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.vo.BuildingInfoVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, and browsing the buildings of a city (English UI). */
@RunWith(RobolectricTestRunner.class)
public class StartBrowseTest {

	@Before
	public void setUp() throws Exception {
		freshApp();
	}

	/** Launches SplashActivity, follows it to MainActivity and waits for the city's building list. */
	static MainActivity start() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the splash to open the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		MainActivity main = follow(splash, MainActivity.class);
		assertTrue(splash.isFinishing());
		waitFor("the Beijing malls", () -> rows(main, R.id.lv_mall_list, R.id.id_tv_buildingname).size() == 3);
		return main;
	}

	/** Names and distance texts of the current tab's list rows, as BuildingAdapter shows them. */
	static List<String> rows(MainActivity main, int listId, int textId) {
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		ListView lv = tab.findViewById(listId);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString());
		}
		return out;
	}

	private static void choose(MainActivity main, int viewId, String item) throws Exception {
		main.findViewById(viewId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = List.of(shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(items.indexOf(item));
		waitFor("the list to update", () -> true);
	}

	@Test
	public void startFillsCityListAndOpensMain() throws Exception {
		MainActivity main = start();
		assertEquals(List.of("110000", "310000", "120000"), new ArrayList<>(GlobalCache.g_mapCityInfo.keySet()));
		assertEquals(List.of("110105", "110108", "110101"), GlobalCache.g_mapCityInfo.get("110000"));
		assertEquals("Chaoyang District", GlobalCache.g_mapAdminInfo.get("110105").adminNameEN);
		assertEquals("Beijing", ((TextView) main.findViewById(R.id.tv_city)).getText().toString());
		assertEquals("All Districts", ((TextView) main.findViewById(R.id.tv_district)).getText().toString());
		assertEquals(List.of("China World Mall", "Wangfujing Department Store", "Zhongguancun Shopping Center"),
				rows(main, R.id.lv_mall_list, R.id.id_tv_buildingname));
	}

	@Test
	public void secondStartRefreshesTheCachedBuildingsWhileAListReadsThem() throws Exception {
		start(); // the first start fills the app database
		freshApp();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the second start", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Map<String, BuildingInfoVO> cached = new HashMap<>(GlobalCache.g_mapBuildingInfoAll);
		assertEquals(5, cached.size());
		// a tab list goes through the buildings (main thread) while the building list thread replaces them
		Iterator<String> reading = GlobalCache.g_mapBuildingInfoAll.keySet().iterator();
		reading.next();
		follow(splash, MainActivity.class);
		waitFor("the refreshed buildings", () -> cached.keySet().stream().allMatch(id -> GlobalCache.g_mapBuildingInfoAll.get(id) != cached.get(id)));
		reading.next();
	}

	@Test
	public void districtFilterAndTabChangeTheList() throws Exception {
		MainActivity main = start();
		((TextView) main.findViewById(R.id.et_search)).setText("Wang");
		waitFor("the filter", () -> true);
		assertEquals(List.of("Wangfujing Department Store"), rows(main, R.id.lv_mall_list, R.id.id_tv_buildingname));

		((TextView) main.findViewById(R.id.et_search)).setText("");
		choose(main, R.id.tv_district, "Chaoyang District");
		assertEquals("Chaoyang District", ((TextView) main.findViewById(R.id.tv_district)).getText().toString());
		assertEquals(List.of("China World Mall"), rows(main, R.id.lv_mall_list, R.id.id_tv_buildingname));

		main.findViewById(R.id.map_tab_airport).performClick();
		waitFor("the airport tab", () -> true);
		assertEquals(List.of("Beijing Capital International Airport"), rows(main, R.id.lv_airport_list, R.id.id_tv_buildingname));
	}

	@Test
	public void cityWithoutBuildingsShowsPrompt() throws Exception {
		MainActivity main = start();
		choose(main, R.id.tv_city, "Tianjin");
		waitFor("Tianjin's building list", () -> GlobalCache.g_setCitycodeRequested.contains("120000"));
		assertEquals("Heping District", ((TextView) main.findViewById(R.id.tv_district)).getText().toString());
		assertEquals(List.of(), rows(main, R.id.lv_mall_list, R.id.id_tv_buildingname));
		Activity mall = main.getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, mall.findViewById(R.id.tv_mall_prompt).getVisibility());
	}

	@Test
	public void taxiCardShowsChineseNamePinyinAndAddress() throws Exception {
		MainActivity main = start();
		Activity mall = main.getLocalActivityManager().getCurrentActivity();
		ListView lv = mall.findViewById(R.id.lv_mall_list);
		View row = lv.getAdapter().getView(0, null, lv);
		row.findViewById(R.id.tv_taxi).performClick();
		AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("国贸商城", ((TextView) card.findViewById(R.id.building_name)).getText().toString());
		assertEquals("Guomao Shangcheng", ((TextView) card.findViewById(R.id.building_name_pinyin)).getText().toString());
		assertEquals("北京市朝阳区建国门外大街1号", ((TextView) card.findViewById(R.id.building_address)).getText().toString());
		assertEquals("Jianguomenwai Dajie 1 Hao", ((TextView) card.findViewById(R.id.building_address_pinyin)).getText().toString());
	}
}
