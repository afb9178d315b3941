package com.mivorio.dev546104.app965903;

import android.widget.Toast;

final class Audio525175TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio525175 this$0;

    Audio525175TrackInfoErrorRunnable(Audio525175 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast instead.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
