/*
 * Sends the result of loading one item back to the activity: loaded info goes to showTrackInfo
 * along with the item.
 */
package com.mivorio.dev546104.app965903;

final class Audio525173ItemLoadListener implements ItemLoader.LoadListener
{
    final Audio525173 audio;
    final AudioItem item;
    
    Audio525173ItemLoadListener(final Audio525173 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo2 audioInfo) {
        this.audio.showTrackInfo(this.item, audioInfo);
    }
    
    @Override
    public final void onLoadFailed(final String s, final int n) {
        // Text is kept in lastBadHtml for codes -3 and -1 only.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = s;
        }
    }
}
