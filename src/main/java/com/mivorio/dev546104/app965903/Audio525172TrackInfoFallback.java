/*
 * Shows dialog 2 for an item without fetched metadata, following the same steps as the loaded-info
 * listener. Dialog 3 is removed and the lookup cleared before any field is set.
 */
package com.mivorio.dev546104.app965903;

final class Audio525172TrackInfoFallback implements Runnable {
        final Audio525172 activity;
        final AudioItem item;

        Audio525172TrackInfoFallback(Audio525172 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Nulling pendingTask and pendingItem ends the lookup for this item.
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Clears any scroll offset left from an earlier display.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
