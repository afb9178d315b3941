/*
 * Shows dialog 2 for an item when no metadata is at hand: only the item's title and description
 * are filled in, and every other text field is emptied.
 */
package com.mivorio.dev546104.app965903;

final class Audio525170TrackInfoFallback
  implements Runnable
{
  final Audio525170 activity;
  final AudioItem item;

  Audio525170TrackInfoFallback(Audio525170 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same sequence as the listener that receives info.
    this.activity.removeDialog(3);
    // The lookup is given up, so its task and item are cleared.
    this.activity.pendingTask = null;
    this.activity.pendingItem = null;
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
