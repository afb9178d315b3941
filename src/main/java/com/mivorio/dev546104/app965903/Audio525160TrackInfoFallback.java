/*
 * Shows dialog 2 for an item when no metadata could be fetched, using the same field order as the
 * loaded-info listener. The lookup state is cleared and dialog 3 removed first, so dialog 2 opens
 * as the only dialog.
 */
package com.mivorio.dev546104.app965903;

/**
 * Shows dialog 2 with only the item's title and description, all other fields blank.
 */
final class Audio525160TrackInfoFallback implements Runnable {
    final Audio525160 activity;
    final AudioItem item;

    Audio525160TrackInfoFallback(Audio525160 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Nulling infoTask and pendingTrack marks the lookup as finished, so nothing is left
        // pending for this item.
        this.activity.infoTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Resets any scroll offset left from an earlier display so the text starts at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
