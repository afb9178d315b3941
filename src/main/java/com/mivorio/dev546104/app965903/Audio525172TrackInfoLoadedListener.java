/*
 * Takes the result of a track info lookup, stores it in the activity's track fields and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev546104.app965903;

final class Audio525172TrackInfoLoadedListener implements TrackInfoListener {
        final Audio525172 activity;
        final AudioItem item;

        Audio525172TrackInfoLoadedListener(Audio525172 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        // The lookup has returned, so pendingTask and pendingItem are cleared.
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.title;
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            // With no info, these three become empty strings so an earlier track's values do not
            // carry over.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Shown only after every field is set.
        this.activity.showDialog(2);
    }
}
