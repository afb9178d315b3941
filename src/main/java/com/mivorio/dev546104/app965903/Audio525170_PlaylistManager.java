/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: load, expand and
 * save requests arrive as intents, and each outcome is announced as a local broadcast. The loaded
 * or expanded playlist is kept in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist, and both expand and save act on that field, so one of those must have filled
 * it first. Each status change goes through setStatus, which updates a volatile field and commits
 * the value to shared preferences, so readStatus and its helpers can query it from outside the
 * service. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * current loader and expander while onHandleIntent may still be busy.
 */
package com.mivorio.dev546104.app965903;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio525170_PlaylistManager extends IntentService {
    /**
     * Namespace for every action string here; the broadcast actions add "broadcast." after it.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.";

    // The current playlist
    private static Playlist currentPlaylist = null;

    static final String ACTION_LOAD      = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME  = "com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_SAVE                  = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL              = ACTION_PREFIX + "action.CANCEL";
    static final String PREFERENCES_NAME = "com.mivorio.dev546104.app965903.Audio525170.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String EXTRA_STATUS = "com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent has no max-age extra;
     * createLoadIntent always puts 0, so its intents never use this default.
     */
    private static final long DEFAULT_MAX_PLAYLIST_YOUTUBE_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hours

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read or replace them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio525170_PlaylistManager() {
        super("Audio525170_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio525170_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the load is cancelled, reports an error, finds the file
     * too old, finds no file or fails with an IOException. Only the success case sets FRESH;
     * stale, missing and IO-failure cases set their own status, while a cancelled or errored
     * loader leaves the caller's LOADING status in place. The loader is stored in the field so
     * onStartCommand can cancel it mid-load.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMilliSecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus playlistStatus = null;
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // Make sure the load didn't fail or be cancelled
                if (!loader.isCancelled() && !loader.hasError()) {
                    // make sure it is not too old
                    final long ageInMilliSecs = currentTime - loader.lastModified;
                    // Example with a max age of 86,400,000: a file modified 3,600,000 ms ago is
                    // read, one modified 90,000,000 ms ago is STALE, and a negative age (modified
                    // after currentTime) is also STALE unless the max age is 0 or less.
                    if (maxAgeInMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeInMilliSecs)) {
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // and broadcasts ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                    else {
                        playlistStatus = PlaylistStatus.STALE;
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Store the current Playlist status
            if (playlistStatus != null) {
                setStatus(playlistStatus);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Get the last known status of the playlist loading
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the committed preference rather than the volatile field, so any component
     * with a Context can call them even while the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist, null file name and empty file name all skip straight to ERROR_SAVING with an
     * error broadcast; an IOException from the save lands in the same place.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps the success path from falling into the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Field first, then preferences, so the in-memory value and the stored one end up equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        // broadcast that the playlist has been saved
        Intent message = new Intent();
        message.setAction(ACTION_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast sent after
     * setStatus, and a receiver calling readStatus sees it.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent message = new Intent();
        message.setAction(ACTION_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            message.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, and it is set before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone; otherwise a pending or running load
        // is marked cancelled, and an active expander is cancelled in all cases.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; ACTION_CANCEL reaches this method too but does nothing,
     * since onStartCommand already handled it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_YOUTUBE_AGE_IN_MILLISECS);
                if (fileName != null && ! "".equals(fileName)) {
                    Playlist p = loadPlaylist(fileName, maxAgeInMilliSecs);
                    // Cancellation wins over a result: even with a non-null playlist, a cancel
                    // gives CANCELLED_LOADING and an error broadcast, and currentPlaylist is not
                    // replaced.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            // broadcast that the playlist has been loaded
                            Intent message = new Intent();
                            message.setAction(ACTION_PLAYLIST_LOADED);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist
                            Audio525170_PlaylistManager.currentPlaylist = p;
                            // Include the fileName
                            message.putExtra(EXTRA_FILENAME, fileName);
                            // Receivers get both the file name asked for and the id of the
                            // playlist that was read.
                            message.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(message);
                        }
                    }
                    else {
                        // Reached when loading returned null without a cancel; the status carried
                        // here is whatever loadPlaylist set, for example STALE or NOT_FOUND, or
                        // LOADING if the loader only flagged an error.
                        Intent message = new Intent();
                        message.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra(EXTRA_STATUS, status.name());
                        // Include the fileName
                        message.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(message);
                    }
                }
                else {
                    // A null or empty file name fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the static current playlist, not on anything in the intent
                // besides resource ids and save options.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio525170_PlaylistManager.currentPlaylist;
                String playlistId = null;
                String fileName = null;
                final int filesResId;
                final int titlesResId;
                final int descsResId;
                final int trackTypesResId;
                final boolean saveAfterExpanding;
                // Without a current playlist there is nothing to expand, so the error broadcast
                // goes out with a null playlist id.
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: flag true with a null file name gives true here, and savePlaylist
                    // then rejects the null name with ERROR_SAVING; an empty name gives false and
                    // no save is tried.
                    saveAfterExpanding = (! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                Playlist p = null;
                // First check if the thread has been stopped
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    // Load the playlist for expanding from the resources
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so onStartCommand or onDestroy can
                            // cancel it; it receives the playlist's id, title and other metadata
                            // plus four string arrays from the given resource ids.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.folder = playlist.folder;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                p = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during expansion takes precedence over any result built.
                if ((expander != null && expander.isCancelled())) {
                    // a cancel execution has been requested
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify AudioService that the Playlist has been expanded
                    AudioService.onPlaylistExpanded(playlist);

                    if (p != null) {
                        // broadcast that the playlist has been expanded
                        Intent message = new Intent();
                        // currentPlaylist is replaced by the expanded playlist before the
                        // broadcast, so later SAVE or EXPAND intents use the expanded one.
                        message.setAction(ACTION_PLAYLIST_EXPANDED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set the current playlist
                        Audio525170_PlaylistManager.currentPlaylist = p;
                        message.putExtra(EXTRA_PLAYLIST_ID, p.id);

                        broadcastManager.sendBroadcast(message);
                    }

                    // Save the expanded playlist
                    if (saveAfterExpanding) {
                        // Saving sets SAVED or ERROR_SAVING afterwards and sends its own broadcast
                        // after the expanded one.
                        savePlaylist(p, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, and saves the
                // current playlist under the file name from the intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio525170_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind queued work; cancelled is never reset, so it stays true
        // for the rest of this service instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
