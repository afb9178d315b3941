/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus
 * name in private SharedPreferences, so the static status helpers can answer for other components
 * even when no instance is running. The loaded or expanded playlist is held in a static field,
 * which expand and save read, so an expand needs an earlier successful load. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the loader or expander that the worker
 * is using.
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

public class Audio525171_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the stored status; getPrefsName returns it with a
	 * trailing dot.
	 */
	private static final String PREFSNAME = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager";
	private static final String ACTION_LOAD = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the last loaded or expanded playlist outlives the service instance and is what
	 * ACTION_SAVE and ACTION_EXPAND work on.
	 */
	private static Playlist currentPlaylist;

	public Audio525171_PlaylistManager() {
		super("Audio525171_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that matches no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE );
		if (prefs != null && prefs.contains( PREF_STATUS )) {
			String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, so it is left alone here;
		// otherwise a pending or running loader is marked CANCELLED.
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
	 * Status comes from preferences, not the instance field, so a service killed mid-load leaves
	 * LOADING stored and this keeps returning true.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus storedStatus = getStoredStatus( context );
		boolean results = (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
		return results;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus storedStatus = getStoredStatus( context );
		boolean results = ( storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING );
		return results;
	}

	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus storedStatus = getStoredStatus( context );
		boolean results = ( storedStatus == PlaylistStatus.EXPANDING );
		return results;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefsName() { return PREFSNAME + "."; }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAge > 0), unlike
	 * the one-day default used when the extra is missing.
	 */
	static Intent createLoadIntent(Context ctx, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio525171_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null && ACTION_CANCEL.equals( action )) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any checks so that isLoadingOrExpanding reports true while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loadPlaylist returns, because a cancelled loader also yields null;
				// without this a cancel would be reported as PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError( filename, null );
					return;
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent notify = new Intent();
						notify.setAction(BROADCAST_PLAYLIST_LOADED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = newPlaylist;
						notify.putExtra(EXTRA_FILENAME, filename);
						notify.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(notify);
					}
				} else {
					Intent notify = new Intent();
					notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the loader reported an error.
					notify.putExtra(EXTRA_STATUS, status.name());
					notify.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notify);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				String oldPlaylistId = oldPlaylist.id;
				// Missing ids default to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the extra set to true savePlaylist is
				// still called, rejects the null name and broadcasts an ERROR_SAVING error.
				final boolean saveAfterExpanding = ((! "".equals( filename )) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist newPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null, oldPlaylist.id );
					newPlaylist = null;
					return;
				} else {
					if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the old playlist's id and title, and the
							// lines below copy its remaining metadata so the expanded playlist
							// keeps them.
							expander = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.title );
							if (expander != null) {
								String files[] = res.getStringArray( filesResId );
								String titles[] = res.getStringArray( titlesResId );
								String descrs[] = res.getStringArray( descrsResId );
								String types[] = res.getStringArray( typesResId );
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.link = oldPlaylist.link;
								expander.folder = oldPlaylist.folder;
								newPlaylist = expander.expand( files, titles, descrs, types ).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				}
				// A cancel from onStartCommand or onDestroy during expand is only seen here, after
				// expand and build return.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null, oldPlaylistId );
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told with the old playlist, before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (newPlaylist != null) {
						Intent notify = new Intent();
						notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						notify.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(notify);
					}
					if (saveAfterExpanding) {
						// Saving runs on this same worker call, so status moves from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING before the next queued intent
						// starts.
						savePlaylist( newPlaylist, filename );
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, oldPlaylistId );
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever the static field holds; with no loaded playlist savePlaylist
				// reports ERROR_SAVING.
				savePlaylist( Audio525171_PlaylistManager.currentPlaylist, filename );
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null on cancel, loader error, stale file, missing file or I/O error; only the last
	 * three set a status, so after a cancel or loader error the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so that time spent reading does not count toward the
				// file's age.
				long msecNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					return playlist;
				}
				// Example: now 100000, lastModified 40000 gives age 60000, under a one-day maxAge
				// of 86400000, so the playlist is read and FRESH; a negative age (modified in the
				// future) counts as STALE.
				long age = msecNow - loader.lastModified;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus( PlaylistStatus.STALE );
				} else {
					playlist = loader.read(this);
					setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Success is reached only when save returns without an IOException; a null playlist, a null or
	 * empty filename, or a failed write all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals( filename )) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved( filename );
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (! success) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Updates both the instance field used in broadcasts and the stored copy read by the static
	 * helpers.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		this.status = newStatus;
		saveStatusPref( PREF_STATUS, this.status );
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved( String filename ) {
		Intent notify = new Intent();
		notify.setAction(BROADCAST_PLAYLIST_SAVED);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notify);
	}

	/**
	 * Always carries the current status name; the filename and playlist id extras are added only
	 * when non-null.
	 */
	private void broadcastError( String filename, String oldPlaylistId ) {
		Intent notify = new Intent();
		notify.setAction(BROADCAST_ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			notify.putExtra(EXTRA_FILENAME, filename);
		if (oldPlaylistId != null)
			notify.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		broadcastManager.sendBroadcast(notify);
	}

}
