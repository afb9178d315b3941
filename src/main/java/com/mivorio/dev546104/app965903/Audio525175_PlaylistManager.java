/*
 * Runs in the background to load, expand and save one playlist, handling one queued intent at a
 * time on the IntentService worker thread. Each step records a status in a volatile field and in
 * private shared preferences, so the static isLoading, isSaving and isExpanding helpers can read
 * it from other components. The current playlist lives in a static field: LOAD sets it, EXPAND
 * replaces it with the expanded version, and SAVE writes it to a file. Results and failures go out
 * as local broadcasts keyed by the action and extra prefixes. A CANCEL intent is caught in
 * onStartCommand, before it is queued, so it can reach work already running.
 */
package com.mivorio.dev546104.app965903;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio525175_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance that stops once its queue is empty and is visible
	 * to getLoadedPlaylist callers.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Name of the shared preferences file; the status is stored in it under "STATUS".
	 */
	final private static String key = "com.mivorio.dev546104.app965903.Audio525175.PlaylistManager";
	/**
	 * Default age limit, 86,400,000 ms, used when a LOAD intent has no MAX_AGE_MILLISECS extra.
	 */
	private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;

	public Audio525175_PlaylistManager() {
		super(Audio525175_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that loads the playlist from the given file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio525175_PlaylistManager.class);
		i.putExtra(getExtraKeyPrefix() + "FILENAME", filename);
		// A zero limit turns off the age check in loadPlaylist, so a file of any age is read.
		final long maxAgeMilliSecs = 0;
		i.putExtra(getExtraKeyPrefix() + "MAX_AGE_MILLISECS", maxAgeMilliSecs);
		return i;

	}

	/**
	 * Loads the playlist from the given file, unless it is older than maxAgeMilliSecs (0 means any age).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before the load, so the file's age is measured from when the
				// load began.
				final long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// Returns null without setting a status, so LOADING stays in place and
				// onHandleIntent's cancel check decides what is reported.
				if (playlistFile.isCancelled() || playlistFile.hasError()) {
					return playlist;
				}
				final long ageMillis = now - playlistFile.lastModified;
				// With a one-day limit and a file changed 25 hours ago, ageMillis is 90,000,000 >
				// 86,400,000, so the result is STALE and null. A negative age, meaning a
				// modification time in the future, also counts as stale.
				if ((maxAgeMilliSecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs))) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					// This is the only path that reads the playlist and passes it to AudioService.
					playlist = playlistFile.read(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file gets its own status. Both catch paths fall through, set the
				// status and return null.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			this.setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the last status written to preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return the action prefix for the class.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.";
	}

	/**
	 * @param playlist the playlist to set
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio525175_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * @return a key prefix to uniquely identify extras for the class.
	 */
	private static String getExtraKeyPrefix() {
		return "com.mivorio.dev546104.app965903.PlaylistManager.extra.";
	}

	/**
	 * Saves the given playlist to the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null and empty filenames are rejected before a loader is created, and the failure is
		// broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces playlistFile so onDestroy sees the saving loader. While the status is SAVING,
		// onDestroy leaves that loader alone.
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		try {
			if (playlistFile == null) {
				return;
			}
			playlistFile.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Set and write the status of the playlist manager.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final String action = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		final String prefix = getExtraKeyPrefix();
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(prefix + "FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Write the given status to preferences.
	 */
	private void writeStatus(String successKey, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(successKey, status.name());
				// commit writes synchronously, so the new status can be read through readStatus
				// once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error, with the file and playlist id if given.
	 */
	private void broadcastError(String file, String id) {
		final String action = getActionPrefix() + "broadcast.ERROR";
		final String prefix = getExtraKeyPrefix();
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(prefix + "STATUS", status.name());
		if (file != null) {
			i.putExtra(prefix + "FILENAME", file);
		}
		if (id != null) {
			i.putExtra(prefix + "PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @return true if the playlist manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if the playlist manager is loading playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
		// with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the playlist manager is saving a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/*
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Other loader work is cancelled by setting its state
		// field directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/*
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent, which is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		final String prefix = getExtraKeyPrefix();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// LOADING is set before the filename is checked, replacing whatever status a previous
			// intent left.
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(prefix + "FILENAME");
			// Falls back to one day when the extra is absent; createLoadIntent always supplies 0.
			final long maxAgeMilliSecs = intent.getLongExtra(prefix + "MAX_AGE_MILLISECS",
					ONE_DAY_MILLISECS);
			if ((filename == null) || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked first, so it is reported even when a playlist was read.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// broadcast it back
					String bcAction = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
					Intent i = new Intent();
					i.setAction(bcAction);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast, so receivers can fetch the
					// playlist with getLoadedPlaylist.
					loadedPlaylist = playlist;
					i.putExtra(prefix + "FILENAME", filename);
					i.putExtra(prefix + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// Broadcast error
				String bcAction = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
				Intent i = new Intent();
				i.setAction(bcAction);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(prefix + "STATUS", this.status.name());
				i.putExtra(prefix + "FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expands the playlist left by an earlier LOAD or by setLoadedPlaylist. If there is
			// none, the result is ERROR_EXPANDING.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			final String id = playlist.id;
			// Each ID must name a string array resource. Missing extras give 0, and getStringArray
			// throws Resources.NotFoundException for an ID it cannot find.
			final int filesResId = intent.getIntExtra(prefix + "FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(prefix + "TITLES_RES_ID", 0);
			// The durations array is read from the DESCRIPTIONS_RES_ID extra, as the key stands.
			final int durationsResId = intent.getIntExtra(prefix + "DESCRIPTIONS_RES_ID", 0);
			final int trackTypeResId = intent.getIntExtra(prefix + "TRACK_TYPES_RES_ID", 0);
			boolean saveAfterExpanding = false;
			final String filename = intent.getStringExtra(prefix + "FILENAME");
			// A null filename passes this test too, so the save flag is still read. savePlaylist
			// then rejects the null name with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(prefix + "SAVE_AFTER_EXPANDING", false);
			}
			Playlist expanded = null;
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = this.getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						final String[] paths = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] durations = res.getStringArray(durationsResId);
						final String[] trackTypes = res.getStringArray(trackTypeResId);
						// The playlist's metadata is copied to the expander so the built playlist
						// keeps it.
						expander.description = playlist.description;
						expander.folder = playlist.folder;
						expander.artist = playlist.artist;
						expander.album = playlist.album;
						expander.imageUrl = playlist.imageUrl;
						expanded = expander.expand(paths, titles, durations, trackTypes).build();
					}
				}
			}
			// A cancelled expander is reported as cancelled even if a result was built.
			if ((expander != null) && expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, id);
			} else if (expanded != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) {
					// broadcast it back
					String bcAction = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
					Intent i = new Intent();
					i.setAction(bcAction);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the static one before the broadcast, so a
					// later SAVE writes the expanded version.
					loadedPlaylist = expanded;
					i.putExtra(prefix + "PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(i);
				}
				if (saveAfterExpanding) {
					// The save sets its own statuses, so EXPANDED is overwritten by SAVED or
					// ERROR_SAVING.
					savePlaylist(expanded, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, id);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(prefix + "FILENAME");
			// A null loadedPlaylist leads to ERROR_SAVING and an error broadcast.
			savePlaylist(loadedPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/*
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread, so it can flag a loader or expander busy on the worker
			// thread. stopSelf leads to onDestroy. The CANCEL intent is still passed to super and
			// queued, where onHandleIntent ignores it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
