/*
 * Runnable that clears the owner's pending track-info lookup, fills the owner's track-info fields
 * from the item alone with artist, album, year and shoutcast left blank, resets the scroll
 * position and shows dialog 2.
 */
package com.mivorio.dev546104.app965903;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio525169 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio525169 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTaskRef = null;
		owner.trackInfoItem = null;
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
