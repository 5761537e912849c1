package com.qualatra.funwalk;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static com.qualatra.funwalk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.qualatra.funwalk.activity.MapActivity;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.indoormap.layer.mylocation.MyLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wi-Fi positioning from the map's locate button (PositioningController, the stand-in's LocateServlet). */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

	private MapActivity map;

	@Before
	public void setUp() throws Exception {
		freshApp();
		map = openSampleMap();
	}

	@After
	public void tearDown() throws Exception {
		getInstrumentation().callActivityOnDestroy(map); // stops the positioning threads
		Thread.sleep(1200); // a rescan already waiting fires now, while this test's app still exists
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scan results of "mac rssi" pairs. */
	private static List<ScanResult> scan(Object... macLevel) {
		List<ScanResult> list = new ArrayList<>();
		for (int i = 0; i < macLevel.length; i += 2) {
			ScanResult sr = new ScanResult();
			sr.BSSID = (String) macLevel[i];
			sr.level = (Integer) macLevel[i + 1];
			list.add(sr);
		}
		return list;
	}

	/**
	 * Sets what the Wi-Fi scans find and presses the locate button: PositioningController's startScan makes
	 * Robolectric's Wi-Fi shadow send SCAN_RESULTS_AVAILABLE_ACTION, as the system does after a scan.
	 */
	private void locateWith(List<ScanResult> results) {
		shadowOf((WifiManager) map.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		map.findViewById(R.id.img_btn_locate).performClick();
		assertEquals(map.getString(R.string.tv_positioning), topText());
	}

	private String topText() {
		return ((TextView) map.findViewById(R.id.tv_location)).getText().toString();
	}

	@Test
	public void locateButtonShowsMyLocationOnTheFloor() throws Exception {
		// the four F1 APs equally strong, a weak F2 AP, a strong AP the stand-in does not know
		locateWith(scan("00:1a:2b:00:f1:01", -50, "00:1a:2b:00:f1:02", -50, "00:1a:2b:00:f1:03", -50,
				"00:1a:2b:00:f1:04", -50, "00:1a:2b:00:f2:01", -80, "00:77:00:00:00:01", -30));
		waitFor("my location", () -> GlobalCache.g_mapView.getMyLocationLayer().getMyLocation() != null);
		MyLocation loc = GlobalCache.g_mapView.getMyLocationLayer().getMyLocation();
		// floor F1 wins; equal weights put the point at the centre of the F1 APs of stubs/data/aps.txt
		assertEquals("1101050001_F1", loc.floorID);
		assertEquals(116.4590, loc.longitude, 1e-6);
		assertEquals(39.90875, loc.latitude, 1e-6);
		assertEquals(map.getString(R.string.tv_positioning_recommended_floor) + "F1", topText());
	}

	@Test
	public void theFixShowsAgainAfterARestartAndAfterOnlyUnknownApsFailed() throws Exception {
		List<ScanResult> b1 = scan("00:1a:2b:00:b1:01", -50, "00:1a:2b:00:b1:02", -60);
		String onB1 = map.getString(R.string.tv_positioning_recommended_floor) + "B1";
		locateWith(b1);
		waitFor("the fix on B1", () -> topText().equals(onB1));
		map.findViewById(R.id.img_btn_locate).performClick(); // positioning off, and on again at the same place
		locateWith(b1);
		waitFor("the fix on B1 again", () -> topText().equals(onB1));

		shadowOf((WifiManager) map.getSystemService(Context.WIFI_SERVICE))
				.setScanResults(scan("00:77:00:00:00:01", -40, "00:77:00:00:00:02", -50));
		waitFor("the failed answer", () -> topText().equals(map.getString(R.string.text_pos_failed)));
		shadowOf((WifiManager) map.getSystemService(Context.WIFI_SERVICE)).setScanResults(b1); // back where the fix was
		waitFor("the fix on B1 after the failure", () -> topText().equals(onB1));
	}

	@Test
	public void aLocationInAnotherBuildingIsTheWrongBuilding() throws Exception {
		// APs of Zhongguancun Shopping Center (1101080001) while the China World Mall map is open
		locateWith(scan("00:3c:4d:00:f1:01", -45, "00:3c:4d:00:f1:02", -55));
		waitFor("the wrong building", () -> topText().equals(map.getString(R.string.text_wrong_building)));
		assertNull(GlobalCache.g_mapView.getMyLocationLayer().getMyLocation());
	}
}
