package com.mivorio.dev546104.app965903;

final class Audio525170ItemLoadListener
  implements ItemLoader.LoadListener
{
  final Audio525170 activity;
  final AudioItem item;

  Audio525170ItemLoadListener(Audio525170 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 info)
  {
    // Passes the item given at construction along with the loaded info.
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onLoadFailed(String message, int code)
  {
    // Only codes -3 and -1 record the message in lastBadHtml; any other code is ignored.
    if ((code == -3) || (code == -1))
    {
      this.activity.lastBadHtml = message;
      return;
    }
  }
}
