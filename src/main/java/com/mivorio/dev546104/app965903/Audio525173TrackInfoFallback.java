package com.mivorio.dev546104.app965903;

final class Audio525173TrackInfoFallback implements Runnable
{
    final Audio525173 audio;
    final AudioItem item;
    
    Audio525173TrackInfoFallback(final Audio525173 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This path has no metadata. Artist, album, year and shoutcast are emptied, and the lookup
        // ends before the fields are set.
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoYear = (this.audio.trackInfoAlbum = (this.audio.trackInfoArtist = ""));
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
