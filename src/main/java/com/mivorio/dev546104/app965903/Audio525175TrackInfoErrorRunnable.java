/*
 * Handles a failed track info lookup for the activity it holds; the path ends with a message to
 * the user, and no track info dialog is opened.
 */
package com.mivorio.dev546104.app965903;

import android.widget.Toast;

final class Audio525175TrackInfoErrorRunnable implements Runnable {
    final Audio525175 activity;

    Audio525175TrackInfoErrorRunnable(Audio525175 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast instead.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
