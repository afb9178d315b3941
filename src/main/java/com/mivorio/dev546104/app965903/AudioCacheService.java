/*
 * Keeps one in-memory audio cache map selected under a cache name and routes work for it to helper
 * services: FileDownloader fetches items, AudioCacheSaver and AudioCacheLoader write and read
 * whole maps, and AudioCacheUpdater records downloads for caches that are not selected. Requests
 * arrive as intents in onStartCommand or as direct calls through the binder. Results come back as
 * local broadcasts, which four inner receivers turn into map updates and into this service's own
 * ACTION_* broadcasts. The receivers are registered in onCreate and unregistered in onDestroy. The
 * fields currentCache, currentFilename, pendingDownloads and activeDownloads are shared by all of
 * them, and the static cacheMaps registry lets maps be found by cache name.
 */
package com.mivorio.dev546104.app965903;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the intent actions below, and as a bound service whose
 * binder wraps this instance so clients can call the public methods directly.
 */
public class AudioCacheService extends Service implements AdLoader {

    // Broadcast messages & intent fields:
    static final String ACTION_STATUS_CHANGED = "com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Sent with EXTRA_FILE naming the item, which is empty for generic failures, and with
     * EXTRA_ERROR_MESSAGE only when a message text is known.
     */
    static final String ACTION_ERROR = "com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR";
    static final String ACTION_SAVED = "com.mivorio.dev546104.app965903.AudioCache.broadcast.SAVED";
    /**
     * Carries EXTRA_FILENAME, the cache name whose map was loaded or merged.
     */
    static final String ACTION_LOADED = "com.mivorio.dev546104.app965903.AudioCache.broadcast.LOADED";
    static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev546104.app965903.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Carries EXTRA_FROM_URI as the item key and EXTRA_TO_PATH as the local file.
     */
    static final String ACTION_DOWNLOADED = "com.mivorio.dev546104.app965903.AudioCache.broadcast.DOWNLOADED";
    static final String ACTION_DOWNLOADING = "com.mivorio.dev546104.app965903.AudioCache.broadcast.DOWNLOADING";
    static final String ACTION_CANCELLED = "com.mivorio.dev546104.app965903.AudioCache.broadcast.CANCELLED";
    static final String ACTION_DELETED = "com.mivorio.dev546104.app965903.AudioCache.broadcast.DELETED";
    /**
     * Holds the CacheItem.CacheState name() string, not the enum itself.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev546104.app965903.extra.STATUS";
    static final String EXTRA_FILE = "com.mivorio.dev546104.app965903.extra.FILE";
    /**
     * An item's source URI is also its key in the cache map, so this extra serves as both.
     */
    static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app965903.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev546104.app965903.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE";
    static final String EXTRA_FILENAME = "com.mivorio.dev546104.app965903.extra.FILENAME";

    /**
     * SharedPreferences file that holds only the "notfound_" flags written by markNotFound.
     */
    private final static String PREFS_NAME = "AudioCacheService";
    /**
     * Passed to every AudioCacheMap this service creates, through defaultCapacity().
     */
    private final static int DEFAULT_CAPACITY = 1024;
    /**
     * Used both for the channel created on Android O and later and for the progress notification
     * builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Incoming intent actions & fields:
    private static final String ACTION_START = "com.mivorio.dev546104.app965903.AudioCache.action.START";
    /**
     * Takes an optional EXTRA_FILENAME and an optional EXTRA_ONLY_IF_CHANGED flag.
     */
    private final static String ACTION_SAVE_CACHE = "com.mivorio.dev546104.app965903.AudioCache.action.SAVE_CACHE";
    private final static String ACTION_LOAD_CACHE = "com.mivorio.dev546104.app965903.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev546104.app965903.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev546104.app965903.AudioCache.action.DELETE";
    /**
     * When true, the save request is dropped unless isDirty() reports changes since the last
     * successful save.
     */
    private final static String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev546104.app965903.extra.ONLY_IF_CHANGED";
    /**
     * Sent to AudioCacheLoader by mergeAndDelete and read back from its result broadcasts. It
     * selects the merge branch in AudioCacheLoaderReceiver instead of the normal switch to the
     * loaded cache.
     */
    private final static String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev546104.app965903.extra.MERGE_AND_DELETE";

    // Intent fields shared with the downloader and updater services:
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev546104.app965903.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev546104.app965903.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev546104.app965903.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev546104.app965903.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev546104.app965903.extra.OVERWRITE";
    /**
     * List of MIME types the downloader is told to refuse; downloadItem sends only "text/html".
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app965903.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev546104.app965903.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev546104.app965903.extra.TOTAL_BYTES";
    /**
     * The updater reports the item key and local path under these two extras, not under
     * EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    private static final String EXTRA_KEY = "com.mivorio.dev546104.app965903.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev546104.app965903.extra.PATH";
    /**
     * Action sent to AudioCacheUpdater when a download finishes for a cache name other than the
     * selected one.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev546104.app965903.AudioCacheUpdater.action.SET_DOWNLOADED";

    // Broadcasts from the helper services:
    private static final String DOWNLOADER_DOWNLOADED = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = "com.mivorio.dev546104.app965903.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.mivorio.dev546104.app965903.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.mivorio.dev546104.app965903.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.mivorio.dev546104.app965903.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.mivorio.dev546104.app965903.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.mivorio.dev546104.app965903.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.mivorio.dev546104.app965903.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_SAVED = "com.mivorio.dev546104.app965903.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.mivorio.dev546104.app965903.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.mivorio.dev546104.app965903.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Prefixed to a cache name to build its SharedPreferences flag key, for example "notfound_" +
     * "old" gives "notfound_old".
     */
    private final static String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Sent as the intent action to FileDownloader by cancelDownload.
     */
    private static final String EVENT_CANCEL = "com.mivorio.dev546104.app965903.FileDownloader.action.CANCEL";

    /**
     * Set in onCreate. Every receiver is registered on it and every outgoing broadcast is sent
     * through it, so these broadcasts stay inside this app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Item keys whose downloads this service is tracking. The set is created lazily and reset to
     * null whenever a removal empties it, so every reader has to handle null, as isDownloading
     * does.
     */
    private Set<String> pendingDownloads;
    /**
     * An empty string means no cache has been selected yet. selectCache relies on that to carry
     * the unnamed map's contents over into the first named cache.
     */
    private String currentFilename = "";
    /**
     * Cache name to load once an in-flight save ends. Each saver result loads it and clears it,
     * and loadCache clears it when it starts that same name.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in flight, or "" when none. startSaving ignores a second request for the
     * same name, and AudioCacheSaverReceiver acts only on results that match it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or "" when none. loadCache ignores a repeat request for it, and
     * the loader receiver clears it when a matching result arrives.
     */
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts foreground notifications shown by downloadItem. Each tracked download that finishes,
     * is cancelled or fails decrements it. On reaching zero it is clamped there, a pending save is
     * started and the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * isDirty compares lastChangeTime with lastSaveTime. lastChangeTime is stamped by status
     * changes and by loads, and lastSaveTime only when the saver reports success.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The selected map. It is null only after onDestroy, and the public accessors return neutral
     * values in that case.
     */
    private AudioCacheMap currentCache;
    /**
     * Static, so every instance of this service, and the classes that call getCache, see the same
     * name-to-map registry. The ConcurrentHashMap is created on the first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional in-process listener that statusListener calls after sending its broadcast.
     */
    private CacheStatusListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Sets the static directory for every AudioCacheMap. Android returns null here when shared
        // storage is unavailable.
        AudioCacheMap.cacheDir = getExternalCacheDir();

        // Notification channels exist only on Android O and later. This one is low-importance and
        // hidden on the lock screen, with no badge, lights or vibration, so download progress
        // stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A fresh instance starts with no map, so an empty unnamed map is created with the delete
        // listener. The status listener is attached on the next line, so map changes reach
        // statusListener from the start.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY_MAP))
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
        currentCache.listener = statusListener;

        // Subscribes to the five downloader broadcasts. The null check registers each receiver at
        // most once per instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            final FileDownloaderReceiver downloadReceiver = new FileDownloaderReceiver();
            downloaderReceiver = downloadReceiver;
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // Subscribes to the three saver results. Resetting savingFilename to "" means no save is
        // treated as in flight.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            final AudioCacheSaverReceiver saveReceiver = new AudioCacheSaverReceiver();
            saverReceiver = saveReceiver;
            if (saveReceiver != null) {
                broadcastManager.registerReceiver(saveReceiver, filter);
                savingFilename = "";
            }
        }

        // Subscribes to the four loader results. Resetting loadingFilename to "" means no load is
        // treated as in flight.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            final AudioCacheLoaderReceiver loadReceiver = new AudioCacheLoaderReceiver();
            loaderReceiver = loadReceiver;
            if (loadReceiver != null) {
                broadcastManager.registerReceiver(loadReceiver, filter);
                loadingFilename = "";
            }
        }

        // Subscribes to the three updater results, which cover downloads recorded into caches
        // other than the selected one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            final AudioCacheUpdaterReceiver receiver = new AudioCacheUpdaterReceiver();
            updaterReceiver = receiver;
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only make sure the service is
        // created, and therefore that its receivers are registered.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to the selected cache's name. If both are empty,
            // saveCache ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without the flag the save always runs. With it, the save runs only when a change has
            // been stamped after the last confirmed save.
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The optional PendingIntent is forwarded to the downloader. It is fired later when
            // the downloaded or updated broadcast arrives with autoplay set.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so that helper broadcasts arriving late cannot change
        // state while the service is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentCache is still set, because saveCache hands that map to the saver.
        // startSaving also registers the map in cacheMaps, so the map outlives this instance.
        saveIfChanged();

        // The map can stay reachable through the static registry. Clearing its listeners stops it
        // from calling back into this destroyed service.
        if (currentCache != null) {
            // We need to remove our listeners from the cache:
            currentCache.listener = null;
            currentCache.deleteFileListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Handles three cases. If the name is already selected, nothing happens. If no name was
     * selected yet ("" to "a"), the unnamed map's entries are merged into "a". Otherwise ("a" to
     * "b"), "a" is registered and saved first, then "b" replaces it without merging. Empty names
     * are ignored.
     */
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename))
                    return;

                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No cache was selected yet, so carry the current contents over:
                    switchCache(filename, true);
                    return;
                }

                // Since we're replacing the current cache, we first need
                // to persist the current one:
                persistCurrent();
            }
            // Replace the current cache with an old one if it exists:
            switchCache(filename, false);
        }
    }

    /**
     * Sends a cancel request only for items that are QUEUED or DOWNLOADING. The item's status
     * changes only when FileDownloader answers with DOWNLOADER_CANCELLED.
     */
    public void cancelDownload(String filename) {
        if (currentCache != null) {
            if (filename != null && filename.length() > 0) {
                CacheItem.CacheState state = currentCache.getStatus(filename);
                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    // It's being downloaded, ask the downloader to cancel:
                    Intent intent = new Intent(EVENT_CANCEL, null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, filename);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the item is marked downloaded, even if its path is empty. It returns
     * false when there is no map or name, when storage is unavailable, or when the item is not
     * downloaded. An existing file is deleted asynchronously, and the result is reported by
     * broadcast.
     */
    public boolean deleteItem(String filename) {
        if (currentCache != null) {
            if (filename != null && filename.length() > 0) {
                if (!CacheSettings.isStorageAvailable())
                    return false;

                if (currentCache.isDownloaded(filename)) {
                    final String path = currentCache.getPath(filename);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // The map is captured now, so the callback updates the map that owned
                            // the item even if another cache is selected before the delete
                            // finishes.
                            final AudioCacheMap cache = currentCache;
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onTaskDone(boolean result) {
                                    if (result) {
                                        // The item is reset to READY with its completion flag
                                        // cleared, so downloadItem will fetch it again.
                                        cache.setItemComplete(filename, false);
                                        cache.setItemStatus(filename, CacheItem.CacheState.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file has probably been deleted:
                            currentCache.setItemComplete(filename, false);
                            currentCache.setItemStatus(filename, CacheItem.CacheState.READY);
                        }
                    }
                    // Return true as long as there is something to delete:
                    return true;
                }
            }
        }
        return false;
    }

    public boolean download(String filename) {
        // Same as downloadItem with no overwrite, no autoplay and no autoplay intent.
        return downloadItem(filename, false, false, null);
    }

    /**
     * Returns true when the item is already tracked (no second request is sent), when the file is
     * already cached, or when a download was started. Returns false when there is no map, the name
     * is empty, or storage is unavailable.
     */
    public boolean downloadItem(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(filename))
            return true;

        if (currentCache == null)
            return false;

        if (filename == null || filename.length() == 0)
            return false;

        // If the file has already been downloaded, issue the already-in-cache notification and exit:
        if (!overwrite && currentCache.isDownloaded(filename)) {
            String path = currentCache.getPath(filename);
            File cachedFile = new File(path);
            if (cachedFile.exists()) {
                currentCache.setItemStatus(filename, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(filename, path);
                return true;
            }
        }

        // Proceed to download
        if (CacheSettings.isStorageAvailable()) {
            // Marking the item QUEUED first lets cancelDownload act on it before the downloader
            // reports DOWNLOADING.
            currentCache.setItemStatus(filename, CacheItem.CacheState.QUEUED);

            // Ensure cache path exists
            File cacheDir = new File(currentCache.getCachePath());
            cacheDir.mkdirs();

            // The generated path is stored in the map, and the map's stored path is what the
            // downloader receives as its target.
            String path = currentCache.generatePath(filename);

            currentCache.setItemPath(filename, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, filename);
            intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(filename));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The selected cache's name travels with the request, so the result can later be
            // matched to a cache even if the selection changes meanwhile.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            intent.putExtra(EXTRA_OVERWRITE, overwrite);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

            // Run as a foreground service while downloading:
            Notification note = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(note);

            startService(intent);
            // This will start downloading asynchronously; the FileDownloaderReceiver handles the results.
            addPendingDownload(filename);
            return true;
        } else {
            return false;
        }
    }

    public boolean isDownloading(String filename) {
        // Returns false when nothing is tracked, because pendingDownloads is null then, and for a
        // null key.
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Returns "" when no map is selected, as getItemPath and getItemFormat do.
     */
    public String getCachePath() {
        if (currentCache != null)
            return currentCache.getCachePath();

        return "";
    }

    public CacheItem getCacheItem(String filename) {
        // Returns CacheItem.empty() rather than null when no map is selected.
        if (currentCache != null)
            return currentCache.getItem(filename);
        else
            return CacheItem.empty();
    }

    public boolean containsItem(String filename) {
        if (currentCache != null)
            return currentCache.containsItem(filename);
        else
            return false;
    }

    public boolean isDownloaded(String filename) {
        if (currentCache != null)
            return currentCache.isDownloaded(filename);
        else
            return false;
    }

    public String getItemPath(String filename) {
        if (currentCache != null)
            return currentCache.getPath(filename);
        else return "";
    }

    public String getItemFormat(String filename) {
        if (currentCache != null)
            return currentCache.getFormat(filename);
        else return "";
    }

    public void setItemStatusWithProgress(String filename, int progress, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setItemStatusWithProgress(filename, progress, status);
    }

    public void setItemStatus(String filename, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setItemStatus(filename, status);
    }

    public void setItemProgress(String filename, int progress) {
        if (currentCache != null)
            currentCache.setItemProgress(filename, progress);
    }

    public void setItemComplete(String filename, boolean complete) {
        if (currentCache != null)
            currentCache.setItemComplete(filename, complete);
    }

    // Capacity used for newly created caches:
    static int defaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * A null map removes the entry for that name, and an empty name is ignored. Storing a map
     * under a new name leaves any older name for the same map in place.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or before the first registration.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Only one load per name is outstanding. A repeat request is ignored until a loader result for
     * that name clears loadingFilename.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);

                // A queued load for this name is no longer needed once the load starts here.
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    private void persistCurrent() {
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * Always hands over currentCache, whatever the name. A SAVE_CACHE intent naming "x" while "a"
     * is selected therefore registers and saves the selected map under "x".
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            startSaving(filename, currentCache);
        }
    }

    /**
     * Asks the loader to read a stored cache in the background so its entries can be folded into
     * the selected one. Names already flagged as not found, and the selected name, are skipped.
     * The outcome is handled in the merge branch of AudioCacheLoaderReceiver, and loadingFilename
     * is not touched.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false for empty names and for names never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean b = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                String key = NOT_FOUND_PREFIX + filename;
                b = prefs.getBoolean(key, false);
            }
        }
        return b;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background,
     * so isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    String key = NOT_FOUND_PREFIX + filename;
                    prefsEditor.putBoolean(key, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * The map is registered before the saver starts so the saver can fetch it with getCache by
     * name. On Android O and later this calls startForegroundService, which obliges the started
     * service to call startForeground promptly.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                // If we're already saving, just ignore; user can ask again later:
                if (filename.equals(savingFilename))
                    return;

                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Results for any name other than savingFilename are ignored. Each matching result clears
     * savingFilename and then starts a load queued behind the save, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // After this, isDirty stays false until a newer lastChangeTime is stamped.
                        lastSaveTime = System.currentTimeMillis();

                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_SAVED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);

                        savingFilename = "";

                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);

                        savingFilename = "";

                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Reports a generic error with an empty EXTRA_FILE; the cache name is not
                        // included.
                        broadcastError();

                        savingFilename = "";

                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * If no map is registered under the name, a new one is created, optionally merged from the
     * previous map, registered, and filled by a background load. When LOADED arrives, the loader
     * receiver calls this again with merge set. That call takes the map now registered under the
     * name and merges the current entries into it if it is a different object.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // No cache registered for this filename, so create a new one:
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
            currentCache.listener = statusListener;
            if (merge && previous != null)
                currentCache.mergeFrom(previous);
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            // A registered map may have had its listeners cleared by onDestroy, so they are
            // reattached before the map becomes current.
            newCache.deleteFileListener = deleteListener;
            newCache.listener = statusListener;

            if (merge) {
                // Copy all data from the current cache to this one so we don't lose state:
                if (currentCache != null && newCache != currentCache)
                    newCache.mergeFrom(currentCache);
            }

            currentCache = newCache;
        }
        // Set in both paths, so a later LOADED broadcast for this name matches currentFilename.
        currentFilename = filename;
    }

    private void showForegroundNotification(Notification notification) {
        // Each increment must be matched by one decrement in a receiver. Calling startForeground
        // again with the same id replaces the visible notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private boolean isDirty() {
        // Example: a change at 1000 and a save at 900 gives dirty. At start both are 0, so the map
        // is not dirty.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Fired by the selected map whenever an item's status changes. It stamps the change time,
     * which makes the map dirty, then broadcasts the key and the status name.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // Notify everyone who's listening:
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            // If anyone is listening locally, tell them directly:
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Reports file deletions made by the map itself as DELETED, or as an error carrying the
     * unable_to_delete_file message for the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Applies loader results. In normal mode a LOADED result for the selected name adopts the
     * loaded map. In merge mode it absorbs another stored cache. CANCELLED, FILE_NOT_FOUND and
     * ERROR clear loadingFilename only when the name matches it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                // OK, the cache has finished loading
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // Acts only when a map is registered under the loaded name, which is
                        // neither the selected name nor empty. Otherwise nothing is reported.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // See if we've already loaded the cache for this filename:
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteFileListener = deleteListener;
                                    newCache.listener = statusListener;
                                    // The in-memory entries are merged into the loaded map, which
                                    // then becomes the selected map under the selected name.
                                    // Example: with "a" selected, merging "old" leaves "a"
                                    // pointing at old's entries plus a's entries.
                                    if ((newCache != null) && (newCache != currentCache)) {
                                        if (currentCache != null)
                                            newCache.mergeFrom(currentCache);
                                    }
                                    currentCache = newCache;
                                    AudioCacheService.registerCache(currentFilename, currentCache);
                                }

                                // The stored cache file lives in the app's private files
                                // directory. Its delete result is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the file:
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onTaskDone(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // And remember that we've deleted it:
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // The absorbed name no longer has its own map in the registry.
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                success = true;
                            }
                        }
                        // If we didn't actually do anything, there's no point in reporting it back
                        // as a loaded cache:
                        if (success) {
                            // Stamping the change time makes the merged map dirty, so it is saved
                            // later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Loads for a name that is no longer selected are not applied.
                        if (filename.equals(currentFilename)) {
                            // Merges the in-memory entries into the map the loader registered
                            // under this name, then makes that map current.
                            switchCache(filename, true);

                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            // Update the time:
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                // Loading of the current cache was cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                // loading of the current cache could not complete because no saved state was found for this file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // This was a background loading operation, so don't send notifications back but just
                    // remember that the particular file does not exist:
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if (LOADER_ERROR.equals(action)) {
                // Loading of the current cache failed
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // No flag is written here, so a later mergeAndDelete for this name will try again.
                if (mergeAndDelete) {
                    // Nothing to do; we weren't really loading anything
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records finished downloads into caches other
     * than the selected one. Tracked keys are released here like the downloader's results. Only
     * SAVED is broadcast on to clients.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_KEY);
                if (filename != null && filename.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay request is fired before any other handling. A cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            // Assume that someone somewhere else handles this
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // If this fails, we won't be able to play the item automatically
                            }
                        }
                    }

                    // isDownloading returned true, so pendingDownloads is non-null here.
                    if (isDownloading(filename)) {
                        pendingDownloads.remove(filename);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(filename, path);
                        activeDownloads--;
                        // When the last tracked download ends, the counter is clamped at zero, a
                        // pending change is saved, and stopForeground(true) removes the progress
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Untracked keys are still announced as downloaded, but the counter is
                        // left alone.
                        broadcastDownloaded(filename, path);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_KEY);
                if (filename != null && filename.length() > 0) {
                    // Cancel and error results only release tracking. No broadcast is sent for
                    // them here.
                    if (isDownloading(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_KEY);
                if (filename != null && filename.length() > 0) {
                    if (isDownloading(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void broadcastAlreadyInCache(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with the other item broadcasts, the item key goes in EXTRA_FROM_URI and the local
        // file in EXTRA_TO_PATH.
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty EXTRA_FILE and no message, so listeners cannot tell which item failed.
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveIfChanged() {
        // Saves under the selected name. When no name is selected, saveCache ignores the call.
        if (isDirty())
            saveCache(currentFilename);
    }

    void broadcastDeleted(String filename, String path) {
        // Now, notify:
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String filename) {
        // ArraySet suits the few keys tracked at once. Adding a key that is already present leaves
        // the set unchanged.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(filename);
    }

    /**
     * Applies downloader results. EXTRA_AUDIO_CACHE_FILENAME says which cache the download belongs
     * to. Results are applied to the selected map when that cache is selected or when the map
     * holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentCache = false;
            if (filename != null && filename.equals(currentFilename))
                isCurrentCache = true;

            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads started by some other sender are tracked too once they report
                    // DOWNLOADING, so their completion also updates the counter.
                    if (isCurrentCache || currentCache.containsItem(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Immediately update the cache:
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Remember we're downloading this file:
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, path);
                    }
                }
            } else if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.containsItem(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Immediately update the cache:
                        currentCache.setItemComplete(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                // Assume that someone somewhere else handles this
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // If this fails, we won't be able to play the item automatically
                                }
                            }
                        }

                        boolean decrementActives = false;

                        // Release the foreground state only for downloads we are tracking:
                        if (isCurrentCache || isDownloading(fromUri))
                            decrementActives = true;

                        // We're no longer downloading this file:
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, path);

                        if (decrementActives) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache, the result is also handed to AudioCacheUpdater with all
                    // of the original extras, plus the cache name, key and path. If the key was
                    // not removed above, the updater's SAVED result later releases its tracking.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        if (filename == null)
                            filename = "";
                        if (fromUri == null)
                            fromUri = "";
                        if (path == null)
                            path = "";
                        // Nothing is forwarded unless the cache name, key and path are all
                        // non-empty.
                        if (!filename.isEmpty() && !fromUri.isEmpty() && !path.isEmpty()) {
                            // This isn't the active cache, so hand the update to the AudioCacheUpdater:
                            Intent i = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            i.putExtra(EXTRA_KEY, fromUri);
                            i.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if (DOWNLOADER_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.containsItem(fromUri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Takes the text after the last separator, trying '/' first and then '\\'.
                        // Example: "/x/cache/a.mp3" gives p = 7, then p++ gives 8 and "a.mp3". A
                        // path with no separator is used whole.
                        String filenameOnly = "";
                        if (path != null) {
                            int p = path.lastIndexOf('/');
                            if (p < 0)
                                p = path.lastIndexOf('\\');
                            if (p < 0) {
                                filenameOnly = path;
                            } else {
                                p++;
                                filenameOnly = path.substring(p);
                            }
                        }
                        Notification note = getNotificationBuilder().setContentText(filenameOnly)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            } else if (DOWNLOADER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.containsItem(fromUri)) {
                        // Immediately update the cache:
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Release the foreground state only for downloads we are tracking:
                        if (isCurrentCache || isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.containsItem(fromUri)) {
                        // Immediately update the cache:
                        currentCache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                        // A downloader message is passed on with the item key; otherwise a generic
                        // error is broadcast.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_ERROR);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_ERROR_MESSAGE, message);
                            intent2.putExtra(EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(intent2);
                        } else {
                            broadcastError();
                        }

                        // Release the foreground state only for downloads we are tracking:
                        if (isCurrentCache || isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused. Because the builder is shared, the text and progress set for one
     * notification carry into the next build unless overwritten; downloadItem resets only the
     * content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

}
