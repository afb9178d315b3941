/*
 * Callback that, once track info arrives, clears the owner's pending lookup, copies artist, album
 * and year from the info along with the item's title and description, resets the scroll position
 * and shows dialog 2.
 */
package com.mivorio.dev546104.app965903;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio525169 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio525169 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev546104.app965903.TrackInfoListener#onTrackInfoLoaded(com.mivorio.dev546104.app965903.TrackInfo)
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTaskRef = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings
		// rather than null.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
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
