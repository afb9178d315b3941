package com.mivorio.dev546104.app965903;

final class Audio525160TrackInfoLoadedListener implements TrackInfoListener {
    final Audio525160 this$0;
    final AudioItem val$item;

    Audio525160TrackInfoLoadedListener(Audio525160 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed and loading stopped before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // The shoutcast field is always cleared for items.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
