/*
 * Copies a finished lookup's results into the activity's track info fields, then removes dialog 3
 * and opens dialog 2.
 */
package com.mivorio.dev546104.app965903;

final class Audio525162TrackInfoLoadedListener implements TrackInfoListener {
	final Audio525162 activity;
	
	final AudioItem item;
	
	Audio525162TrackInfoLoadedListener(Audio525162 audio525162,AudioItem audioItem) {
		super();
		this.activity = audio525162;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		// The lookup is done, so its task and pending item are cleared.
		this.activity.metadataTask=null;
		this.activity.pendingItem=null;
		this.activity.trackInfoTitle=this.item.title;
		// With a null trackInfo, artist, album and year become empty strings; shoutcast is empty
		// either way.
		if(trackInfo!=null) {
			this.activity.trackInfoArtist=trackInfo.artist;
			this.activity.trackInfoAlbum=trackInfo.album;
			this.activity.trackInfoYear=trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist="";
			this.activity.trackInfoAlbum="";
			this.activity.trackInfoYear="";
		}
		this.activity.trackInfoShoutcast="";
		this.activity.trackInfoDescription=this.item.description;
		// The dialog opens scrolled to the top, with showingTrackInfo set.
		this.activity.trackInfoScrollY=0;
		this.activity.showingTrackInfo=true;
		this.activity.showDialog(2);
	}
}
