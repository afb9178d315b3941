/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, and the intent
 * action picks between loading, expanding and saving. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static helpers without binding to the service. Results go out as local broadcasts that carry
 * the status name, filename or playlist id. A loaded or expanded playlist is stored in a static
 * field before its success broadcast is sent. A CANCEL intent is caught in onStartCommand on the
 * main thread, which sets a flag and cancels any active loader or expander; the worker checks
 * these after its current step returns.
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

/** Playlist handling IntentService.
 * This loads, expands and saves the playlist, reporting results through local broadcasts
 * and keeping its status in shared preferences.
 */
public class Audio525173_PlaylistManager extends IntentService
{
	/**
	 * Preferences file shared by the setStatus writer and the static getStatus reader; the status
	 * is stored under the key "STATUS" as an enum name.
	 */
	private static final String SHARED_PREFS_STRING = "com.mivorio.dev546104.app965903.Audio525173.PlaylistManager";
	
	/**
	 * Static, so getPlaylist callers can read it without a service instance; it is written on a
	 * successful load or expand, and by setPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These three are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status set; the broadcast helpers read its name from here rather
	 * than from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
		
	public Audio525173_PlaylistManager()
	{
		super("Audio525173_PlaylistManager");
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the age check, whereas a LOAD intent without this extra
	 * gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.action.LOAD", null, context, Audio525173_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);		// Do not consider age of file
		
		return intent;
	}
	
	/*
	 * try to load and create the playlist.
	 */
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Returns null on every path except a successful read. The status becomes STALE, FRESH,
		// NOT_FOUND or ERROR_LOADING. If the loader reports a cancel or an error, the status stays
		// at LOADING, which onHandleIntent set.
		PlaylistStatus loadStatus;
		Playlist playlist = null;
		
	    // Kept in a field so that a CANCEL handled on the main thread can mark this loader
	    // cancelled while load runs.
	    loader = new Playlist.PlaylistLoader();
	    if (loader == null)
	    	return playlist;

		try
		{
			// The time is taken before loading, so the time spent loading does not add to the
			// file's age.
			long currentTimeMillis = System.currentTimeMillis();
			
    		// Load the playlist
			loader.load(this, filename);
			
    		if (!loader.isCancelled() && !loader.hasError())
    		{
    			long ageMilliseconds = currentTimeMillis - loader.lastModified;
    			// Example: with maxAge 86,400,000 and a file modified 90,000,000 ms before
    			// currentTimeMillis, the age exceeds the limit, giving STALE and null. A negative
    			// age, meaning a modification time in the future, is also stale. A maxAge of 0 or
    			// less skips the check.
    			if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
    			{
    				// We found it, but it was too old. 
    				setStatus(PlaylistStatus.STALE);
    				return playlist;
    			}

				// create playlist object
				//
				playlist = loader.read(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED or stores
				// the static playlist.
				AudioService.onPlaylistLoaded(playlist);
			}
			
			// otherwise leave the status as it was before this method was called.
			return playlist;
		}
		catch (FileNotFoundException e)
		{
		    // FileNotFoundException is a subclass of IOException, so it must be caught first to
		    // get NOT_FOUND instead of ERROR_LOADING.
		    loadStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			loadStatus = PlaylistStatus.ERROR_LOADING;
		}

		
		setStatus(loadStatus);
			
		return playlist;
	}
	
	//-----------------------------------
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so this works from any component even when the service is
		// not running; the value is the last step recorded.
		PlaylistStatus loadStatus = getStatus(context);
		return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus loadStatus = getStatus(context);
		return loadStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus loadStatus = getStatus(context);
		return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
	}


	/*
	 * Get the status, reading it from the preferences (not from the member variable).
	 */
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_STRING, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			// The stored string must match a PlaylistStatus constant name, which saveStatus
			// ensures by writing name().
			loadStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return loadStatus;
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this manager, so it has to be set here before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader field holds the loader doing the save, so it is
		// left alone here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/*
	 * start/run this service.
	 * the action of the intent specifies what to do.
	 */

	@Override
	protected void onHandleIntent(Intent intent)
	{

		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is written before the filename is checked, so a missing filename moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
  				final String filename = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME");
  				// When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
  				// one day.
  				final long maxAge = intent.getLongExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if (filename != null && ! "".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked only after loadPlaylist returns. A playlist read
					// meanwhile is not stored in currentPlaylist, and CANCELLED_LOADING replaces
					// whatever status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist == null)
						{
							// Create an ERROR message and broadcast it to our receivers
							final Intent error = new Intent();
							error.setAction("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING,
							// or a LOADING left by a loader error, apart.
							error.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS", status.name());
							error.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(error);							
						}
						else
						{
							if (playlist != null)
							{
								// Create a SUCCESS message and broadcast it to our receivers
								final Intent success = new Intent();
								success.setAction("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.PLAYLIST_LOADED");
								success.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before broadcasting, so receivers
								// calling getPlaylist see the new one.
								currentPlaylist = playlist;
								success.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
								success.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(success);							
							}
						}
					}
				}
				else	// No filename specified
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}	
			}
			else if ("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expansion works on the static playlist, so a LOAD or setPlaylist must have
				// supplied one first.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = getPlaylist();
				Playlist newPlaylist = null;

				if (currentPlaylist != null)
				{
					String currentPlaylistId = currentPlaylist.id;
					// Each id is passed to getStringArray below, so each must name a string-array
					// resource.
					int filesResource = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResource = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResource = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResource = intent.getIntExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is true and the filename is not empty; a
					// null filename with the flag set reaches savePlaylist and ends as
					// ERROR_SAVING.
					boolean savePlaylistAfterExpanding = ( "".equals(filename)) ? false :	intent.getBooleanExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
 										
					// A CANCEL that arrived before this point ends the intent here, before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						newPlaylist = null;
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							// ---------- Expand the playlist ----------
							
							Resources resources = getResources();
							
							if (resources != null)
							{
								// Stored in a field so that onStartCommand and onDestroy can
								// cancel it during expand.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null)
								{
									String[] files = null;
									String[] titles = null;
									String[] descriptions = null;
									String[] trackTypes = null;
									
									files = resources.getStringArray(filesResource);
									titles = resources.getStringArray(titlesResource);
									descriptions = resources.getStringArray(descriptionsResource);
									trackTypes = resources.getStringArray(trackTypesResource);
									
									// The expander is seeded with the current playlist's folder,
									// source and track lists; the four resource arrays are then
									// passed to expand, and build yields the new playlist.
									expander.folder = currentPlaylist.folder;
									expander.source = currentPlaylist.source;
									expander.files = currentPlaylist.files;
									expander.titles = currentPlaylist.titles;
									expander.descriptions = currentPlaylist.descriptions;
									expander.trackTypes = currentPlaylist.trackTypes;
									
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
							
					// A cancel during expand is reported with the id captured before expansion.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else
					{
						if (newPlaylist == null)
						{
							// failed to expand
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
						else
						{
						
						// ---------- Tell AudioService to replace our playlist ----------
						//
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is notified before the static playlist is swapped and
						// before PLAYLIST_EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(currentPlaylist);
							
	                    if (newPlaylist != null)
	                    {
							// Create a SUCCESS message and broadcast it to our receivers
							final Intent success = new Intent();
							success.setAction("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							success.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static playlist is swapped before broadcasting, so receivers
	                        // reading getPlaylist get the expanded one.
	                        Audio525173_PlaylistManager.currentPlaylist = newPlaylist;
							success.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(success);							
	                    }
						

		                    // Save the expanded playlist if requested
	                        
		                    if (savePlaylistAfterExpanding)
	                    	{
	                    		// The save runs after the EXPANDED broadcast, so the status then
	                    		// moves on to SAVING and then SAVED or ERROR_SAVING.
	                    		savePlaylist(newPlaylist, filename);
	                    	}
						}
					}
				}
				else	// no playlist to expand
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.action.SAVE".equals(action))
			{
				// Action: SAVE
	
				setStatus(PlaylistStatus.SAVING);
					
				final String filename = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME");
	
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio525173_PlaylistManager.currentPlaylist, filename);
			}
			else if ("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.action.CANCEL".equals(action))
			{
				// Action: CANCEL
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue it behind the running work.
			if ("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}		
				
				if (expander != null)
				{
					expander.cancel();
				}	
				
		        // Stopping leads to onDestroy, which repeats the cancel checks for any loader or
		        // expander still running or pending.
		        stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist newPlaylist, String filename)
	{
		
		// Any failed guard, like a failed save, falls through to ERROR_SAVING and an error
		// broadcast.
		if (newPlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// ---------- Save the playlist ----------
				
			loader = new Playlist.PlaylistLoader(newPlaylist);
			
			if (loader == null)
				return;
			
			try
			{
				// The loader field now holds this saving loader, which is why onDestroy skips
				// cancelling it while the status is SAVING.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	    
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

    /**
     * Store the current status in memory (for convenience) and also save it in prefs.
     *  
     * @param newStatus	The new playlist status.
     */
    
    private void setStatus(PlaylistStatus newStatus)
    {
    	// The field is updated first so that broadcasts sent right after this call carry the new
    	// status.
    	status = newStatus;
    	saveStatus("STATUS", status);
    }
    

	/**
     * SAVE the new status to shared prefs.
     *  
     * @param key		the status key
     * @param status	the new value
     */
    
    private void saveStatus(String key, PlaylistStatus status)		
    {
    	SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_STRING, Context.MODE_PRIVATE);
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor ed = prefs.edit();
    		
    		if (ed != null)
    		{
    			ed.putString(key, status.name());
    			// commit writes synchronously, so a getStatus call made after setStatus returns
    			// sees the new value.
    			ed.commit();
    		}
    	}
    }


	/**
	 * Broadcast that the playlist has been saved.
	 */

	
	private void broadcastPlaylistSaved(String filename)
	{
		// Create a SAVED message and broadcast it to our receivers.
		final Intent error = new Intent();
		error.setAction("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.PLAYLIST_SAVED");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(error);							
	}
	
	/**
	 * The status name is always sent; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Create an ERROR message and broadcast it to our receivers
		final Intent error = new Intent();
		error.setAction("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			error.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(error);							
	}
	
	/**
	 * The action and broadcast strings begin with this prefix, but the extra keys use a different
	 * prefix without "Audio525173."
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.";
	}

}
