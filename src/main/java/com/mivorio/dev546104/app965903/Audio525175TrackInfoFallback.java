package com.mivorio.dev546104.app965903;

final class Audio525175TrackInfoFallback implements Runnable {
    final AudioItem item;
    final /* synthetic */ Audio525175 this$0;

    Audio525175TrackInfoFallback(Audio525175 audio525175, AudioItem audioItem) {
        this.this$0 = audio525175;
        this.item = audioItem;
    }

    /**
     * Fallback that shows only the item's title and description.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
