/*
 * Part of the Robolectric host stand-in: Robolectric's own TabHost/TabActivity shadows fake the tabs and never
 * start the tab activities. Funwalk's MainActivity is a TabActivity whose tabs are activities, so this host
 * puts empty shadows in their place and the real TabHost and LocalActivityManager code runs.
 * RealTabContext stands in for the phone's shared resources: on a phone the tab activities use the application's
 * resources, whose locale SplashActivity and LanguageActivity set; the real ActivityThread path that
 * LocalActivityManager takes here builds them from the system's configuration instead, so they get the app's.
 */
package com.qualatra.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityThread;
import android.app.TabActivity;
import android.content.Context;
import android.content.res.Resources;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.WithType;

public class ShadowRealTabs {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(value = ActivityThread.class, isInAndroidSdk = false)
	public static class RealTabContext extends ShadowActivityThread {

		@Implementation
		protected Context createBaseContextForActivity(@ClassName("android.app.ActivityThread$ActivityClientRecord") Object r) {
			Context context = reflector(Launch.class, realActivityThread).createBaseContextForActivity(r);
			Resources app = RuntimeEnvironment.getApplication().getResources();
			context.getResources().updateConfiguration(app.getConfiguration(), app.getDisplayMetrics());
			return context;
		}
	}

	@ForType(ActivityThread.class)
	interface Launch {
		@Direct
		Context createBaseContextForActivity(@WithType("android.app.ActivityThread$ActivityClientRecord") Object r);
	}
}
