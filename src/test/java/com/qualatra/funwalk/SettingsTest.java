package com.qualatra.funwalk;

import static com.qualatra.funwalk.TestSupport.follow;
import static com.qualatra.funwalk.TestSupport.menu;
import static com.qualatra.funwalk.TestSupport.prefs;
import static com.qualatra.funwalk.TestSupport.text;
import static com.qualatra.funwalk.TestSupport.type;
import static com.qualatra.funwalk.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.qualatra.funwalk.activity.FeedbackActivity;
import com.qualatra.funwalk.activity.HomePageActivity;
import com.qualatra.funwalk.activity.LanguageActivity;
import com.qualatra.funwalk.activity.MainActivity;
import com.qualatra.funwalk.activity.SettingActivity;
import com.qualatra.funwalk.db.MyDBHelper;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings, feedback, product home page, update check and APK download, language, quit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	@Test
	public void settingsSendFeedbackAndOpenTheHomePage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, 2);
		SettingActivity setting = follow(main, SettingActivity.class);
		setting.findViewById(R.id.id_tv_feedback).performClick();
		FeedbackActivity feedback = follow(setting, FeedbackActivity.class);
		String content = "Lift near gate 3 is slow " + System.nanoTime();
		type(feedback, R.id.et_content, content);
		type(feedback, R.id.et_contact, "13900000000");
		feedback.findViewById(R.id.btn_submit).performClick();
		waitFor("the thanks", () -> "Thank you for your feedback".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject record = StubServer.feedbackRecords().stream()
				.filter(r -> content.equals(r.optString("content"))).findFirst().get();
		assertEquals("0", record.getString("type"));
		assertEquals("13900000000", record.getString("contact"));

		setting.findViewById(R.id.id_tv_product).performClick();
		HomePageActivity home = follow(setting, HomePageActivity.class);
		assertEquals(GlobalCache.g_homePage_url, shadowOf((WebView) home.findViewById(R.id.wv_home)).getLastLoadedUrl());
	}

	@Test
	public void emptyFeedbackSendsNothing() throws Exception {
		long before = feedbackCount();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(feedback, R.id.et_content, "   ");
		type(feedback, R.id.et_contact, "13900000000");
		feedback.findViewById(R.id.btn_submit).performClick();
		assertEquals("Please enter your feedback", ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		assertEquals(before, feedbackCount());
	}

	@Test
	public void newerServedVersionIsOfferedDownloadedAndInstalled() throws Exception {
		Path version = new File(StubServer.storeDir(), "version.json").toPath();
		byte[] seed = Files.readAllBytes(version);
		try {
			Files.write(version, "{\"version_name\": \"2.0\", \"version_code\": \"2\"}".getBytes("UTF-8"));
			prefs().putValue("LatestAppVer", "1");
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("A new version is available: 2.0", shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("the install intent", () -> shadowOf((Activity) main).peekNextStartedActivity() != null);
			Intent install = shadowOf((Activity) main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(Environment.getExternalStorageDirectory(), "Funwalk/apk/funwalk-2.0.apk");
			assertEquals(apk.getPath(), install.getData().getPath());
			assertArrayEquals(Files.readAllBytes(new File(StubServer.storeDir(), "apk/funwalk-2.0.apk").toPath()),
					Files.readAllBytes(apk.toPath()));
			assertEquals("2", prefs().getValue("LatestAppVer"));
		} finally {
			Files.write(version, seed);
		}
	}

	@Test
	public void servedVersionEqualToInstalledShowsNoDialog() throws Exception {
		prefs().putValue("LatestAppVer", "0");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the check", () -> "You are using the latest version".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("1", prefs().getValue("LatestAppVer"));
	}

	@Test
	public void choosingALanguageRestartsTheMainScreenAndItsTabsInIt() throws Exception {
		MainActivity main = chooseLanguage(StartBrowseTest.start(), 0);
		assertEquals("商场", text(main, R.id.map_tab_mall));
		assertMallTabSays(main, "未下载", "没有找到商场");
		main = chooseLanguage(main, 1);
		assertEquals("Mall", text(main, R.id.map_tab_mall));
		assertEquals("Airport", text(main, R.id.map_tab_airport));
		assertEquals("Railway station", text(main, R.id.map_tab_railway));
		assertMallTabSays(main, "Not downloaded", "No malls found");
	}

	/** The more menu's language screen: 0 简体中文, 1 English; it starts the main screen again. */
	private static MainActivity chooseLanguage(MainActivity main, int item) {
		menu(main, 0);
		assertTrue(main.isFinishing());
		LanguageActivity lang = follow(main, LanguageActivity.class);
		((ListView) lang.findViewById(R.id.lv_lang_list)).performItemClick(null, item, item);
		assertEquals(item == 0 ? "zh" : "en", prefs().getValue("LangName"));
		return follow(lang, MainActivity.class);
	}

	/** The mall tab's download flags, then its prompt once a name filter leaves no mall. */
	private static void assertMallTabSays(MainActivity main, String notDownloaded, String noMalls) throws Exception {
		waitFor("the malls", () -> StartBrowseTest.rows(main, R.id.lv_mall_list, R.id.id_tv_downloadflag)
				.equals(List.of(notDownloaded, notDownloaded, notDownloaded)));
		type(main, R.id.et_search, "no such mall");
		Activity mall = main.getLocalActivityManager().getCurrentActivity();
		waitFor("the empty list", () -> mall.findViewById(R.id.tv_mall_prompt).getVisibility() == View.VISIBLE);
		assertEquals(noMalls, text(mall, R.id.tv_mall_prompt));
		type(main, R.id.et_search, "");
	}

	@Test
	public void quitByMenuOrDoubleBackFinishesAndReleasesTheApp() throws Exception {
		GlobalCache.g_dbHelper = new MyDBHelper(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, 3);
		assertTrue(main.isFinishing());
		assertNull(GlobalCache.g_dbHelper);
		assertNull(GlobalCache.g_bdLocationManager);

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(again.isFinishing());
		assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		assertNull(GlobalCache.g_bdLocationManager);
	}

	private static long feedbackCount() {
		return StubServer.feedbackRecords().stream().filter(r -> "0".equals(r.optString("type"))).count();
	}
}
