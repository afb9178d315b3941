/*
 * Handles each intent in turn on the IntentService worker thread. It finds or builds the map for
 * the named cache file, marks the key's record as downloaded at the given path, writes the whole
 * map back and sends one local broadcast. The reply is SAVED, or ERROR when loading or saving
 * throws an IOException.
 */
package com.mivorio.dev546104.app965903;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY, EXTRA_PATH) in the cache file EXTRA_AUDIO_CACHE_FILENAME,
 * which is not the current one: the registered map, else the stored file, else a new map. The
 * reply echoes the request's extras, autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev546104.app965903.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev546104.app965903.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev546104.app965903.extra.PATH";
    static final String BROADCAST_SAVED = "com.mivorio.dev546104.app965903.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev546104.app965903.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // putExtras copies every extra of the request into the reply, so receivers get the key,
        // path and file name back without keeping track of their requests.
        Intent reply = new Intent(BROADCAST_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Each setter creates the record if it is absent and notifies the map's status
            // listener when one is set; maps that are loaded here or newly made have none.
            map.setItemPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setItemComplete(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The registered map is saved too, so the stored file holds this record at once.
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            reply.setAction(BROADCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
