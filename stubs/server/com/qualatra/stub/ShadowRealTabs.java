/*
 * Part of the Robolectric host stand-in: Robolectric's own TabHost/TabActivity shadows fake the tabs and never
 * start the tab activities. Funwalk's MainActivity is a TabActivity whose tabs are activities, so this host
 * puts empty shadows in their place and the real TabHost and LocalActivityManager code runs.
 */
package com.qualatra.stub;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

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
}
