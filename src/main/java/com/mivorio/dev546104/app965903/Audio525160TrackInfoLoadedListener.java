/*
 * Fills the activity's track info fields from a finished lookup and shows dialog 2 in place of
 * dialog 3.
 */
package com.mivorio.dev546104.app965903;

final class Audio525160TrackInfoLoadedListener implements TrackInfoListener {
    final Audio525160 activity;
    final AudioItem item;

    Audio525160TrackInfoLoadedListener(Audio525160 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        // The lookup is over, so its task and pending track are let go.
        this.activity.infoTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, not null; title and
        // description always come from the item.
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Shown last, once every field holds this item's values.
        this.activity.showDialog(2);
    }
}
