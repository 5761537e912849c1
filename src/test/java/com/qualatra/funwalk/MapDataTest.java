package com.qualatra.funwalk;

import static com.qualatra.funwalk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualatra.funwalk.activity.MainActivity;
import com.qualatra.funwalk.activity.MallListActivity;
import com.qualatra.funwalk.activity.MapActivity;
import com.qualatra.funwalk.activity.SplashActivity;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.view.MapView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** A building's map data downloaded / deleted from the list, and the indoor map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDataTest {

	private static final String MALL = "China World Mall";
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void downloadSeeMapAndDeleteFromTheList() throws Exception {
		MallListActivity mall = openMallList(ConnectivityManager.TYPE_WIFI);
		File nim = new File(GlobalMethod.getDownloadPath(ctx), TestSupport.SAMPLE_BUILDING + ".nim");
		long size = new File("target/stub-data/" + TestSupport.SAMPLE_BUILDING + ".nim").length();

		click(mall, MALL, R.id.img_btn_drop);
		click(mall, MALL, R.id.tv_download);
		waitFor("the download", () -> ctx.getString(R.string.download_flag_yes).equals(flag(mall, MALL)));
		assertEquals(size, nim.length());
		ProgressBar progress = (ProgressBar) row(mall, MALL).findViewById(R.id.pb_download);
		assertEquals(size, progress.getMax());
		assertEquals(size, progress.getProgress());
		assertEquals(ctx.getString(R.string.toast_map_download_success), ShadowToast.getTextOfLatestToast());

		click(mall, MALL, R.id.tv_seemap);
		TestSupport.follow(mall, MapActivity.class);
		waitFor("the map to load", () -> GlobalCache.g_lAllFloors.size() == 3);

		click(mall, MALL, R.id.tv_delete);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.dlg_msg_delete_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the file to go", () -> !nim.exists());
		assertEquals(ctx.getString(R.string.download_flag_no), flag(mall, MALL));
	}

	@Test
	public void downloadEndingAfterTheListWasRebuiltIsShown() throws Exception {
		MallListActivity mall = openMallList(ConnectivityManager.TYPE_WIFI);
		View main = mall.getWindow().getDecorView().getRootView(); // the tab's content sits in MainActivity's window
		GlobalCache.g_mapBuildingInfoAll.get(TestSupport.SAMPLE_BUILDING).file_size -= 100; // the list's size is older than the map
		click(mall, MALL, R.id.img_btn_drop);
		row(mall, MALL).findViewById(R.id.tv_download).performClick();
		// before the download's messages arrive: the airport tab and back, which builds a new BuildingAdapter
		main.findViewById(R.id.map_tab_airport).performClick();
		main.findViewById(R.id.map_tab_mall).performClick();
		String done = ctx.getString(R.string.toast_map_download_success);
		waitFor("the download", () -> done.equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the list to redraw", () -> true);
		assertEquals(ctx.getString(R.string.download_flag_yes), flag(mall, MALL));
		assertTrue(GlobalCache.g_mapBuildingInfoAll.get(TestSupport.SAMPLE_BUILDING).downloadFlag);
		assertTrue(row(mall, MALL).findViewById(R.id.tv_seemap).isEnabled());
		assertFalse(row(mall, MALL).findViewById(R.id.tv_download).isEnabled());
		assertEquals(new File("target/stub-data/" + TestSupport.SAMPLE_BUILDING + ".nim").length(),
				new File(GlobalMethod.getDownloadPath(ctx), TestSupport.SAMPLE_BUILDING + ".nim").length()); // all of it
	}

	@Test
	public void failedDownloadOverMobileDataLeavesNoFile() throws Exception {
		MallListActivity mall = openMallList(ConnectivityManager.TYPE_MOBILE);
		String name = "Zhongguancun Shopping Center"; // 1101080001: listed with a size, its map answers 404

		click(mall, name, R.id.img_btn_drop);
		click(mall, name, R.id.tv_download);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.dlg_msg_wifi_disconnected), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String failed = ctx.getString(R.string.toast_map_download_failed);
		waitFor("the failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(GlobalMethod.getDownloadPath(ctx), "1101080001.nim").exists());
		assertEquals(ctx.getString(R.string.download_flag_no), flag(mall, name));
	}

	@Test
	public void mapFloorListAndZoomLimits() throws Exception {
		MapActivity map = TestSupport.openSampleMap();
		MapView mv = (MapView) map.findViewById(R.id.id_mapview);
		ListView floors = (ListView) map.findViewById(R.id.lv_floor_list);
		String shown = "";
		for (int i = 0; i < floors.getChildCount(); i++) {
			shown += ((TextView) floors.getChildAt(i).findViewById(R.id.tv_floorname)).getText() + " ";
		}
		assertEquals("F2 F1 B1 ", shown);
		assertEquals(1, floors.getCheckedItemPosition());
		assertEquals("1101050001_F1", mv.getCurrentFloorID());

		map.findViewById(R.id.ibtn_listup).performClick();
		waitFor("F2", () -> "1101050001_F2".equals(mv.getCurrentFloorID()));
		map.findViewById(R.id.ibtn_listdown).performClick();
		map.findViewById(R.id.ibtn_listdown).performClick();
		waitFor("B1", () -> "1101050001_B1".equals(mv.getCurrentFloorID()));
		assertEquals(2, floors.getCheckedItemPosition());
		floors.performItemClick(floors.getChildAt(1), 1, 0);
		waitFor("F1", () -> "1101050001_F1".equals(mv.getCurrentFloorID()));

		assertEquals(20.0, mv.getLevel(), 1e-6);
		clicks(map, R.id.ibtn_zoomin, 3);
		assertEquals(21.0, mv.getLevel(), 1e-6);
		clicks(map, R.id.ibtn_zoomout, 6);
		assertEquals(16.0, mv.getLevel(), 1e-6);

		// a map view loads its data on the map's worker thread: the UI thread that asks is not held up
		Field worker = MapView.class.getDeclaredField("executor");
		worker.setAccessible(true);
		CountDownLatch busy = new CountDownLatch(1);
		((Executor) worker.get(null)).execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		MapView other = new MapView(map, null);
		other.loadMapData(mv.getMapDataFilePath());
		assertNull(other.getFloorList());
		busy.countDown();
		waitFor("the other view's map", () -> other.getFloorList() != null && other.getFloorList().size() == 3);
	}

	@Test
	public void drawingTheMapPaintsBackAreasInTheirColours() throws Exception {
		MapActivity map = TestSupport.openSampleMap();
		MapView mv = (MapView) map.findViewById(R.id.id_mapview);
		Bitmap bitmap = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
		AtomicInteger frames = new AtomicInteger();
		// the surface the system would give the SurfaceView, a Bitmap here: MapView's render thread draws into it
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { SurfaceHolder.class },
				(p, m, a) -> m.getName().equals("lockCanvas") ? new Canvas(bitmap) : (Object) frames.incrementAndGet());
		mv.surfaceCreated(holder);
		mv.surfaceChanged(holder, PixelFormat.RGBA_8888, mv.getWidth(), mv.getHeight());
		clicks(map, R.id.ibtn_zoomout, 3);
		frames.set(0);
		waitFor("two frames", () -> frames.get() >= 2);
		mv.surfaceDestroyed(holder);

		// render_back_kind_color.txt: 0001 floor 242:240:235, 0003 shop 255:236:200, 0004 restaurant 255:215:215
		MapInfo mi = mv.getCurrentMapInfo();
		assertEquals(Color.rgb(242, 240, 235), pixel(bitmap, mi, 39.9083, 116.4581));
		assertEquals(Color.rgb(255, 236, 200), pixel(bitmap, mi, 39.9091, 116.45875));
		assertEquals(Color.rgb(255, 215, 215), pixel(bitmap, mi, 39.9091, 116.45838));
	}

	private static int pixel(Bitmap bitmap, MapInfo mi, double lat, double lon) {
		double[] xy = mi.latlon2wxy(lat, lon, null);
		return bitmap.getPixel((int) xy[0], (int) xy[1]);
	}

	private static void clicks(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) {
			a.findViewById(id).performClick();
		}
	}

	/** Splash, then the main screen's mall tab (Beijing), on Wi-Fi or mobile data. */
	private static MallListActivity openMallList(int network) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true,
				NetworkInfo.State.CONNECTED));
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		MainActivity main = TestSupport.follow(splash, MainActivity.class);
		MallListActivity mall = (MallListActivity) main.getLocalActivityManager().getCurrentActivity();
		waitFor("the building list", () -> row(mall, MALL) != null);
		return mall;
	}

	private static View row(MallListActivity mall, String name) {
		ListView lv = (ListView) mall.findViewById(R.id.lv_mall_list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (name.contentEquals(((TextView) lv.getChildAt(i).findViewById(R.id.id_tv_buildingname)).getText())) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	private static String flag(MallListActivity mall, String name) {
		return ((TextView) row(mall, name).findViewById(R.id.id_tv_downloadflag)).getText().toString();
	}

	/** Taps a view of the building's row (the drop icon takes no clicks: its info bar does) and lets the list redraw. */
	private static void click(MallListActivity mall, String name, int id) throws Exception {
		View v = row(mall, name).findViewById(id);
		(v.isClickable() ? v : (View) v.getParent()).performClick();
		waitFor("the list to redraw", () -> true);
	}
}
