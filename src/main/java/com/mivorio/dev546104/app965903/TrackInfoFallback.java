package com.mivorio.dev546104.app965903;

/**
 * This shows the same result as TrackInfoLoadedListener2 given a null trackInfo.
 */
final class TrackInfoFallback implements Runnable {
    final Audio525171 audio;
    final AudioItem item;

    TrackInfoFallback(Audio525171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Remove the loading track info dialog first
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoItem = null;


        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        // flag that this dialog is showing
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
