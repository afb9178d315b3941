/*
 * Relays an item load's result to the activity: loaded info is shown with its item through
 * showTrackInfo.
 */
package com.mivorio.dev546104.app965903;

final class Audio525172ItemLoadListener implements ItemLoader.LoadListener {
        final Audio525172 activity;
        final AudioItem item;

        Audio525172ItemLoadListener(Audio525172 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onLoadFailed(String html, int code) {
        // Only codes -3 and -1 keep the text, and here it goes into lastHtml.
        if (code == -3 || code == -1) {
            this.activity.lastHtml = html;
        }
    }
}
