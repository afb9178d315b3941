/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev546104.app965903;

import android.widget.Toast;

final class Audio525174TrackInfoErrorRunnable implements Runnable
{
	final Audio525174 owner;

	Audio525174TrackInfoErrorRunnable(Audio525174 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
