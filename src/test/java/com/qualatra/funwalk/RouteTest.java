package com.qualatra.funwalk;

import static com.qualatra.funwalk.TestSupport.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatra.funwalk.activity.MapActivity;
import com.qualatra.funwalk.activity.MapPopActivity;
import com.qualatra.funwalk.activity.NavActivity;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.indoormap.dao.PNode;
import com.qualatra.indoormap.layer.route.RouteLayer;
import com.qualatra.indoormap.route.Direction;
import com.qualatra.indoormap.route.RouteResult;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Route between two POIs of the sample mall, chosen in NavActivity, computed and shown by the map. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	private MapActivity map;

	@Before
	public void setUp() throws Exception {
		freshApp();
		map = openSampleMap();
	}

	/** Opens NavActivity from the map's route bar (the map goes to the background). */
	private NavActivity openNav() {
		map.findViewById(R.id.tv_nav).performClick();
		getInstrumentation().callActivityOnPause(map);
		return follow(map, NavActivity.class);
	}

	/** Types a key into a start / end field and picks the search result with that name. */
	private static void pick(NavActivity nav, int fieldId, String name) throws Exception {
		((TextView) nav.findViewById(fieldId)).setText(name);
		ListView lv = nav.findViewById(R.id.lv_result_list);
		waitFor("search results for " + name, () -> lv.getAdapter().getCount() > 0);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"))) {
				lv.performItemClick(null, i, i);
				return;
			}
		}
		fail("no search result " + name);
	}

	/** Presses the route button, returns to the map and waits for the route the map's RouteLayer computed. */
	private RouteResult route(NavActivity nav) throws Exception {
		nav.findViewById(R.id.btn_route).performClick();
		assertTrue(nav.isFinishing());
		getInstrumentation().callActivityOnResume(map);
		Field rr = RouteLayer.class.getDeclaredField("rr");
		rr.setAccessible(true);
		waitFor("the route", () -> {
			try {
				return rr.get(null) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		return (RouteResult) rr.get(null);
	}

	private static List<String> nodes(RouteResult r) {
		return r.pointlist.stream().map((PNode n) -> n.get("nodeid")).collect(Collectors.toList());
	}

	@Test
	public void sameFloorRouteFollowsTheCorridor() throws Exception {
		NavActivity nav = openNav();
		pick(nav, R.id.et_start, "星巴克");
		pick(nav, R.id.et_end, "肯德基");
		RouteResult r = route(nav);
		// Starbucks' node 2012, corridor 2002-2005, KFC's node 2018; the end location closes the line
		assertEquals(List.of("2012", "2002", "2003", "2004", "2005", "2018"), nodes(r));
		assertEquals(116.45925, r.end.lon, 1e-5);
		assertEquals(39.90867, r.end.lat, 1e-5);
		assertTrue(r.directionlist.isEmpty());
	}

	@Test
	public void goHereToAPoiFarFromTheWalkwaysEndsAtItsNearestLink() throws Exception {
		// 周大福's POI sits at its unit's centre, 24 m from the nearest node: its pop-up's "Go here"
		Intent tapped = new Intent(map, MapPopActivity.class).putExtra("poi_name", "周大福").putExtra("poi_floor", "1101050001_F1")
				.putExtra("poi_kind", "b012").putExtra("poi_lat", 39.90905).putExtra("poi_lon", 116.45925);
		Robolectric.buildActivity(MapPopActivity.class, tapped).setup().get().findViewById(R.id.btn_tohere).performClick();
		NavActivity nav = openNav();
		assertEquals("周大福 (F1)", ((TextView) nav.findViewById(R.id.et_end)).getText().toString());
		pick(nav, R.id.et_start, "星巴克");
		RouteResult r = route(nav);
		// the nearest link 2113 leads to the unit's door node 2014, from the corridor node 2005
		assertEquals(List.of("2012", "2002", "2003", "2004", "2005", "2014"), nodes(r));
		assertEquals(39.90905, r.end.lat, 1e-5);
	}

	@Test
	public void betweenFloorsEachStrategyTakesItsConnector() throws Exception {
		// Starbucks (F1, node 2012) to Haidilao (F2, node 3012): the lift is next to both, the stairs at the east end
		Object[][] cases = {
				{ R.id.rbtn_elevator, List.of("2012", "2002", "2001", "3001", "3002", "3012") },
				{ R.id.rbtn_staircase, List.of("2012", "2002", "2003", "2004", "2010", "3010", "3004", "3003", "3002", "3012") },
				{ R.id.rbtn_stair, List.of("2012", "2002", "2003", "2004", "2005", "2006", "2007",
						"3007", "3006", "3005", "3004", "3003", "3002", "3012") } };
		for (Object[] c : cases) {
			NavActivity nav = openNav();
			if (GlobalCache.g_NavStart == null) {
				pick(nav, R.id.et_start, "星巴克");
				pick(nav, R.id.et_end, "海底捞火锅");
			}
			nav.findViewById((Integer) c[0]).performClick();
			RouteResult r = route(nav);
			List<String> ids = nodes(r);
			assertEquals(c[1], ids);
			// one "up" on F1, at the connector (the last F1 node)
			assertEquals(1, r.directionlist.size());
			Direction d = r.directionlist.get(0);
			PNode connector = r.pointlist.get((int) ids.stream().filter(id -> id.startsWith("2")).count() - 1);
			assertEquals(Direction.KIND_UPSTAIR, d.kind);
			assertEquals("1101050001_F1", d.floorID);
			assertEquals(connector.point.getX(), d.lon, 1e-6);
			assertEquals(connector.point.getY(), d.lat, 1e-6);
		}
	}

	@Test
	public void routeNeedsAnEndAndSwapExchangesStartAndEnd() throws Exception {
		NavActivity nav = openNav();
		pick(nav, R.id.et_start, "星巴克");
		nav.findViewById(R.id.btn_route).performClick();
		assertEquals(nav.getString(R.string.toast_nav_invalid_end), ShadowToast.getTextOfLatestToast());
		assertFalse(nav.isFinishing());

		pick(nav, R.id.et_end, "海底捞火锅");
		nav.findViewById(R.id.img_btn_swap).performClick();
		assertEquals("海底捞火锅 (F2)", ((TextView) nav.findViewById(R.id.et_start)).getText().toString());
		assertEquals("星巴克 (F1)", ((TextView) nav.findViewById(R.id.et_end)).getText().toString());
		assertEquals("海底捞火锅", GlobalCache.g_NavStartName);
		assertEquals("1101050001_F2", GlobalCache.g_NavStart.floorID);
		assertEquals("1101050001_F1", GlobalCache.g_NavEnd.floorID);
		RouteResult r = route(nav);
		assertEquals(Direction.KIND_DOWNSTAIR, r.directionlist.get(0).kind);
		assertEquals("1101050001_F2", r.directionlist.get(0).floorID);
		assertEquals("1101050001_F2", GlobalCache.g_mapView.getCurrentFloorID()); // the map shows the start's floor
	}
}
