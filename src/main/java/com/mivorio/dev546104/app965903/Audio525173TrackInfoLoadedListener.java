/*
 * Stores a finished lookup's results in the activity's track info fields, closes dialog 3 and
 * opens dialog 2.
 */
package com.mivorio.dev546104.app965903;

final class Audio525173TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio525173 audio;
    final AudioItem item;
    
    Audio525173TrackInfoLoadedListener(final Audio525173 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // The lookup is over, so infoTask and trackInfoItem are cleared.
        this.audio.infoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            // When no info arrived, the chain sets artist, then album, then year to the same empty
            // string.
            this.audio.trackInfoYear = (this.audio.trackInfoAlbum = (this.audio.trackInfoArtist = ""));
        }
        // Shoutcast is emptied on both paths.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
