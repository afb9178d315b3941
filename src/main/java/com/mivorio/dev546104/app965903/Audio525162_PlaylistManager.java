/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. Each step's PlaylistStatus goes into the volatile field and into a private
 * SharedPreferences file, so other components can poll it through readStatus and the is* helpers.
 * Load checks the file's age before reading it, expand merges the current playlist with string
 * arrays from resources, and save writes a playlist through a PlaylistLoader. Results go out as
 * local broadcasts, and a loaded or expanded playlist becomes the static currentPlaylist. Cancel
 * intents are caught in onStartCommand on the main thread, so they can flag the running loader or
 * expander while onHandleIntent is busy.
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

public class Audio525162_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by both loadPlaylist and savePlaylist; onStartCommand and onDestroy cancel it by
	 * setting its state directly.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a cancel intent and never cleared, so it holds for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives service instances; set by broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio525162_PlaylistManager() {
		super("Audio525162_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
	 * its age; without the extra the one-day default applies.
	 */
	static Intent createLoadIntent(Context context, String fileName){
		Intent i=new Intent(ACTION_LOAD, null, context, Audio525162_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader ends cancelled or
	 * with an error. In the last two cases no status is set here, so it stays LOADING from
	 * onHandleIntent.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		
		PlaylistStatus errorStatus;
		loader=new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist=null;
		try {
			// Taken before load, so the age is measured from when loading started.
			long now=System.currentTimeMillis();
			loader.load(this,fileName);

			if(!loader.isCancelled()&&!loader.hasError()) {
				long loadAge=now-loader.lastModified;
				// A negative age, where the clock is behind lastModified, also counts as stale. With
				// the default 86400000 ms, a playlist loaded 90000000 ms ago is STALE.
				if(maxAgeMilliSecs>0&&(loadAge<0||loadAge>maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Reading happens only after the freshness check passes, and FRESH is stored
				// before AudioService is told.
				playlist=loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			
		} catch (FileNotFoundException e) {
			errorStatus=PlaylistStatus.NOT_FOUND;
			setStatus(errorStatus);
			// playlist is still null here, because it is assigned only when read returns.
			return playlist;
			
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus=PlaylistStatus.ERROR_LOADING;
			setStatus(errorStatus);
			return playlist;
		}
		return playlist;
		
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any Context and after the
	 * service stops; with no stored value it gives UNKNOWN. A stored name matching no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.
		getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		String statusName;
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				statusName=pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status=PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	/**
	 * This and the two helpers below reflect the last status any instance stored, which may be
	 * left over from earlier work.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStatus=readStatus(context);
		return plStatus==PlaylistStatus.SAVING||plStatus==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStatus=readStatus(context);
		return plStatus==PlaylistStatus.LOADING||plStatus==PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast methods rely on this manager, so they can run only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running work. The cancel intent still goes to super and is
		// queued, where onHandleIntent ignores it.
		if(intent!=null&&ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if(loader!=null)
				loader.state=Playlist.PlaylistLoader.State.CANCELLED;
			if(expander!=null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio525162_PlaylistManager.currentPlaylist=currentPlaylist;
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running; only loading and expanding work is cancelled on
		// destroy.
		if(status!=PlaylistStatus.SAVING) {
			if(loader!=null&&(loader.isRunning()||loader.isPending())) {
				loader.state=Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(expander!=null&&(expander.isRunning()||expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	/**
	 * Gets called on a background thread to perform any required operations
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action=intent.getAction();
			String fileName;
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName=intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name gives ERROR_LOADING; an error broadcast then carries only
				// the status, plus the name when it is empty rather than null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist=loadPlaylist(fileName, maxAgeMilliSecs);
					
					// A cancel from any source, even one arriving after the load finished, turns
					// the result into CANCELLED_LOADING, and currentPlaylist is then not replaced.
					if(!cancelled&&(loader==null||!loader.isCancelled())&&(expander==null||!expander.isCancelled())) {
						if(playlist!=null) {
							broadcastLoaded(fileName, playlist);
						} else {
							// status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING or LOADING.
							broadcastNotLoaded(status, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId;
				// A local copy, so changes to the static during expansion don't affect this run.
				Playlist plToExpand=currentPlaylist;
				Playlist expandedPl=null;
				int filesResId,titlesResId,descriptionsResId,trackTypesResId;
				if(plToExpand!=null) {
					playlistId=plToExpand.id;
					// Each id defaults to 0 when absent, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String[] files,titles,descriptions,trackTypes;
					android.content.res.Resources res;
					fileName=intent.getStringExtra(EXTRA_FILENAME);

					// A missing name still lets this be true, since "" does not equal null;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveExpandedPlaylist=!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(!cancelled) {
						if(plToExpand!=null&&(res=this.getResources())!=null){
							expander=new Playlist.PlaylistExpander(plToExpand.id, plToExpand.title);
							if(expander!=null) {
								files=res.getStringArray(filesResId);
								titles=res.getStringArray(titlesResId);
								descriptions=res.getStringArray(descriptionsResId);
								trackTypes=res.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's own entries
								// before expand takes the resource arrays.
								expander.files=plToExpand.files;
								expander.descriptions=plToExpand.descriptions;
								expander.titles=plToExpand.titles;
								expander.trackTypes=plToExpand.trackTypes;
								expander.folder=plToExpand.folder;
								expandedPl=expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plToExpand.id);
						return;
					}
					// Drop the result if expanding was cancelled meanwhile
					if((expander==null)||(!expander.isCancelled())) {
						if(expandedPl!=null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expanding, while
							// broadcastExpanded makes the expanded one current.
							AudioService.onPlaylistExpanded(plToExpand);
							broadcastExpanded(expandedPl);
							if(saveExpandedPlaylist) {
								// Saved after the expanded broadcast, so status moves EXPANDED,
								// SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPl, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing to expand without a current playlist; the error broadcast carries
					// only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName=intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or file name ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, fileName);
				
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new loader stored in the field, so onDestroy sees it and, while
	 * status is SAVING, leaves it running. Null or empty inputs and an IOException all end in
	 * ERROR_SAVING plus an error broadcast with the file name.
	 */
	private void savePlaylist(Playlist playlist,String fileName) {
		if(playlist!=null&&fileName!=null&&!"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader=new Playlist.PlaylistLoader(playlist);
			if(loader==null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the new
	 * playlist; the intent carries only its id.
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent notifyExpanded=new Intent();
		notifyExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		notifyExpanded.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist=playlist;
		notifyExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(notifyExpanded);
		
	}
	
	/**
	 * The status extra comes from the field, so callers set status first; null arguments are left
	 * out of the extras.
	 */
	private void broadcastError(String fileName,String playlistId) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName!=null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
		
	}
	
	private void broadcastNotLoaded(PlaylistStatus errorStatus,String fileName) {
		Intent notLoadedIntent=new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the reason from this extra, the name of the current status.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}
	
	private void broadcastLoaded(String fileName,Playlist playlist) {
		Intent loadedIntent=new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers reading getCurrentPlaylist see this playlist.
		currentPlaylist=playlist;
		loadedIntent.putExtra(EXTRA_FILENAME, fileName);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(loadedIntent);
	}
	
	private void broadcastSaved(final String fileName) {
		Intent savedIntent=new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		storeStatus(PREF_STATUS, status);
	}
	
	private void storeStatus(String prefName, PlaylistStatus status) {
		SharedPreferences pref=getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor;
		if(pref!=null) {
			prefEditor=pref.edit();
			if(prefEditor!=null) {
				prefEditor.putString(prefName, status.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Actions and broadcasts append to this, as in ACTION_LOAD ending in "action.LOAD";
	 * SHARED_PREF_NAME is the same string without the trailing dot.
	 */
	static final String PREFIX="com.mivorio.dev546104.app965903"+".Audio"+"525162"+".PlaylistManager"+".";
	
	static final String SHARED_PREF_NAME="com.mivorio.dev546104.app965903.Audio525162.PlaylistManager";
	
	public static final String ACTION_LOAD=PREFIX+"action.LOAD";
	static final String ACTION_EXPAND=PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE=PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL=PREFIX+"action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED=PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED=PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED=PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR=PREFIX+"broadcast.ERROR";
	
	static final long DEFAULT_MAX_AGE_MILLISECS=86400000l; // 1 day
	
	/**
	 * The key of the status within the SHARED_PREF_NAME preferences file.
	 */
	static final String PREF_STATUS="STATUS";
	
	// Extras use a prefix without the "Audio525162" part
	public static final String EXTRA_FILENAME="com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID="com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID="com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID="com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus name, which receivers can turn back with valueOf.
	 */
	public static final String EXTRA_STATUS="com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS";
}
