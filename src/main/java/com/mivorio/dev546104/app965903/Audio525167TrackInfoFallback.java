package com.mivorio.dev546104.app965903;

/**
 * Shows track info from the item alone: title and description set, other fields blank.
 */
final class Audio525167TrackInfoFallback implements Runnable{
	final Audio525167 this$0;
	
	final AudioItem val$item;
	
	Audio525167TrackInfoFallback(Audio525167 audio525167,AudioItem audioItem) {
		super();
		this.this$0 = audio525167;
		this.val$item = audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.loadTask=null;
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
