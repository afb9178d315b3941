package com.mivorio.dev546104.app965903;

/**
 * Shows track info from the item alone: title and description set, other fields blank.
 */
final class Audio525162TrackInfoFallback implements Runnable{
	final Audio525162 this$0;
	
	final AudioItem val$item;
	
	Audio525162TrackInfoFallback(Audio525162 audio525162,AudioItem audioItem) {
		super();
		this.this$0 = audio525162;
		this.val$item = audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.metadataTask=null;
		this.this$0.pendingItem=null;
		this.this$0.trackInfoTitle=this.val$item.title;
		this.this$0.trackInfoArtist="";
		this.this$0.trackInfoAlbum="";
		this.this$0.trackInfoYear="";
		this.this$0.trackInfoShoutcast="";
		this.this$0.trackInfoDescription=this.val$item.description;
		this.this$0.trackInfoScrollY=0;
		this.this$0.showingTrackInfo=true;
		this.this$0.showDialog(2);
	}
}
