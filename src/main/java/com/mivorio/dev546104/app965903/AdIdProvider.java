package com.mivorio.dev546104.app965903;

import android.content.Context;

/** The app-name text that stands in for a track's share text when it has none. */
public final class AdIdProvider {
	private AdIdProvider() {
	}

	/** The string resource id of the app's name. */
	public static int getDefaultId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int key) {
		return context.getString(key);
	}
}
