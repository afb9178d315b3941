/*
 * Fills the owner's track info fields from a finished lookup, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev546104.app965903;

final class Audio525174TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio525174 owner;
	final AudioItem item;

	Audio525174TrackInfoLoadedListener(Audio525174 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		// pendingTask and pendingItem are cleared because the lookup has returned.
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null trackinfo yields the same fields as the fallback runnable: empty artist, album
		// and year.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
