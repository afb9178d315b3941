/*
 * Shows dialog 2 for an item without fetched metadata, mirroring the loaded-info listener's steps.
 * Dialog 3 goes and the lookup is cleared before the fields are set.
 */
package com.mivorio.dev546104.app965903;

/**
 * Shows track info from the item alone: title and description set, other fields blank.
 */
final class Audio525162TrackInfoFallback implements Runnable{
	final Audio525162 activity;
	
	final AudioItem item;
	
	Audio525162TrackInfoFallback(Audio525162 audio525162,AudioItem audioItem) {
		super();
		this.activity = audio525162;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Nulling metadataTask and pendingItem ends the lookup, so no pending request for this
		// item remains.
		this.activity.metadataTask=null;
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
