/*
 * Returns one item load's result to the activity: loaded info is passed with the item to
 * showTrackInfo.
 */
package com.mivorio.dev546104.app965903;

final class Audio525175ItemLoadListener implements ItemLoader.LoadListener {
    final AudioItem item;
    final Audio525175 activity;

    Audio525175ItemLoadListener(Audio525175 audio525175, AudioItem audioItem) {
        this.activity = audio525175;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onLoadFailed(String message, int errorCode) {
        // Codes -3 and -1 keep the message in lastBadHtml; others are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
