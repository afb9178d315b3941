package com.mivorio.dev546104.app965903;

final class Audio525170ItemLoadListener
  implements ItemLoader.LoadListener
{
  final Audio525170 this$0;
  final AudioItem val$a;

  Audio525170ItemLoadListener(Audio525170 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 info)
  {
    // Passes the item given at construction along with the loaded info.
    this.this$0.showTrackInfo(this.val$a, info);
  }

  @Override
  public final void onLoadFailed(String message, int code)
  {
    // Only codes -3 and -1 record the message in lastBadHtml; any other code is ignored.
    if ((code == -3) || (code == -1))
    {
      this.this$0.lastBadHtml = message;
      return;
    }
  }
}
