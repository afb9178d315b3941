/*
 * On a failed lookup, removes dialog 3 and shows a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev546104.app965903;

import android.widget.Toast;

final class Audio525167TrackInfoErrorRunnable implements Runnable {
	final Audio525167 activity;
	
	Audio525167TrackInfoErrorRunnable(Audio525167 audio525167) {
		super();
		this.activity = audio525167;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
