package com.mivorio.dev546104.app965903;

final class Audio525170TrackInfoFallback
  implements Runnable
{
  final Audio525170 this$0;
  final AudioItem val$a;

  Audio525170TrackInfoFallback(Audio525170 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    // Same sequence as the listener that receives info.
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackTitle = this.val$a.title;
    // No track info is available on this path, so these fields are always empty.
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
