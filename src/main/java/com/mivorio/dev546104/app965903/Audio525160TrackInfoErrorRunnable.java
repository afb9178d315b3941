/*
 * Closes dialog 3, then shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev546104.app965903;

import android.widget.Toast;

final class Audio525160TrackInfoErrorRunnable implements Runnable {
    final Audio525160 activity;

    Audio525160TrackInfoErrorRunnable(Audio525160 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Toast needs a thread with a Looper, so run this on the main thread.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
