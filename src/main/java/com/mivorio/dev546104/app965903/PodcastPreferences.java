/*
 * Answers which player type the user has chosen; every context gets STREAM.
 */
package com.mivorio.dev546104.app965903;

import android.content.Context;

/** The user's audio settings. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
