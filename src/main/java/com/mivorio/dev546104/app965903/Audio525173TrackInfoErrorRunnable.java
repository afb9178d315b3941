/*
 * Ends a failed track info lookup by closing dialog 3 and showing a long error toast.
 */
package com.mivorio.dev546104.app965903;

import android.widget.Toast;

final class Audio525173TrackInfoErrorRunnable implements Runnable
{
    final Audio525173 audio;
    
    Audio525173TrackInfoErrorRunnable(final Audio525173 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
