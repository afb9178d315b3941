/*
 * Stores the outcome of a track info lookup in the activity's track info fields and then shows
 * dialog 2.
 */
package com.mivorio.dev546104.app965903;

final class Audio525175TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Audio525175 activity;

    Audio525175TrackInfoLoadedListener(Audio525175 audio525175, AudioItem audioItem) {
        this.activity = audio525175;
        this.item = audioItem;
    }

    /**
     * Swaps dialog 3 for dialog 2. The finished lookup is cleared first, so a state save does not
     * start it again.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo sets artist, album and year to empty strings; title and description
        // come from the item either way.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always set empty, whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position resets to 0 for each new lookup result.
        this.activity.trackInfoScrollY = 0;
        // showDialog(2) comes last, so every field above is already set.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
