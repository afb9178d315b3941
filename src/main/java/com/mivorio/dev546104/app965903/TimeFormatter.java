package com.mivorio.dev546104.app965903;

import java.util.Locale;

/** Formats track times for the player. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** "m:ss", or "h:mm:ss" from one hour on; a negative (unknown) time gives "0:00". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
