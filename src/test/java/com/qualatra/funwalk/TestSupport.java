package com.qualatra.funwalk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatra.funwalk.activity.MainActivity;
import com.qualatra.funwalk.activity.MapActivity;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.stub.StubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: the stand-in server, fresh app globals, waiting, following started activities. */
public final class TestSupport {

	private static final Map<Field, Object> INITIAL = new HashMap<Field, Object>();

	static {
		try {
			for (Field f : GlobalCache.class.getFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					INITIAL.put(f, f.get(null));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private TestSupport() {
	}

	/** Starts the stand-in server (once) and gives the app the globals it has at a fresh start. */
	public static void freshApp() throws Exception {
		StubServer.start();
		for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Collection || v instanceof Map) {
				v = v.getClass().getConstructor().newInstance(); // an empty one of the declared kind
			}
			e.getKey().set(null, v);
		}
	}

	/** The sample building's id: the one building the stand-in has map data for. */
	public static final String SAMPLE_BUILDING = "1101050001";

	/** Puts the served sample map where a download leaves it and opens MapActivity on it, loaded. */
	public static MapActivity openSampleMap() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Files.copy(Paths.get("target/stub-data/" + SAMPLE_BUILDING + ".nim"),
				Paths.get(GlobalMethod.getDownloadPath(ctx), SAMPLE_BUILDING + ".nim"), StandardCopyOption.REPLACE_EXISTING);
		GlobalCache.g_selectedBuildingID = SAMPLE_BUILDING;
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		waitFor("the sample map to load", () -> GlobalCache.g_lAllFloors.size() == 3);
		return map;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Opens the main screen's "more" menu and chooses an item (0 language, 1 account, 2 settings, 3 quit). */
	public static void menu(MainActivity main, int item) {
		main.findViewById(R.id.img_btn_more).performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.menulist_more);
		list.performItemClick(null, item, item);
	}

	public static SharedPreferencesHelper prefs() {
		return new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), GlobalCache.CONFIG_FILE_NAME);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Builds and shows the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", next);
		org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}
}
