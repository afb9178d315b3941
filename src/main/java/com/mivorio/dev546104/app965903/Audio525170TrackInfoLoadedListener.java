/*
 * Fills the activity's track fields from a finished lookup, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev546104.app965903;

final class Audio525170TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio525170 activity;
  final AudioItem item;

  Audio525170TrackInfoLoadedListener(Audio525170 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    this.activity.removeDialog(3);
    // Both pending fields are cleared first, as the lookup has returned.
    this.activity.pendingTask = null;
    this.activity.pendingItem = null;
    this.activity.trackTitle = this.item.title;
    // A null info gives empty artist, album and year; title and description still come from the
    // item, and shoutcast is always empty.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
