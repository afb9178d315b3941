package com.mivorio.dev546104.app965903;

import android.net.Uri;

/** Reads the parts of a link that the website screen decides on. */
public final class UriUtils {
	private UriUtils() {
	}

	/** True for the app's own links. */
	public static boolean isInternal(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	public static String getDisplayUrl(Uri uri) {
		return uri.toString();
	}

	public static String getSpecificPart(Uri uri) {
		return uri.getSchemeSpecificPart();
	}

	/** True for the pages the WebView loads itself rather than an outside app. */
	public static boolean isBlocked(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
	}

	public static String formatMessage(String displayUrl) {
		return "\"" + displayUrl + "\"";
	}
}
