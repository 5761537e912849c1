/*
 * Part of the Robolectric host stand-in: Android 15's ActivityThread asks whether a launched activity belongs
 * to an SDK sandbox, which Robolectric's package manager cannot answer. Funwalk's TabActivity starts its tab
 * activities through that path (LocalActivityManager), so this host answers "no sandbox".
 */
package com.qualatra.stub;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
