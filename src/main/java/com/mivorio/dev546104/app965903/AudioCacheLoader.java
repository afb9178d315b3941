/*
 * Loads cache files on the IntentService worker thread, one request at a time, and reports each
 * outcome with a local broadcast. The loaded map is handed to AudioCacheService.registerCache
 * under the same filename the request carried.
 */
package com.mivorio.dev546104.app965903;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME and registers its map with AudioCacheService under
 * that name; the reply broadcast carries only the name, with the request's extras echoed.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Three reply actions share the same extras, so receivers tell success, a missing file and
     * other IO errors apart by action alone.
     */
    static final String BROADCAST_LOADED = "com.mivorio.dev546104.app965903.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev546104.app965903.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev546104.app965903.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as LOADED with every extra of the request copied in; a failure only
        // changes its action.
        Intent reply = new Intent(BROADCAST_LOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            reply.setAction(BROADCAST_FILE_NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            reply.setAction(BROADCAST_ERROR);
        }
        // One broadcast goes out per request whatever the outcome, and LocalBroadcastManager keeps
        // it inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
