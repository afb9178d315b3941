package com.mivorio.dev546104.app965903;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Intents for the links a page opens outside the WebView. */
public final class IntentUtils {
	private IntentUtils() {
	}

	/** Opens the URL in an app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** An intent that sends to the Uri for the sms and smsto schemes, and views it otherwise. */
	public static Intent createIntent(Uri uri, String scheme) {
		boolean send = "sms".equals(scheme) || "smsto".equals(scheme);
		return new Intent(send ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens the screen of this app that an internal link names, such as mivorio://Website730299;
	 * false when the link names no screen of the app.
	 */
	public static boolean tryOpenUri(Activity activity, Uri uri) {
		String screen = uri.getHost() != null ? uri.getHost() : uri.getSchemeSpecificPart();
		ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + screen);
		try {
			activity.getPackageManager().getActivityInfo(component, 0);
			activity.startActivity(new Intent().setComponent(component));
			return true;
		} catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
			return false;
		}
	}
}
