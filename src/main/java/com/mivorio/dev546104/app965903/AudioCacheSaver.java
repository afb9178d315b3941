/*
 * Handles each intent in turn on the IntentService worker thread. It enters the foreground, looks
 * up the map registered for the requested file name, writes it to storage and then sends one local
 * broadcast that carries the file name. The reply action is chosen before the write and replaced
 * only if the write fails.
 */
package com.mivorio.dev546104.app965903;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that private file. A
 * name with no map registered is CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev546104.app965903.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev546104.app965903.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev546104.app965903.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it goes to the foreground on the channel
        // AudioCacheService created.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // The action is fixed before any write, so a name with no registered map yields CANCELLED
        // without touching storage. The file name extra lets receivers tell apart replies for
        // different cache files.
        Intent reply = new Intent(map != null ? BROADCAST_SAVED : BROADCAST_CANCELLED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try {
            if (map != null) {
                map.save(this, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write turns SAVED into ERROR; the broadcast below is sent on every path.
            reply.setAction(BROADCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
