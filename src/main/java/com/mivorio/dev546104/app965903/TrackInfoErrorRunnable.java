package com.mivorio.dev546104.app965903;

import android.widget.Toast;

/**
 * This only dismisses dialog 3. No track info dialog is shown; the user sees only a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio525171 audio;

    TrackInfoErrorRunnable(Audio525171 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Remove the loading track info dialog first
        audio.removeDialog(3);
        // Display a generic track info error
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
