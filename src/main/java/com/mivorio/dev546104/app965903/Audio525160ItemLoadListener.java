/*
 * Passes the result of loading one item back to the activity that asked for it.
 */
package com.mivorio.dev546104.app965903;

final class Audio525160ItemLoadListener implements ItemLoader.LoadListener {
    final Audio525160 activity;
    final AudioItem item;

    Audio525160ItemLoadListener(Audio525160 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onLoadFailed(String html, int error) {
        // Only codes -1 and -3 keep the text in lastBadHtml; other codes change nothing.
        switch(error) {
            case -1:
            case -3:
                this.activity.lastBadHtml = html;
        }
    }
}
