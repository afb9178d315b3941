/*
 * Handles a failed track info lookup: dialog 3 is closed and the user gets a long toast, and
 * dialog 2 is never opened.
 */
package com.mivorio.dev546104.app965903;

import android.widget.Toast;

final class Audio525170TrackInfoErrorRunnable
  implements Runnable
{
  final Audio525170 activity;

  Audio525170TrackInfoErrorRunnable(Audio525170 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The duration value 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
