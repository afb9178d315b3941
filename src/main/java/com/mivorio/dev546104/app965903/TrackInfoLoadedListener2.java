package com.mivorio.dev546104.app965903;

final class TrackInfoLoadedListener2 implements TrackInfoListener {
    final Audio525171 audio;
    final AudioItem item;

    TrackInfoLoadedListener2(Audio525171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Remove the loading track info dialog first
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoItem = null;

        // save info about the currently playing track
        audio.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings instead of nulls, so the dialog fields never hold
        // null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for these items.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Show the alert to the user
        audio.trackInfoScrollY = 0;
        // flag that this dialog is showing
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
