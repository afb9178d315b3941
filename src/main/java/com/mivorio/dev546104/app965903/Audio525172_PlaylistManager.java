/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time. It reports each outcome through local broadcasts and also keeps a status that
 * is persisted in shared preferences. Loading and saving go through Playlist.PlaylistLoader.
 * Expanding builds a new playlist from four string-array resources with Playlist.PlaylistExpander.
 * The static currentPlaylist is the hand-off point: a successful load or expand stores its result
 * there before broadcasting, and expand and save read from it, so a load or setPlaylist must come
 * first. Cancel requests arrive in onStartCommand on the main thread and flag the worker's loader
 * and expander, which is why those fields are volatile.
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

public class Audio525172_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors what setStatus last wrote; broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * with getPlaylist and setPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Hold the job in progress so that onStartCommand and onDestroy, running on the main thread,
	 * can cancel it. The cancelled flag is never reset in this class, so it also affects later
	 * intents handled by the same instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	static final String actionPrefix = "com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.";
	static final String extraPrefix = "com.mivorio.dev546104.app965903.PlaylistManager.";
	
	// Action passed in from Activity
	static final String actionLoad = actionPrefix + "action.LOAD";
	static final String actionExpand = actionPrefix + "action.EXPAND";
	static final String actionSave = actionPrefix + "action.SAVE";
	static final String actionCancel = actionPrefix + "action.CANCEL";
	
	// Broadcast actions sent by this service
	static final String actionPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	static final String actionPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String actionPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	static final String actionPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	static final String actionError = actionPrefix + "broadcast.ERROR";
	
	// Common extras
	static final String extraFilename = extraPrefix + "extra.FILENAME";
	static final String extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID";
	static final String extraStatus = extraPrefix + "extra.STATUS";
	static final String extraSaveAfterExpanding = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	// Extras for loading
	static final String extraMaxAgeMillisecs = extraPrefix + "extra.MAX_AGE_MILLISECS";

	// Extras for expanding
	static final String extraFilesResId = extraPrefix + "extra.FILES_RES_ID";
	static final String extraTitlesResId = extraPrefix + "extra.TITLES_RES_ID";
	static final String extraDescriptionsResId = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	static final String extraTrackTypesResId = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	
	// For status prefs
	static final String statusPrefsName = "com.mivorio.dev546104.app965903.Audio525172.PlaylistManager";
	/**
	 * The key's value is a PlaylistStatus name, which readStatus parses back with valueOf.
	 */
	static final String statusPrefName = "STATUS";
	
	public Audio525172_PlaylistManager() {
		super("Audio525172_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty filename skips the try block and falls through to
	 * ERROR_SAVING plus an error broadcast. SAVED is set before the saved broadcast, so receivers
	 * that call readStatus see it. An IOException is printed and ends in the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field; because of this, onDestroy checks the SAVING
			// status and leaves this loader uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
		
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);					
			}
			
			catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(actionPlaylistSaved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraFilename, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename and id extras are added only when they are non-null. The status extra carries
	 * the current status name, which is how receivers tell which kind of failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(actionError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraStatus, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Only the FRESH case returns a playlist. STALE, NOT_FOUND and ERROR_LOADING return null, and
	 * so does a loader that ends cancelled or with an error, in which case the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is sampled before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.lastModified;
					// A maxAgeMillisecs of zero or less turns the check off. A negative age,
					// meaning a timestamp later than now, counts as stale. Example: with a one-day
					// limit of 86,400,000 ms and a file 25 hours old, age is 90,000,000, which is
					// over the limit, so the status is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so readStatus from another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(statusPrefName, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind running work. The cancel intent still reaches onHandleIntent,
	 * which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (actionCancel.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (actionLoad.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(extraFilename);
			// The default is one day: 1000*60*60*24 = 86,400,000 ms, which fits in an int before
			// widening to long.
			long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 1000 * 60 * 60 * 24 * 1);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked first, so it wins even if a playlist was already read.
			if (cancelled || (loader != null && loader.isCancelled()) || 
												(expander != null && expander.isCancelled())) {
				// Cancelled while loading
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(actionPlaylistLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast so receivers calling
					// getPlaylist get this playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(extraFilename, filename);
					broadcastIntent.putExtra(extraPlaylistId, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(actionPlaylistNotLoaded);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader reported cancellation or an error.
				broadcastIntent.putExtra(extraStatus, status.name());
				broadcastIntent.putExtra(extraFilename, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		else if (actionExpand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistId = playlist.id;
			// Each resource id defaults to 0 when the extra is missing, so the sender must supply
			// all four.
			int filesResId = intent.getIntExtra(extraFilesResId, 0);
			int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
			int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
			int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
			String filename = intent.getStringExtra(extraFilename);
			// True when the flag is set and the filename is not empty. A null filename passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (filename == null || !"".equals(filename)) && 
					intent.getBooleanExtra(extraSaveAfterExpanding, false);
			// A cancel received earlier stops the expansion before any resource is read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander copies the current playlist's id, title and metadata; expand
					// followed by build produces a separate playlist object.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.album = playlist.album;
						expander.artist = playlist.artist;
						expander.genre = playlist.genre;
						expander.folder = playlist.folder;
						expandedPlaylist = expander.expand(files, titles, 
								descriptions, trackTypeStrings).build();
					}
				}
			}
			// Cancellation takes precedence even when a playlist was built.
			if (expander != null && expander.isCancelled()) {
				// Cancel if the expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the pre-expansion playlist, before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					// Use expanded playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(actionPlaylistExpanded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers calling getPlaylist get the
					// expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(extraPlaylistId, expandedPlaylist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs synchronously on this worker thread after the expanded broadcast,
				// so receivers get EXPANDED first and then either the saved broadcast or an error.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		else if (actionSave.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded or set, savePlaylist takes its error path.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(extraFilename);
			savePlaylist(playlist, filename);
			return;
		}
		else if (actionCancel.equals(action)) {
			return;
		}
		else {
			// Unknown action
			return;
		}

	}
	
	/**
	 * A max age of 0 turns off the staleness check, so the file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoad, null, context,
				Audio525172_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAgeMillisecs, 0l);
		return intent;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	private void writeStatusPref(String name, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(statusPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(statusPrefsName, 
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains(statusPrefName)) {
				statusName = prefs.getString(statusPrefName, statusName);
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return result;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they need no service
	 * instance; the value is whatever was last written, possibly by an earlier run.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets callers seed currentPlaylist before sending an expand or save intent.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A running or pending load or expansion is cancelled when the service is destroyed, except
	 * that the loader is left alone while the status is SAVING.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			// Cancel load
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel expansion
			expander.cancel();
		}
		super.onDestroy();
	}
}
