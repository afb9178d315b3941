/*
 * Shows dialog 2 for an item with no metadata: title and description come from the item, and every
 * other text field is empty.
 */
package com.mivorio.dev546104.app965903;

final class Audio525174TrackInfoFallback implements Runnable
{
	final Audio525174 owner;
	final AudioItem item;

	Audio525174TrackInfoFallback(Audio525174 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The pending lookup is dropped before the fields are set.
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
