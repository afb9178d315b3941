package com.mivorio.dev546104.app965903;

import android.widget.Toast;

final class Audio525170TrackInfoErrorRunnable
  implements Runnable
{
  final Audio525170 this$0;

  Audio525170TrackInfoErrorRunnable(Audio525170 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The duration value 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
