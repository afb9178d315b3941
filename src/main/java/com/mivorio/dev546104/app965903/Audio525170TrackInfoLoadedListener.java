package com.mivorio.dev546104.app965903;

final class Audio525170TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio525170 this$0;
  final AudioItem val$a;

  Audio525170TrackInfoLoadedListener(Audio525170 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackTitle = this.val$a.title;
    // With no info, artist, album and year are cleared to empty strings, so values from an earlier
    // track are not kept.
    if (info != null)
    {
      this.this$0.trackArtist = info.artist;
      this.this$0.trackAlbum = info.album;
      this.this$0.trackYear = info.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$a.description;
    // These calls come after the fields are assigned, so they run once the fields hold this
    // track's values.
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
