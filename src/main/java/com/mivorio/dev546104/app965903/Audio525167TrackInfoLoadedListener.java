package com.mivorio.dev546104.app965903;

/**
 * Fills the track info fields from the loaded result and replaces dialog 3 with dialog 2.
 */
final class Audio525167TrackInfoLoadedListener implements TrackInfoListener {
	final Audio525167 this$0;
	
	final AudioItem val$item;
	
	Audio525167TrackInfoLoadedListener(Audio525167 audio525167,AudioItem audioItem) {
		super();
		this.this$0 = audio525167;
		this.val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.loadTask=null;
		this.this$0.pendingItem=null;
		this.this$0.trackInfoTitle=this.val$item.title;
		// A null result leaves artist, album and year blank. The title and description always come
		// from the item.
		if(trackInfo!=null) {
			this.this$0.trackInfoArtist=trackInfo.artist;
			this.this$0.trackInfoAlbum=trackInfo.album;
			this.this$0.trackInfoYear=trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist="";
			this.this$0.trackInfoAlbum="";
			this.this$0.trackInfoYear="";
		}
		this.this$0.trackInfoShoutcast="";
		this.this$0.trackInfoDescription=this.val$item.description;
		// The dialog opens scrolled to the top, with showingTrackInfo set.
		this.this$0.trackInfoScrollY=0;
		this.this$0.showingTrackInfo=true;
		this.this$0.showDialog(2);
	}
}
