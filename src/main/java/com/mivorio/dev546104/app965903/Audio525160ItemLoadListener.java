package com.mivorio.dev546104.app965903;

/**
 * Passes fetched metadata for one item to the activity's track info display.
 */
final class Audio525160ItemLoadListener implements ItemLoader.LoadListener {
    final Audio525160 this$0;
    final AudioItem val$item;

    Audio525160ItemLoadListener(Audio525160 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onLoadFailed(String html, int error) {
        // Only error codes -1 and -3 keep the HTML in lastBadHtml; other failures are ignored.
        switch(error) {
            case -1:
            case -3:
                this.this$0.lastBadHtml = html;
        }
    }
}
