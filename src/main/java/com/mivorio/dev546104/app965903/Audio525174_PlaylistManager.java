/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can read the last status from any context. The loaded or expanded playlist lives in a static
 * field that the EXPAND and SAVE actions read, so EXPAND needs an earlier LOAD or
 * setCurrentPlaylist call. A CANCEL intent is handled in onStartCommand on the main thread, before
 * it is queued, so it can reach work that is already running.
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

public class Audio525174_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate; every broadcast goes through it, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio525174_PlaylistManager() {
		super("Audio525174_PlaylistManager");
	}

	/**
	 * MAX_AGE_MILLISECS is set to 0, which turns off the staleness check in loadPlaylist, so a
	 * playlist built from this intent loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String str) {
		Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.action.LOAD", null, context, Audio525174_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", str);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only if the load was not cancelled, raised no error and passed the age
	 * check; every other path returns null, and the status field then tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long baseTime) {
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage == null) {
			return null;
		}
		try {
			long duration = System.currentTimeMillis();
			this.storage.load(this, filename);
			if (this.storage.isCancelled() || this.storage.hasError()) {
				return null;
			}
			// a stored playlist older than baseTime is stale; baseTime <= 0 disables the check
			long age = duration - this.storage.lastModified;
			// With baseTime 86400000 and a file saved two hours ago, age is 7200000, which is
			// within range, so the playlist is read and marked FRESH.
			if (baseTime <= 0 || (age >= 0 && age <= baseTime)) {
				Playlist result = this.storage.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			setStatus(PlaylistStatus.STALE);
			return null;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/**
	 * Reads the status that saveStatus wrote. UNKNOWN is returned when nothing has been stored
	 * yet, because the prefs are missing or have no STATUS key.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager", Context.MODE_PRIVATE);
		return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? defaultStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING. An IOException from save falls through the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage == null) {
				return;
			}
			try {
				this.storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status and the persisted one in step; broadcastError reads the in-memory
	 * copy.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus systemStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(key, systemStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled only if it is pending or running and no save is in progress,
	 * so an in-progress save is allowed to finish. The expander is cancelled only if it is pending
	 * or running.
	 */
	@Override
	public void onDestroy() {
		if (!(this.status == PlaylistStatus.SAVING || this.storage == null || (!this.storage.isPending() && !this.storage.isRunning()))) {
			this.storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (!(this.builder == null || (!this.builder.isPending() && !this.builder.isRunning()))) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread. Each intent is handled in turn, so LOAD, EXPAND and
	 * SAVE never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast;
		String action;
		String filename;
		long longValue;
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the maximum age defaults to one day (24 × 60 × 60 × 1000
				// ms). createLoadIntent always sets 0 instead.
				longValue = intent.getLongExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadPlaylist = loadPlaylist(filename, longValue);
					// Cancellation is checked after loading, because loadPlaylist also returns
					// null when cancelled. This check reports CANCELLED_LOADING instead of a plain
					// not-loaded result.
					if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadPlaylist != null) {
						broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = loadPlaylist;
						broadcast.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					} else {
						broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						// Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell the cases apart.
						broadcast.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion starts from the static current playlist. Without an earlier load or
				// setCurrentPlaylist, control drops to the ERROR_EXPANDING path below.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. If the flag is set,
					// savePlaylist then rejects the null filename and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
					Playlist playlist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the source playlist's id and title and
							// copies its artist, album, genre, image URL and folder, so the
							// expanded playlist keeps that metadata.
							this.builder = new Playlist.PlaylistExpander(source.id, source.title);
							if (this.builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = this.builder;
								playlistExpander.artist = source.artist;
								playlistExpander.album = source.album;
								playlistExpander.genre = source.genre;
								playlistExpander.imageUrl = source.imageUrl;
								playlistExpander.folder = source.folder;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand during expand is detected here and wins over
					// any playlist that was built.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);
						if (playlist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							expandedBroadcast.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(expandedBroadcast);
						}
						// The save runs only after the expanded broadcast has gone out, so
						// receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
							return;
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				// Reached only when there was no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING itself as well; here the status changes even before the
				// filename is read.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME"));
			} else {
				"com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	/**
	 * Called on the main thread for every start request. For CANCEL it sets the flag, marks the
	 * loader cancelled, cancels the expander and stops the service, so the current worker step can
	 * notice the cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!(intent == null || !"com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.storage != null) {
				this.storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			stopSelf();
		}
		// The intent is still passed on and queued, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
