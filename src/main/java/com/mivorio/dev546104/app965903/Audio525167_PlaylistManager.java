/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences under the key STATUS, so the static helpers can
 * read progress from any context. The built playlist is kept in a static field shared with
 * getPlaylist and setPlaylist; expanding reads it and saving writes it out. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the running loader or expander while
 * the worker is still busy.
 */
package com.mivorio.dev546104.app965903;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev546104.app965903.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app965903.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio525167_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST = PREFIX + "action.CANCEL";

	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts read it to
	 * report which step failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and save; onStartCommand and onDestroy reach the current one through
	 * this field to cancel it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel request and never reset in this class, so later loads and expands handled by
	 * this instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio525167_PlaylistManager() {
		super("Audio525167_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio525167_PlaylistManager.class);
		i.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns the read playlist only when loading succeeded and the file is fresh enough;
	 * otherwise returns null with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING),
	 * or with status unchanged when the loader stops on cancel or error without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so the time spent loading is not added to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasError()) {
					// Example: loaded 1000 ms ago with a max of 86400000 counts as fresh. A
					// negative age, where lastModified is later than now, counts as stale.
					long age = now - loader.lastModified;
					// A max age of 0 or less skips this check, so any age is accepted.
					if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * commit writes before returning, so the stored status is in place before the next step runs.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string must be an exact
	 * PlaylistStatus name, since valueOf throws on anything else.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		saveStatus("STATUS", newValue);
	}

	/**
	 * Receivers get the current status name to tell which step failed; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String errorFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS", status.name());
		if(errorFilename != null) {
			intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", errorFilename);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the cancel intent arrives, rather than after
			// queued work, so it can reach a loader or expander that onHandleIntent is still
			// running.
			if(ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = PlaylistLoader.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued through super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while status is SAVING; a pending or running load is.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.State.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist newValue) {
		currentPlaylist = newValue;
	}
	
	public static String getPrefix() { return PREFIX; }

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long max_age = intent.getLongExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age);
					// A cancel counts whether it was flagged on the service, the loader or the
					// expander.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent intentLoaded = new Intent();
								intentLoaded.setAction("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers that call getPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								intentLoaded.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
								intentLoaded.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(intentLoaded);
							}
							return;
						} else {
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason left by loadPlaylist, for example STALE or
							// NOT_FOUND.
							intentNotLoaded.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS", status.name());
							intentNotLoaded.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(intentNotLoaded);
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Reached only for an empty or null filename or a cancel; the loaded and
				// not-loaded cases return earlier.
				broadcastError(filename, null);
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Expanding works on the playlist from the last load, expand or setPlaylist; with
				// none, it ends as ERROR_EXPANDING.
				Playlist source = currentPlaylist;
				if(source != null) {
					playlistId = source.id;
					int files_res_id = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before the expander is built, so a cancel that arrived earlier skips
					// the work entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if(source != null) {
						Resources resources = getResources();
						if(resources != null) {
							expander = new PlaylistExpander(source.id, source.title);
							if(expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] trackTypes = resources.getStringArray(track_types_res_id);
								// The expander starts from the source's current arrays. The
								// resource arrays are then handed to expand.
								expander.files = source.files;
								expander.titles = source.titles;
								expander.descriptions = source.descriptions;
								expander.trackTypes = source.trackTypes;
								expander.folder = source.folder;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// expand may stop on cancel; this check comes before the result is used, so a
					// playlist built after a cancel is not published.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(source);
						if(playlist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentExpanded.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intentExpanded);
						}
						// Saving runs on this same worker thread, after the expanded playlist has
						// been broadcast.
						if(save_after_expanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this point; a null playlist or filename
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME")); 
			} else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Sets SAVING again because the expand path calls this directly. Any failure, including bad
	 * arguments or an IOException, falls through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy sees this loader but skips cancelling it while status
			// is SAVING.
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
