package com.mivorio.dev546104.app965903;

/**
 * Shows dialog 2 with only the item's title and description, all other fields blank.
 */
final class Audio525160TrackInfoFallback implements Runnable {
    final Audio525160 this$0;
    final AudioItem val$item;

    Audio525160TrackInfoFallback(Audio525160 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
