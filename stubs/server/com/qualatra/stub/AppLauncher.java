/*
 * Stand-in for the Android device that hosts Funwalk: the start command. It starts the stand-in server,
 * launches SplashActivity in Robolectric, follows the started activities to MainActivity, prints what the
 * screen shows and writes a PNG of it to target/funwalk-main.png.
 */
package com.qualatra.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatra.funwalk.activity.MainActivity;
import com.qualatra.funwalk.activity.SplashActivity;
import com.qualatra.funwalk.util.GlobalCache;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

public class AppLauncher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Host.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {

		@Test
		public void start() throws Exception {
			StubServer.start();
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Intent next = null;
			for (int i = 0; i < 500 && next == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(splash).getNextStartedActivity();
				Thread.sleep(20);
			}
			if (next == null) {
				throw new IllegalStateException("SplashActivity opened nothing");
			}
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			for (int i = 0; i < 500 && GlobalCache.g_setCitycodeRequested.isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			for (int i = 0; i < 25; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			View root = main.getWindow().getDecorView();
			System.out.println("=== Funwalk: " + main.getClass().getSimpleName() + " ===");
			print(root, "");
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/funwalk-main.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen written to target/funwalk-main.png");
		}

		private static void print(View v, String indent) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof ListView) {
				ListView lv = (ListView) v;
				System.out.println(indent + "list (" + lv.getAdapter().getCount() + " items):");
				for (int i = 0; i < lv.getAdapter().getCount(); i++) {
					View item = lv.getAdapter().getView(i, null, lv);
					System.out.println(indent + "  - " + texts(item));
				}
				return;
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				System.out.println(indent + ((TextView) v).getText());
			}
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					print(g.getChildAt(i), indent);
				}
			}
		}

		private static String texts(View v) {
			if (v.getVisibility() != View.VISIBLE) {
				return "";
			}
			if (v instanceof TextView) {
				return ((TextView) v).getText().toString();
			}
			StringBuilder sb = new StringBuilder();
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					String t = texts(g.getChildAt(i));
					if (t.length() > 0) {
						sb.append(sb.length() > 0 ? " | " : "").append(t);
					}
				}
			}
			return sb.toString();
		}
	}
}
