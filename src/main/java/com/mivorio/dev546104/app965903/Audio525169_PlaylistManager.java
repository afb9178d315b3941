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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio525169_PlaylistManager extends IntentService {
	
    // Intent filters;
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * All action and broadcast names share the getPrefix() string, so changing that prefix renames
     * every one of them for senders and receivers alike.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Extra data keys
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME";
    /**
     * Read with a default of 86400000 ms (24 hours) when absent; createLoadIntent stores 0, which
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app965903.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference file name; the instance methods and the static getStatus() must use the same file
     * so other components can read the status.
     */
    private static final String PREFKEY_PLAYLIST_MANAGER = "com.mivorio.dev546104.app965903.Audio525169.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist-loader
    private volatile Playlist.PlaylistLoader loader;

    // Current playlist-expander
    private volatile Playlist.PlaylistExpander expander;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Was operation cancelled?
    private volatile boolean cancelled;

    // The current playlist in use
    static private Playlist sharedPlaylist;
    
    /**
     * Max age 0 means the file is read whatever its age, because loadPlaylist only checks age when
     * the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent iServ = new Intent(ACTION_LOAD, null, context, Audio525169_PlaylistManager.class);
        iServ.putExtra(EXTRA_FILENAME, filename);
        iServ.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return iServ;
    }

    /**
     * Returns the last playlist loaded or expanded. This allows you to pass a playlist around
     * between different views without serializing it into an intent.
     */
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }

    /**
     * Sets the shared playlist.
     */
    static void setSharedPlaylist(Playlist list)
    {
    	sharedPlaylist = list;
    }

    /**
     * Get the prefix string of this service's action and broadcast names.
     */
    public static String getPrefix()
    {
    	return "com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.";
    }

    /**
     * Is the service currently expanding a playlist?
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
    	// Reads the stored status, so it reports the last saved value even after this service has
    	// stopped.
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Save the status of this service to shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
		SharedPreferences prefs = getSharedPreferences(PREFKEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	if(prefs==null)
    	{
    		return;
    	}
    	SharedPreferences.Editor editor = prefs.edit();
    	if(editor==null)
    	{
    		return;
    	}
    	editor.putString(key, value.name());
    	// commit() writes before returning, so a getStatus() call made after setStatus() sees the
    	// new value.
    	editor.commit();
    }

    /**
     * Change status and save it to shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	saveStatus(PREFKEY_STATUS, status);
    }
    
    /**
     * Get the status of this service. Returns the status string saved to shared preferences.
     * @param ctx Context from which to read the status.
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PREFKEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	if(prefs!=null)
    	{
    		if(prefs.contains(PREFKEY_STATUS))
    		{
    			// Reached only when the key exists; the default passed here is not used in that
    			// case.
    			retval = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return retval;
    }
    
    /**
     * Is the service currently loading or expanding a playlist?
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus s = getStatus(ctx);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Is the service currently saving or expanding a playlist?
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus s = getStatus(ctx);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public Audio525169_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio525169_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

    	// Cancel a running load (unless a save is in progress) and a running expansion.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    	{
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	
    	if(expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if(intent!=null)
    	{
    		String action = intent.getAction();
    		// onStartCommand runs on the main thread, while onHandleIntent handles intents one at
    		// a time on the worker thread. Checking here makes cancel take effect at once instead
    		// of waiting behind the running operation.
    		if(ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;

    			if(loader!=null)
    			{
    				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    			}
    			if(expander!=null)
    			{
    				expander.cancel();
    			}

    			// Stop the service immediately, instead of waiting for the current operation to finish.
    			stopSelf();
    		}
    	}
    	// The cancel intent is still queued; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast that a playlist was saved.
     */
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
		
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error message.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers which stage failed, e.g. CANCELLED_LOADING or
        // ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns null when the loader is cancelled or has an error (status stays LOADING), or when
     * the file is stale, missing or unreadable (STALE, NOT_FOUND, ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist retval = null;

    	loader = new Playlist.PlaylistLoader();
		if(loader!=null)
		{
			try
			{
				// Captured before open(), so age is measured from the start of the request.
				// Example: limit 86400000 ms and a file modified 25 hours earlier gives an age of
				// 90000000 ms, so the status becomes STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				boolean load = true;
				if(loader.isCancelled() || loader.hasError())
				{
					load = false;
				}

				if(load)
				{
					// See how old the file is.
					long ageMillisecs = now - loader.lastModified;
					
					// If the file is too old, or it is in the future,
					// give up on loading it.
					if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Load the playlist from the open file.
						retval = loader.read(this);
						
						// Note that the file was found and loaded from the cache.
						setStatus(PlaylistStatus.FRESH);

						// Set the playlist to be played in AudioService.
						AudioService.onPlaylistLoaded(retval);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// The file doesn't exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		
        		setStatus(PlaylistStatus.LOADING);
        		
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Extras from createLoadIntent override the 24-hour default with 0.
        		final long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// If no filename was given, report a loading error.
        		if(filename==null || "".equals(filename))
        		{
    				setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		}
        		else
        		{
        			// Try to load the playlist.
		    		Playlist playlist = loadPlaylist(filename, ageMillisecs);

		    		// Did the loading operation get cancelled in the loader while the loader was still assigned to the member field?
		    		boolean cancelled = this.cancelled || ((loader!=null) && loader.isCancelled()) || ((expander !=null) && expander.isCancelled());
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
					}
					else
					{
	    				if(playlist==null)
	    				{
		            		// Notify interested parties that the playlist was not loaded.
		            		Intent intent2 = new Intent();
		            		intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		
		                    // Tell them what happened.
		                    intent2.putExtra(EXTRA_STATUS, status.name());
		                    intent2.putExtra(EXTRA_FILENAME, filename);

		            		broadcastManager.sendBroadcast(intent2);
	    				}
	    				else
	    				{
	    					// Notify interested parties new playlist is ready.
		    				if(playlist!=null)
		    				{
			            		Intent intent2 = new Intent();
			            		intent2.setAction(BROADCAST_PLAYLIST_LOADED);
			            		intent2.addCategory(Intent.CATEGORY_DEFAULT);
			
			            		// Keep the playlist for sharing it with other components.
			            		sharedPlaylist = playlist;
			                    // Tell them what happened.
			                    intent2.putExtra(EXTRA_FILENAME, filename);
			                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            		broadcastManager.sendBroadcast(intent2);
		    				}
	    				}
					}
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	
        		setStatus(PlaylistStatus.EXPANDING);

        		// Expansion always works on the last loaded or expanded playlist, never on one
        		// named in the intent.
        		Playlist albumToExpand = sharedPlaylist;
        		if(albumToExpand==null)
        		{
        			// Nothing to expand.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
        		}
        		Playlist result = null;

        		String startingId = albumToExpand.id;
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		boolean saveAfterExpanding = false;
        		// A missing filename is null, not "", so the flag is still read; savePlaylist then
        		// rejects the null name with ERROR_SAVING.
        		if(!"".equals(filename))
        		{
        			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		}

        		// The cancelled field is checked before any resources are read, so a cancel that
        		// arrives first skips expansion.
        		if(cancelled)
        		{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            		broadcastError(null, startingId);
            		return;
        		}
        		else if(albumToExpand!=null)
        		{
    				Resources resources = getResources();
					if(resources!=null)
					{
						// Get the file list for the album to expand.
	    				expander = new Playlist.PlaylistExpander(
	    						albumToExpand.id,
	    						albumToExpand.title
	    						);
	    				if(expander!=null)
	    				{
		    				String[] fileList = resources.getStringArray(filesResId);
		    				String[] titleList = resources.getStringArray(titlesResId);
		    				String[] descriptionList = resources.getStringArray(descriptionsResId);
		    				String[] trackTypesList = resources.getStringArray(trackTypesResId);
		    				expander.artist = albumToExpand.artist;
		    				expander.description = albumToExpand.description;
		    				expander.album = albumToExpand.album;
		    				expander.imageUrl = albumToExpand.imageUrl;
		    				expander.folder = albumToExpand.folder;
		    				Playlist.PlaylistExpander e = expander.expand(fileList, titleList, descriptionList, trackTypesList);
		    				result = e.build();
	    				}
					}
        		}

        		// If the operation was cancelled while the expander was still assigned to the member field,
        		// then the expander's expansion might appear to complete. Catch that scenario first
        		// before examining the value of result.
        		if(expander!=null && expander.isCancelled())
        		{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            		broadcastError(null, startingId);
        		}
        		else if(result!=null)
        		{
    				setStatus(PlaylistStatus.EXPANDED);
            		
            		// Update the album in the audio service.
            		AudioService.onPlaylistExpanded(albumToExpand);
            		
    				if(result!=null)
    				{
	            		Intent intent2 = new Intent();
	            		intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            		intent2.addCategory(Intent.CATEGORY_DEFAULT);
	
	            		// Keep the expanded version of the album for sharing it with other components.
	            		sharedPlaylist = result;
	            		intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
	            		
	            		broadcastManager.sendBroadcast(intent2);
    				}
    				
            		// Write the expanded record to file, if desired.
            		if(saveAfterExpanding)
            		{
            			// Runs after the EXPANDED broadcast; the save reports its outcome through
            			// a separate broadcast.
            			savePlaylist(result, filename);
            		}
        		}
        		else
        		{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);

    				broadcastError(null, startingId);
        		}
            } else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever playlist is currently shared; if none, savePlaylist reports
        		// ERROR_SAVING.
        		Playlist playlist = sharedPlaylist;
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
        		savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Save a playlist, setting the status appropriately. Handles null values
     * elegantly, even if they are unexpected values.
     */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		// Don't save a bad file.
		if(playlist==null || filename==null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
		else
		{
			// Set here as well because the expand path enters with status EXPANDED; onDestroy
			// relies on SAVING to leave this loader running.
			setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field, so a later cancel or onDestroy acts on this writer.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if(loader==null)
    		{
    			return;
    		}
    		
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
			}
		}
	}
}
