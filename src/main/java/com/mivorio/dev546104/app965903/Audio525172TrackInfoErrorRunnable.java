/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast; dialog 2 is not
 * opened.
 */
package com.mivorio.dev546104.app965903;

import android.widget.Toast;

final class Audio525172TrackInfoErrorRunnable implements Runnable {
        final Audio525172 activity;

        Audio525172TrackInfoErrorRunnable(Audio525172 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
