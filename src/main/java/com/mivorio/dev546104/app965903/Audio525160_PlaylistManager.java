package com.mivorio.dev546104.app965903;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio525160_PlaylistManager extends IntentService {

	/**
	 * Preferences file that setStatus writes and readStatus reads, keyed by KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.action.CANCEL";

	private static final String BCAST_LOADED = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_NOT_LOADED = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_EXPANDED = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_SAVED = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset on this instance, so LOAD or EXPAND intents
	 * handled afterwards report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives a single service instance; getPlaylist and setPlaylist
	 * expose it to the rest of the package.
	 */
	private static Playlist currentPlaylist;


	public Audio525160_PlaylistManager() {
		super("Audio525160_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio525160_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check in loadPlaylist; the one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long beganLoading = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancelled or failed, nothing is built and the status
				// stays LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					// Age is measured from when loading began back to the file's last
					// modification. A negative age counts as stale unless maxAgeMillis <= 0.
					// Example: maxAge 86,400,000 and a file modified 7,200,000 ms earlier give
					// FRESH.
					long age = beganLoading - loader.lastModified;

					if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for a fresh playlist; a stale one leaves p
						// null.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				// Exceptions only change the status; p stays null, so the caller sends NOT_LOADED
				// carrying that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (pref != null && pref.contains(KEY_STATUS)) {
			String str = pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// Stored values come from saveStatus as enum names, which valueOf maps back.
			readStatus = PlaylistStatus.valueOf(str);
		}

		return readStatus;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.";
	}

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps the error status and broadcast below from running after
					// a successful save.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent local = new Intent();
		local.setAction(BCAST_SAVED);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(local);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent local = new Intent();
		local.setAction(BCAST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries whatever status is current, so callers set the failure status before
		// broadcasting.
		local.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			local.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(local);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; loading is cancelled
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// Read once into a local because the worker thread may replace the field between the check
		// and the cancel.
		Playlist.PlaylistExpander exp = expander;
		if (exp != null && (exp.isRunning() || exp.isPending())) {
			exp.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			long maxAge;
			String filename;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always puts 0 here, so its loads never come back as STALE.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Issue local broadcast to receivers that we've finished loading
				if (!cancelled && (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
					// LOADED publishes the playlist as currentPlaylist and sends its id.
					// NOT_LOADED sends the status: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader reported an error.
					if (playlist != null) {
						Intent local = new Intent();
						local.setAction(BCAST_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						local.putExtra(EXTRA_FILENAME, filename);
						local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(local);
					} else {
						Intent local = new Intent();
						local.setAction(BCAST_NOT_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						local.putExtra(EXTRA_STATUS, this.status.name());
						local.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(local);
					}
				} else {
					// Reached when a cancel request flagged this instance, the loader or the
					// expander.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist left by a previous load or by setPlaylist; without
				// one the request ends with ERROR_EXPANDING and no id.
				playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion also needs the boolean extra; a null filename passes
					// this check and then ends in ERROR_SAVING inside savePlaylist.
					boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// These fields are not constructor parameters, so they are copied
								// before expand runs.
								expander.folder = playlist.folder;
								expander.genre = playlist.genre;
								expander.shuffleMode = playlist.shuffleMode;

								expPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expanding because a cancel arriving on the main thread can
					// flag the expander while expand runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Notify that expansion is complete
						Intent local = new Intent();
						local.setAction(BCAST_EXPANDED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers that call getPlaylist see the
						// expanded playlist.
						currentPlaylist = expPlaylist;
						local.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
						broadcastManager.sendBroadcast(local);

						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(expPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this earlier set marks the request as
				// started before the inputs are checked.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so it can flag a
			// load or expand the worker is still running. The CANCEL intent itself is still queued
			// by super and ignored in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service also leads to onDestroy, which repeats the loader and
				// expander cancellation checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The persisted copy lets readStatus report the same status the field holds.
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
}
