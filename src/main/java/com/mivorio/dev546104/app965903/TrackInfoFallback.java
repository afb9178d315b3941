package com.mivorio.dev546104.app965903;

/**
 * This shows the same result as TrackInfoLoadedListener given a null trackInfo, except that
 * lockScreen runs before the fields are set.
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
        audio.stopUpdater();
        audio.lockScreen();


        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfo();
        // flag that this dialog is showing
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
