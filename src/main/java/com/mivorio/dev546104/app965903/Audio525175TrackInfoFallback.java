/*
 * Runs when track info for an item cannot be fetched. It closes dialog 3 and clears the pending
 * lookup, then fills the title and description from the item and blanks the metadata fields. Last
 * it opens dialog 2 scrolled to the top, in the same order as the loaded-info listener.
 */
package com.mivorio.dev546104.app965903;

final class Audio525175TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio525175 activity;

    Audio525175TrackInfoFallback(Audio525175 audio525175, AudioItem audioItem) {
        this.activity = audio525175;
        this.item = audioItem;
    }

    /**
     * Fallback that shows only the item's title and description.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Nulling trackInfoTask and pendingTrack marks the lookup as done, so no request for this
        // item is left pending.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
