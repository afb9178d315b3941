package com.mivorio.dev546104.app965903;

import android.net.Uri;

/**
 * Builds the Uri that an outside app is asked to open. The int arguments are keys of the caller's
 * own; they are passed on unread and the Uri is built from what is given.
 */
public final class UriFactory {
	private UriFactory() {
	}

	/** A tel: Uri for the given number. */
	public static Uri build(String number, int key) {
		return Uri.fromParts("tel", number, null);
	}

	public static Uri build(Uri uri, int key) {
		return build(uri);
	}

	public static Uri build(Uri uri) {
		return uri.normalizeScheme();
	}
}
