package com.mivorio.dev546104.app965903;

final class Audio525175TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final /* synthetic */ Audio525175 this$0;

    Audio525175TrackInfoLoadedListener(Audio525175 audio525175, AudioItem audioItem) {
        this.this$0 = audio525175;
        this.item = audioItem;
    }

    /**
     * Swaps dialog 3 for dialog 2. The finished lookup is cleared first, so a state save does not
     * start it again.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, leaving only the item's own title and
        // description.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before the refresh so the view renders in its showing state.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
