package com.qualatra.funwalk;

import static com.qualatra.funwalk.StartBrowseTest.rows;
import static com.qualatra.funwalk.StartBrowseTest.start;
import static com.qualatra.funwalk.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import com.qualatra.funwalk.activity.MainActivity;
import com.qualatra.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** Locate the user (Baidu stand-in over Android's location and geocoder). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocateTest.StaticGeocoder.class)
public class LocateTest {

	/** Geocoder whose answer is shared by all instances (the Baidu stand-in makes its own). */
	@Implements(Geocoder.class)
	public static class StaticGeocoder {
		static List<Address> addresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return addresses;
		}
	}

	@Before
	public void setUp() throws Exception {
		freshApp();
		StaticGeocoder.addresses.clear();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void locateShowsAddressSortsByDistanceAndUploads() throws Exception {
		// the device facts the phone gives the app (telephony and Wi-Fi)
		Context app = RuntimeEnvironment.getApplication();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("860001234567890");
		phone.setSimSerialNumber("89860012345678901234");
		phone.setSubscriberId("460001234567890");
		phone.setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4321, 98765);
		phone.setCellLocation(cell);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		MainActivity main = start();
		String prompt = main.getString(R.string.text_cur_position);
		// no location known yet: prompt only, name order, no distances
		assertEquals(prompt, text(main, R.id.tv_location));
		assertEquals(List.of("China World Mall", "Wangfujing Department Store", "Zhongguancun Shopping Center"),
				rows(main, R.id.lv_mall_list, R.id.id_tv_buildingname));
		assertEquals(List.of("", "", ""), rows(main, R.id.lv_mall_list, R.id.id_tv_dist));

		// the user stands by Zhongguancun Shopping Center
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9830);
		here.setLongitude(116.3160);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Address addr = new Address(Locale.US);
		addr.setAddressLine(0, "15 Zhongguancun Street, Haidian");
		addr.setLocality("Beijing");
		StaticGeocoder.addresses.add(addr);

		main.findViewById(R.id.img_btn_locate).performClick();
		waitFor("the address line", () -> text(main, R.id.tv_location).equals(prompt + "15 Zhongguancun Street, Haidian"));
		assertEquals(List.of("Zhongguancun Shopping Center", "Wangfujing Department Store", "China World Mall"),
				rows(main, R.id.lv_mall_list, R.id.id_tv_buildingname));
		assertEquals(List.of(main.getString(R.string.loc_nearby), "11.1km", "14.7km"),
				rows(main, R.id.lv_mall_list, R.id.id_tv_dist));

		waitFor("the position upload", () -> StubServer.feedbackRecords().stream().anyMatch(r -> "3".equals(r.optString("type"))));
		JSONObject rec = StubServer.feedbackRecords().stream().filter(r -> "3".equals(r.optString("type"))).findFirst().get();
		assertEquals("39.983", rec.getString("user_lat"));
		assertEquals("116.316", rec.getString("user_lon"));
		assertEquals("Beijing", rec.getString("user_city"));
		assertEquals("860001234567890 89860012345678901234 460001234567890 0a:1b:2c:3d:4e:5f", rec.getString("device_id") + " "
				+ rec.getString("sim") + " " + rec.getString("subscriberId") + " " + rec.getString("mac"));
		JSONObject scell = rec.getJSONObject("scell");
		assertEquals("460 0 4321 98765", scell.getInt("mcc") + " " + scell.getInt("mnc") + " " + scell.getInt("lac") + " " + scell.getInt("cid"));
	}
}
