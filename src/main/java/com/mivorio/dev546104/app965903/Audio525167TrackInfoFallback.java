/*
 * Shows dialog 2 for an item without fetched metadata, mirroring the loaded-info listener's steps.
 * Dialog 3 goes and the lookup is cleared before the fields are set.
 */
package com.mivorio.dev546104.app965903;

/**
 * Shows track info from the item alone: title and description set, other fields blank.
 */
final class Audio525167TrackInfoFallback implements Runnable{
	final Audio525167 activity;
	
	final AudioItem item;
	
	Audio525167TrackInfoFallback(Audio525167 audio525167,AudioItem audioItem) {
		super();
		this.activity = audio525167;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Nulling loadTask and pendingItem ends the lookup, so no pending request for this item
		// remains.
		this.activity.loadTask=null;
		this.activity.pendingItem=null;
		this.activity.trackInfoTitle=this.item.title;
		this.activity.trackInfoArtist="";
		this.activity.trackInfoAlbum="";
		this.activity.trackInfoYear="";
		this.activity.trackInfoShoutcast="";
		this.activity.trackInfoDescription=this.item.description;
		// Clears any scroll offset left from an earlier display.
		this.activity.trackInfoScrollY=0;
		this.activity.showingTrackInfo=true;
		this.activity.showDialog(2);
	}
}
