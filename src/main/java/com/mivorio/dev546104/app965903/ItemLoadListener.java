/*
 * Passes an item load result to the Audio525171 screen: a success shows the stored item with its
 * track info, while a failure keeps the HTML only for error codes -3 and -1.
 */
package com.mivorio.dev546104.app965903;

final class ItemLoadListener implements ItemLoader.LoadListener {
    final Audio525171 audio;
    final AudioItem item;

    ItemLoadListener(Audio525171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadFailed(String html, int errorCode) {
        // keep track of bad HTML for error codes -3 and -1
        if (errorCode == -3
                || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
