package com.mivorio.dev546104.app965903;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio525171 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
    /**
     * Set only when onToolbarSwatchReady receives a real color (not -1), and then used as the
     * background of the player controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and several handlers compare it with the no_track string to decide
     * whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef when the player connects, so it can still be null after
     * binding. Cleared only in onDestroy, so every use first checks it for null.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheBindPending together stop onStart from binding twice; onStop unbinds
     * when either one is set, because a bind that is still pending has already registered the
     * connection.
     */
    private boolean cacheBound;
    private boolean cacheBindPending = false;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Started again on every cache-service connection and cancelled in onStop before the cache
     * service is unbound, because the task reads the activity's service fields from its background
     * thread.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused while that managed dialog exists;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured on save and re-applied by a posted
     * scrollTo when the description is shown again; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;

    /**
     * The six trackInfo strings are filled by showTrackInfo, kept across recreation, and rendered
     * by onPrepareDialog for dialog 2, where a null or empty value hides that field's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Context-menu group 6 sets it before showDialog(3); it is
     * cleared when the fetch finishes, fails or is cancelled. Because it is saved as a Parcelable,
     * a recreated activity's progress dialog starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask infoTask;
    /**
     * Compared by hasChangedHtml with a live stream's uri: when they are equal, onPrepareDialog
     * skips the network fetch and shows empty info. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * Shared starting value for the five feature flags below, which decide which context-menu
     * entries appear and whether choosing them does anything.
     */
    private static boolean defaultsEnabled = true;

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager. It chooses between the manager path and the direct build in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready. onServiceConnected
     * and refreshList consume it, and onCreate starts it false.
     */
    private boolean startOnLoad;
    private boolean retained;  // device configuration has changed
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item has been found.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;  // whether to show the Refresh menu item
    /**
     * True while the track-info dialog is open. It is saved so the dialog can be shown again after
     * recreation, and it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. It can be replaced by the service's instance of the same
     * playlist or by one the manager has loaded, so the adapter is always re-pointed after such a
     * swap.
     */
    private Playlist playlist;

    private AdLoader cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet set; onCreate fills it from AdIdProvider, and the share fallback passes it
     * to AdIdProvider.getAppName.
     */
    int iconColor = -1;
    /**
     * permissionType and permissionTrack hold one pending set-sound request across the permission
     * dialogs and the settings round trip: type 1, 2 or 3 means ringtone, notification or alarm,
     * and -1 in either field means no request is pending.
     */
    private int permissionType = -1;
    private int permissionTrack = -1;
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * One Toast is reused so that a quick run of shuffle or repeat changes updates the same
     * message instead of queueing a new toast for each.
     */
    private Toast toast = null;
    /**
     * Both tints are replaced by applyToolbarTheme: normalTint colors the play, pause, prev and
     * next icons and the text views, and activeTint colors the shuffle and repeat indicators in
     * their default states.
     */
    private int normalTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;

    //********************************************************************************
    //**************************************************************** Initialization
    //********************************************************************************
    private boolean serviceBound = false;
    /**
     * Like cacheBindPending, it is reset only in onStop, which unbinds whenever this or
     * serviceBound is set.
     */
    private boolean bindPending = false; // Avoid bindService() called twice
    private boolean ringtoneEnabled = defaultsEnabled;
    private boolean notificationEnabled = defaultsEnabled;
    private boolean alarmEnabled = defaultsEnabled;
    private boolean shareEnabled = defaultsEnabled;
    private boolean shareMenuEnabled = defaultsEnabled;
    /**
     * Flipped by every blink tick; the value it holds when the tick runs decides the visibility
     * that tick applies.
     */
    private boolean blinkVisible = false;  // whether current time is visible
    /**
     * Created when the activity is constructed, so it posts to the main thread. Track-info results
     * and fallbacks are routed through it before they touch the dialogs.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created
    private int rotation = -1;

    /**
     * Set from the launching intent's AutoPlayTrack extra. It is used by whichever of
     * onServiceConnected or refreshList first runs with both the playlist and the service
     * available, and then reset to -1.
     */
    private int autoPlayTrack = -1;  // index of track to autoplay

    // Player connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder's serviceRef may be empty, so audioService can stay null here; the playlist
        // handoff and autoplay below run only when both it and the playlist exist.
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndTimes();

            if (audioService != null) {
                // When this playlist is paused in the service, the blink timer is started, as in
                // the Paused broadcast handler.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks simply receives this playlist, with autoplay off and
                // start index 0, ready for a later play request.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track takes precedence over startOnLoad. For example, an intent with
                // AutoPlayTrack 3 calls playTrack(3) and then resets both requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startOnLoad = false;  // Play a single requested track rather than the whole list
                }
                else if (startOnLoad) {
                    playTrack(0);
                    startOnLoad = false;
                }
            }

            // The icons are refreshed once the service exists because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        // Only the bound flag is cleared here; the audioService reference is dropped in onDestroy.
        public void onServiceDisconnected(ComponentName name) {serviceBound = false;}
    };

    /**
     * This is the gate for nearly every UI update from the service: it is true only when the
     * service holds a playlist that Playlist.isSamePlaylist matches with this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Caching
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the current cache file is selected, mergeAndDelete is called with the legacy
        // cache file name, and a CacheSyncTask is started. The task's activity field is set before
        // execute because doInBackground reads it immediately.
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(getCacheFilename());
            audioCacheService.mergeAndDelete(getLegacyCacheFilename());
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio525171.this;
            cacheTask.execute();
        }

        // Dropping cacheBound lets onStart bind again later; cacheHelper is cleared here as well.
        public void onServiceDisconnected(ComponentName name) {cacheBound = false; cacheHelper = null;}
    };

    //********************************************************************************
    //************************************************************** Blink current time
    //********************************************************************************
    private void resetBlink() {
        // Stopping the timer alone could leave the label in its hidden phase, so it is forced
        // visible at the same time.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. resetBlink stops
     * the cycle with the label visible, and the Paused state starts it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //********************************************************************************
    //******************************************************** Overrides in MivorioActivity
    //********************************************************************************
    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}

    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Audio525171_activity_title);}

    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {return false;}
    /**
     * Returns the class names from the activity_000_classes string array resource unchanged.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * One static ParentReachability serves every instance of this activity, and isParentReachable
     * queries it with the key "material".
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    //********************************************************************************
    //************************************************************** Activity overrides
    //********************************************************************************
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //********************************************************************************
    //********************************************************************************
    //**************************************************************** Audio overrides
    //********************************************************************************
    //********************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //---------------------------------------------------------------------
        //-------------------------------------------- Create broadcast manager
        //---------------------------------------------------------------------
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //---------------------------------------------------------------------
        //----------------------------------------------- Custom toolbar layout
        //---------------------------------------------------------------------
        setToolbarTitle(R.string.Audio525171_activity_title);

        //---------------------------------------------------------------------
        //---------------------------------------------------- Player view stub
        //---------------------------------------------------------------------
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is optional in the layout. With setInflatedId(View.NO_ID), the inflated root
        // keeps the id declared in music_controls, which onToolbarSwatchReady looks up.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);

            View inflated = playerStub.inflate(); // loads the ViewStub contents
            if (inflated == null) playerStub.setVisibility(View.GONE);
        }

        //---------------------------------------------------------------------
        //--------------------------------------------------------------- Player
        //---------------------------------------------------------------------
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Each control is null-checked because it exists only when the stub inflated; every one of
        // them is handled by onClick.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        //---------------------------------------------------------------------
        //-------------------------- Initialize list of playlist audio sources
        //---------------------------------------------------------------------
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not resize the list view
        // itself, so it can skip some layout work.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //---------------------------------------------------------------------
        //---------------------------------------------------- Get toolbar color
        //---------------------------------------------------------------------
        if (iconColor == -1) iconColor = AdIdProvider.getDefaultId(this);  // Ensure we have a valid color already set

        //---------------------------------------------------------------------
        //--------------------------------------------- Extract values to save
        //---------------------------------------------------------------------
        boolean restoringTrackInfo = false;
        // Restores the state written by onSaveInstanceState, with the same keys. A non-null
        // trackInfoItem means an info fetch was in progress, and that counts as restoring the
        // dialog just like ShowingTrackInfo.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status is pushed into the title view at once, and setTrackTitle also
            // stores it back into statusText.
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //---------------------------------------------------------------------
        //-------------------------------------------------- Get intent actions
        //---------------------------------------------------------------------
        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra gives -1, meaning no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startOnLoad = false;

        //---------------------------------------------------------------------
        //--------------------------------------------- Initialize playlist UI
        //---------------------------------------------------------------------
        if (Audio525171_PlaylistManager.isLoadingOrExpanding(this)) {
            // Already loading or expanding.  The loading (or expanding) completion event
            //  will be received when this activity's receiver is created in onStart().
            if (savedInstanceState == null) {
                // Not restoring. The completion broadcast will be how we get notified
                // of a change to the playlist.
                playlistExpandable = isExpandable();
                // needRefresh decides whether onCreateOptionsMenu keeps the Refresh item, so only
                // expandable playlists offer it.
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, refresh progress is shown; since the menu does not
            // exist yet, showRefreshMenu just sets progressWhenReady for onCreateOptionsMenu to
            // replay.
            if (Audio525171_PlaylistManager.isExpanding(this)) showRefreshMenu();
        }
        else {
            // Not loading or expanding.
            playlistExpandable = isExpandable();
            if (playlistExpandable) {
                needRefresh = true;

                // The max age is 0 when the track-info dialog is being shown or restored, and
                // otherwise 86,400,000 ms (24 hours). The result comes back as a PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylistFromManager((showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            }
            else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays. It uses the same key and playlist id as expandPlaylist, and the shuffle
                // and repeat modes come from the saved preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio525171/playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio525171_track_files,
                        R.array.Audio525171_track_titles,
                        R.array.Audio525171_track_descriptions,
                        R.array.Audio525171_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                // refreshList attaches the adapter. The service is not bound yet, so its autoplay
                // part is skipped and onServiceConnected handles a pending request later.
                refreshList();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //---------------------------------------------------------------------
        //----------------------------------------------------- Load ad, if any
        //---------------------------------------------------------------------
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same container.
        AdHelper.loadAd(this, contentLayout);

        //---------------------------------------------------------------------
        //------------------------------------------------ Get initial rotation
        //---------------------------------------------------------------------
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        //---------------------------------------------------------------------
        //------------------------------------------------------ Get theme color
        //---------------------------------------------------------------------
        applyToolbarTheme(-1);  // Use the toolbar theme's color until the swatch is ready
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call super.onUserLeaveHint()
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is taken from the open
     * dialog only while it is showing; otherwise the last saved value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the item lets a recreated progress dialog restart its fetch in onPrepareDialog.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Resynchronizes an expandable playlist with the manager's stored status: EXPANDED starts a
     * new expansion, SAVED reloads the file with a 24-hour max age, and any other status leaves
     * the pending broadcast to deliver the result.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio525171_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(86400000L);
            }

            // else in process of loading, saving, (or expanding)
        }
    }

    @Override
    public void onStart() {
        // Binding and receiver registration mirror onStop exactly: each is done only if not
        // already done, and onStop resets the same flags and fields, so repeated start and stop
        // cycles never register twice.
        super.onStart();

        //---------------------------------------------------------------------
        //--------------------------------------- Initialize player preferences
        //---------------------------------------------------------------------
        streamingMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected later
        // does the playlist handoff.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent startIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        //---------------------------------------------------------------------
        //---------------------------------- Register playback progress reports
        //---------------------------------------------------------------------
        if (audioReceiver == null) {
            // Receivers are unregistered while the activity is stopped, so broadcasts in that
            // period are missed; the updateSeekBarAndTimes call at the end of onStart pulls the
            // current state directly instead.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updateSeekBarAndTimes();  // Update UI from audio service
    }

    @Override
    public void onPause() {
        // Each pause stores the scroll position, player state and current track in this activity's
        // own preferences.
        super.onPause();

        saveListPosition();

        retained = false;
    }

    @Override
    public void onStop() {
        // The steps run in order: save, cancel the cache task, unbind both services, unregister
        // the receivers, stop the blink and drop view references. The task is cancelled before the
        // cache service is unbound because it keeps calling that service.
        super.onStop();

        if (playlistExpandable) {
            // A manager that is already saving or expanding is not asked to save again; expansions
            // started here ask it to save when they finish.
            if (!Audio525171_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is included because a bind still waiting for its callback has already
        // registered the connection and must be released as well.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Leaves the time label visible, so the blink cannot stop in its hidden phase.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Release service UI refs
        trackTitleView = null;
        // Nulling trackTitleView makes the next updateSeekBarAndTimes fetch the title from the
        // service again, and nulling seekBar stops progressRunnable and makes POSITION_CHANGED
        // ignored until updateSeekBarAndTimes finds the bar again.
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so that its result cannot reach a destroyed
        // activity's dialogs.
        if (infoTask != null) {infoTask.cancel(true); infoTask = null;}
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
    }

    /**
     * Managed dialogs: id 2 is the track-info view and id 3 is the fetch progress. Each is created
     * once and reused, and onPrepareDialog refreshes it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                //---------------------------------------------------------------------
                //------------------------------------------------------ Track info view
                //---------------------------------------------------------------------
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later save does not
                            // bring the dialog back after recreation.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                //---------------------------------------------------------------------
                //------------------------------------------ Get track info progress
                //---------------------------------------------------------------------
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and clears trackInfoItem,
                // so a recreated activity does not restart it; removeDialog drops the managed
                // instance.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * onPrepareDialog runs on every showDialog, so for id 2 it re-renders the current trackInfo
     * fields and for id 3 it starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                //---------------------------------------------------------------------
                //------------------------------------------------------ Track info view
                //---------------------------------------------------------------------
                if (!showingTrackInfo || trackInfoView == null) return;

                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title is replaced with the track_has_no_title string, so
                    // the title row is never hidden, unlike the other fields.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field uses the same pattern: its heading, divider and text become
                // visible together when the value is non-empty and are all set to GONE otherwise.
                if (trackInfoArtist !=  null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE);}
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum !=  null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE);}
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear !=  null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE);}
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast !=  null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE);}
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription !=  null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // calling scrollTo before layout would be limited to the old content
                        // height. The offset is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }

                break;
            }
            case 3: {
                //---------------------------------------------------------------------
                //-------------------------- Get track info task-in-progress dialog
                //---------------------------------------------------------------------
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            trackInfoItem = item;
                            ItemLoadListener listener = new ItemLoadListener(this, item);
                            ItemLoader task = new ItemLoader(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoLoadedListener2 listener = new TrackInfoLoadedListener2(this, item);
                        if (item.isAsset()) {
                            AssetInfoLoader task = new AssetInfoLoader(listener);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder; for example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3". A null or
                                // empty folder uses the uri as it is.
                                if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(filename);

                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // TrackInfoFallback is posted, so the dialog is dealt with after
                                // showDialog has returned.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            InfoTask task = new AudioMetadataTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // If no track to get info for, close the dialog and say so
                    if (handler != null) {
                        // Posting defers TrackInfoErrorRunnable until after this showDialog call
                        // has returned.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept, and remembered for showRefreshMenu, only when needRefresh is
        // set. A progress request made before the menu existed is replayed at this point.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshMenu();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the current modes in the submenus: any shuffle mode other than SEQUENTIAL checks the
     * "on" item, and the repeat modes map to the off, single and all items, with off as the
     * fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update checked status based on current playlist and save state
        MenuItem shuffleMainItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMainItem != null) {
            SubMenu shuffleMenu = shuffleMainItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = shuffleMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMainItem = menu.findItem(R.id.repeat_mode);
        if (repeatMainItem != null) {
            SubMenu repeatMenu = repeatMainItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Cases that leave handled false, including both shuffle items, also pass the item to
        // super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    // Stopping is requested through the service's own stop action, started as a
                    // service intent and not called directly.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items act, and count as handled, only when a playlist exists.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Share the playlist's current item's description
                String shareText = "";

                // When the service has a track, the share text is the listening_to message built
                // from its now-playing text (unless that text equals no_track), followed by a
                // space and the current item's uri when hasShareableUri allows it. Otherwise the
                // local playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, currentText);

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        String currentUri = trackItem.uri;
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentUri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        shareText = describeItem(trackItem);
                    }
                }

                // If nothing could be described, the share falls back to the listening_to message
                // with the app name.
                if (shareText.length() == 0) shareText = getString(R.string.listening_to, AdIdProvider.getAppName(this, iconColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before re-expanding so the reloaded list can return
                // to it; expandPlaylist also shows refresh progress.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed and a request is pending, the flow continues to the
        // storage-permission step; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // User provided permission. Try again.
                if (permissionType != -1 && permissionTrack != -1) {
                    checkPermissionAndSet(permissionType, permissionTrack);
                }
            }
            else {
                permissionType = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play always gives the service this playlist first, then starts the service's play action
        // at the local current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Prev and next are forwarded to the service only while it plays this playlist.
            // Otherwise only the local cursor moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any other mode counts
            // as on and is switched to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRowClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, since they do not
        // refer to a row.
        if (position < 0) return;

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Entries use the action as the group id and the row position as the item id, and
        // onContextItemSelected decodes them the same way. An invalid index or a missing playlist
        // gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // The track-info entry (group 6) is added only when the row has an item; a null
                // item gets the generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as judged by hasPhoneHardware; the
            // notification, alarm and share entries depend only on their flags.
            if (ringtoneEnabled && hasPhoneHardware()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);

            // The cache and player entries, each offered where its handler acts on this row
            PlaylistAdapter.addCacheAndPlayerItems(menu, position, trackItem, playlist, audioService, audioCacheService != null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by onCreateRowContextMenu, and the group id
        // selects the action.
        final int position = item.getItemId();

        boolean itemMatch = false;
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            default: {
                itemMatch = false;
                break;
            }
            // Groups 1 to 3 set a sound in two permission stages: writing system settings first
            // (requestWriteSettingsPermission when it is missing), then external storage in
            // checkPermissionAndSet, which calls setAsRingtone. The type numbers 1, 2 and 3 flow
            // through all of them unchanged.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) checkPermissionAndSet(1, position);
                    else requestWriteSettingsPermission(1, position);
                }
                itemMatch = true;
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) checkPermissionAndSet(2, position);
                    else requestWriteSettingsPermission(2, position);
                }
                itemMatch = true;
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) checkPermissionAndSet(3, position);
                    else requestWriteSettingsPermission(3, position);
                }
                itemMatch = true;
                break;
            }
            case 4: {
                // Share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String shareText = describeItem(trackItem);

                            // describeItem always wraps its result in the listening_to message,
                            // and this check supplies the app-name text when the result is still
                            // empty.
                            if (shareText.length() == 0) shareText = getString(R.string.listening_to, AdIdProvider.getAppName(this, iconColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                itemMatch = true;
                break;
            }
            case 6: {
                // Get track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Only the item is recorded here; onPrepareDialog for dialog 3 starts the
                        // matching fetch when the progress dialog is shown.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                itemMatch = true;
                break;
            }
            case 11: {
                // Start download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams are downloaded. The item's
                    // uri is the key every cache call uses.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        String itemUri = trackItem.uri;
                        boolean download = false;
                        boolean autoplay = true;

                        // Each PendingIntent gets its own request code from RequestCodes. With
                        // flags 0, a PendingIntent with the same request code and an equal intent
                        // is returned unchanged, extras included. Shared codes would let two
                        // downloads share one set of play extras.
                        int downloadRequestCode = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String title = trackItem.title;

                        // Build audio service intent for playback (after download completes)
                        Intent audioIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) audioIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_ID", itemPlaylist.id);
                        audioIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX", Audio525171_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) audioIntent.putExtra("com.mivorio.dev546104.app965903.extra.TITLE", title);

                        Intent audioLoadIntent = Audio525171_PlaylistManager.createLoadIntent(this, getPlaylistFilename());
                        audioIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), audioLoadIntent, 0));

                        PendingIntent audioPendingIntent = PendingIntent.getService(this, downloadRequestCode, audioIntent, 0);

                        if (audioPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same uri, autoplay flag and PendingIntent starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(itemUri, download, autoplay, audioPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", itemUri);
                                cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", autoplay);
                                cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                itemMatch = true;
                break;
            }
            // Group 12 caches the track with no autoplay intent attached, through a direct call or
            // a DOWNLOAD intent with autoplay set false.
            case 12: {
                // Start streaming cache
                boolean autoplay = false;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", autoplay);
                            startService(cacheIntent);
                        }
                    }
                }
                itemMatch = true;
                break;
            }
            case 13: {
                // Cancel download in progress
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                itemMatch = true;
                break;
            }
            // Groups 14 and 15 both play the row through playTrack, the same path as a row click.
            case 14:
            case 15: {
                // Play cached version
                playTrack(position);

                getEventKey();
                getActivityTitleForAnalytics();
                itemMatch = true;
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause (16) and stop (17) act only when the service plays this playlist and
                    // the row is its current index, and both turn autoplay off before the action.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                itemMatch = true;
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                itemMatch = true;
                break;
            }
            case 18: {
                // Reset playback position to 0
                boolean changed = false;
                // For the playing row, the player seeks to 0 and the stored progress is zeroed;
                // for any other row, only the stored progress is zeroed, which needs the cache
                // service. The rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                itemMatch = true;
                break;
            }
            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Deleting goes through a direct call when the cache service is bound, and
                        // through a DELETE intent with the uri otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                itemMatch = true;
                break;
            }
        }

        // Groups this handler does not recognize are passed on to super.onContextItemSelected.
        return itemMatch ? true : super.onContextItemSelected(item);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for TYPE_RINGTONE. Each failure shows a toast labeled by
     * getRingtoneTypeLabel. When all checks pass, SetRingtoneService receives the item, playlist
     * folder and type, and its results arrive as SetRingtoneReceiver broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;  // Can't set ringtones for streams
                    }

                    if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;  // Setting ringtone is limited to phone hardware
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending pair first, because the grant can arrive later in
     * onRequestPermissionsResult, which reads permissionTrack. The type doubles as the request
     * code, so codes 1 to 3 map back to the sound type.
     */
    private void checkPermissionAndSet(final int permissionType, int position) {
        this.permissionType = permissionType;
        this.permissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user confirms.

                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission; the negative button, or any other button, drops the
                // pending request.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio525171.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio525171.this.permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio525171.this.permissionType = -1;
                                Audio525171.this.permissionTrack = -1;
                                break;
                            default:
                                Audio525171.this.permissionType = -1;
                                Audio525171.this.permissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio525171.this.permissionType = -1;
                        Audio525171.this.permissionTrack = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                case 1:
                    setAsRingtone(this.permissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(this.permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(this.permissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionType = -1;
            this.permissionTrack = -1;
        }
    }

    private void requestWriteSettingsPermission(int permissionType, int position) {
        // The app needs the "write settings" permission to set ringtones
        this.permissionType = permissionType;
        this.permissionTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The system screen is opened for this package with request code 50, and
                        // onActivityResult continues the flow when the user returns.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
                        startActivityForResult(intent, 50);
                        break; }
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Reset the pending request so it doesn't fire later
                        Audio525171.this.permissionType = -1;
                        Audio525171.this.permissionTrack = -1;
                        break;
                    default:
                        // Reset the pending request so it doesn't fire later
                        Audio525171.this.permissionType = -1;
                        Audio525171.this.permissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Reset the pending request so it doesn't fire later
                Audio525171.this.permissionType = -1;
                Audio525171.this.permissionTrack = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // Below API 23 no runtime check exists, so this is true; from API 23 on,
        // Settings.System.canWrite gives the answer.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button constant it
     * is passed.
     */
    private void showConfirmDialog(final String confirmationMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(confirmationMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the storage requests from checkPermissionAndSet. An empty result array
        // (a cancelled request) does nothing; for example, code 2 with a granted result sets
        // permissionTrack as the notification sound.
        switch (requestCode) {
            case 1: // ringtone
            case 2: // notification sound
            case 3: // alarm sound
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, do the task this time
                    int type = RingtoneManager.TYPE_RINGTONE;
                    switch (requestCode) {
                        case 1: type = RingtoneManager.TYPE_RINGTONE; break;
                        case 2: type = RingtoneManager.TYPE_NOTIFICATION; break;
                        case 3: type = RingtoneManager.TYPE_ALARM; break;
                    }
                    setAsRingtone(permissionTrack, type);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, including codes handled by super.
        permissionType = -1;
        permissionTrack = -1;
    }

    //********************************************************************************
    //******************************************************************** Audio players
    //********************************************************************************

    /** Hard-coded name for audio offline cache file */
    private static String getCacheFilename() {return "audio_cache.dat";}

    /**
     * Only read when the cache service connects, where it is passed to mergeAndDelete after the
     * current cache file has been selected.
     */
    private static String getLegacyCacheFilename() {
        return "Audio525171_cache.dat";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is acted upon here
            if ("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service-update decision is made before the field is replaced, because it
            // compares the service's playlist with the old local playlist. The service is updated
            // only if it has no playlist or holds the same one.
            if ("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or already plays this one
                boolean updateServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServicePlaylist = false;
                }

                // The modes are captured before the swap and copied onto the loaded playlist, so a
                // reload never changes the user's current shuffle and repeat choice.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio525171_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncWithAudioService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load the playlist is saved again, and the current playlist is passed
                    // to the manager through setCurrentPlaylist.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndTimes();

                    // As in onServiceConnected, a service that is paused on this playlist restarts
                    // the blink.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the arrays are expanded again, and the result arrives
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service if it has none or already plays this one
                boolean updateServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateServicePlaylist = false;
                }

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio525171_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncWithAudioService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenu();
            }
            else if ("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the
                // UI here, by ending the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Translates player broadcasts into control updates. Each broadcast is ignored unless the
     * service is playing this playlist, so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update UI only when this playlist is playing
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    //
                    // Player attempting preparation, starting, seeking, or buffering
                    //
                    case Preparing: {
                        // Preparing shows the pause button, stops any blink and zeroes the seek
                        // bar and time before playback begins.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    //
                    // Player Stopped
                    //
                    case Stopped: {
                        // The seek bar may have been released in onStop, so it is looked up again
                        // before it is zeroed.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Clear any error messages
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    //
                    // Player successfully prepared
                    //
                    case Playing: {
                        // Playing re-reads duration and position and schedules progressRunnable,
                        // which restarts the once-a-second updates.
                        updateSeekBarAndTimes();  // Ensure timer restarts

                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    //
                    // Player Paused
                    //
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused starts the blink of the current time; Preparing, Stopped and
                        // Playing end it through resetBlink.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so the per-row playback state shown by the
                // adapter stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, that is, after onStop until
                // updateSeekBarAndTimes finds it again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped blanks the title, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear no longer playing state
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev546104.app965903.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll. Autoplay starts only when the service is stopped, or paused on a different
     * playlist; for example, autoPlayTrack 2 with the service paused on this same playlist plays
     * nothing but still resets the request.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525171));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service reports isStopped, or is paused on a
                // different playlist. The requested index is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no request pending there is nothing to start, and startOnLoad is already
                // false.
                if (!startOnLoad) return;

                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }
            startOnLoad = false;
        }
    }

    /**
     * The saved preference comes first: loadRepeatMode gives OFF when the key is absent and null
     * only when there is no preferences object. Only in that case do the playlist, the service,
     * and finally OFF decide.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Uses the same precedence as getRepeatMode, with SEQUENTIAL as the default when nothing is
     * stored and as the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Hands a replacement playlist object to the service while keeping the service's current
     * track. If the service holds a different playlist, nothing changes; if it holds the same
     * playlist as a different object, the index follows the service's current item.
     */
    private void syncWithAudioService(Playlist playlist) {
        if (this.audioService == null || playlist == null) return;

        Playlist cachedPlaylist = audioService.getPlaylist();
        if (cachedPlaylist != null) {
            Playlist.checkConsistency();

            if (!cachedPlaylist.isEqualTo((Object)this.playlist)) {
                if (!cachedPlaylist.isSamePlaylist(playlist)) return;

                // Maintain current track from the service's playlist
                int trackIndex = cachedPlaylist.getCurrentIndex();
                // If the service's own index no longer points at its current item, that item is
                // looked up in the new playlist, first by item and then by uri. For example, a
                // track at index 4 in the old list that now sits at index 5 becomes the current
                // index 5.
                if (trackIndex == -1 || !AudioItem.isSameTrack(cachedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    // Not the current track, look it up in the new playlist
                    AudioItem audioServiceItem = audioService.getCurrentItem();
                    if (audioServiceItem != null) {
                        trackIndex = playlist.indexOf(audioServiceItem);
                        if (trackIndex == -1) trackIndex = playlist.indexOfUri(audioServiceItem.uri);
                    }
                    else {
                        trackIndex = -1;
                    }
                }

                // An index of -1, or one outside the new list, leaves the new playlist's current
                // index as it was.
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }

            // The service's playback state is copied onto the new object, and saveListPosition
            // later stores it by name.
            playlist.playerState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * Decided by Playlist.isExpandable from the track types and files resource arrays.
     */
    private boolean isExpandable() {
        return Playlist.isExpandable(this, R.array.Audio525171_track_types, R.array.Audio525171_track_files);
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a menu created later does not show stale progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * The playlist itself goes to the manager through the static setCurrentPlaylist, not through
     * the intent, so it must be set before the service starts; only the file name travels as an
     * extra.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.action.SAVE", null, this, Audio525171_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", getPlaylistFilename());
        Audio525171_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The max age is passed straight to the manager, and the outcome returns as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFromManager(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.action.LOAD", null, this, Audio525171_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", getPlaylistFilename());
        loadIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * A track-less shell with the same key, source, modes and id as the direct build in onCreate
     * is set as the manager's current playlist. The resource ids tell the manager which arrays to
     * expand, and the result is saved and then announced as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev546104.app965903.Audio525171.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525171_PlaylistManager.class);

        // Build a playlist shell object (for its shuffle and repeat state)
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio525171/playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio525171_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525171_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525171_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525171_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525171_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", getPlaylistFilename());
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);  // Save in the background when done

        startService(expandIntent);

        showRefreshMenu();
    }

    /**
     * OFF uses the plain repeat icon with activeTint, ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS uses the plain icon; both of those end with normalTint applied after the switch.
     * An unknown mode returns early after applying activeTint itself.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = normalTint;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalTint;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL redraws the icon with activeTint; SHUFFLE keeps the current drawable and only
     * switches the tint to normalTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = normalTint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeTint;
                    break;
                case SHUFFLE:
                    color = normalTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always returns "audio_event", the lowercased type followed by "_event".
     */
    private static String getEventKey() {
        final String ACTIVITY_TYPE = "Audio";
        String itemType = ACTIVITY_TYPE.toLowerCase();

        return itemType + "_event";
    }

    /**
     * Stores the first completely visible row, using 0 when none is, together with the player
     * state name and current index, in this activity's own preferences. commit writes
     * synchronously, so the values are saved before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) firstVisibleItemIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the scroll index is applied back; the stored player state and track are not read here.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleItemIndex);
        }
    }

    /**
     * SEQUENTIAL is the default when "PLAYLIST_MODE" has never been written; setShuffleMode writes
     * the same key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String playlistMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playlistMode);
        }

        return repeatMode;
    }

    /**
     * The local playlist is reshuffled when switching to SHUFFLE. The service's playlist is
     * reshuffled only when it does not have the same tracks as the local one, so a shared playlist
     * is not shuffled twice. The mode is then saved under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // If the audio service has a playlist, also update its shuffle state
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameTracks(playlist))) audioServicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * The mode goes to the service first, then to the local playlist, the icon and the
     * "REPEAT_MODE" preference, which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * A fixed named preferences file holds the shuffle and repeat modes, separate from
     * getPreferences, which stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app965903.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A null TelephonyManager counts as phone hardware present; only PHONE_TYPE_NONE rules the
     * phone out.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * cache service gives. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * The time and title setters look up their views lazily and silently skip the update when the
     * view is absent from the layout.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state and the no_track
        // comparisons still see the newest text.
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The local current index is set first so the row shows as selected even when nothing can
     * play. Playback needs both an adapter item and the service, which is handed this playlist
     * before the PLAY intent for that index.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the title view makes the next updateSeekBarAndTimes take the title from the
            // service.
            trackTitleView = null;
            // If the connection was lost, binding is started again with the play intent.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE); // Fires updateSeekBarAndTimes() on success
            }
            else {
                updateSeekBarAndTimes();
            }
        }
    }

    /**
     * The seek bar is looked up on every call, which restores it after onStop released it.
     * Controls are active only while the service plays this playlist; otherwise everything is
     * zeroed, the title shows no_track and the blink is reset.
     */
    private void updateSeekBarAndTimes() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress is in the same units as
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when it is missing, unknown or
                    // still no_track, so an error message already on screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = "0:00";
                    // A position of -1 means the player has none yet; the bar is zeroed and the
                    // time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // The once-a-second loop is scheduled only while the service reports
                        // isPlaying, and progressRunnable keeps rescheduling itself from then on.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; progress
                        // set by code also fires this callback but is ignored by the fromUser
                        // check.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show pause only if playing and the service is playing this playlist
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Exactly one of play and pause is visible at any time.
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    //
    // Updates the seek bar and current time once a second while playing
    //
    private Runnable progressRunnable = new Runnable() {
        // Reschedules itself every 1000 ms while the service reports isPlaying. The loop ends when
        // playback stops, when audioService is null, or when seekBar has been released in onStop.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The first call creates the toast, and later calls only replace its text before showing it
     * again.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * The same file is used for loading, saving and expanding, and by the reload intent attached
     * to downloads, so every path shares one saved copy.
     */
    private static String getPlaylistFilename() {
        return "Audio525171_playlist.json";
    }

    /**
     * -1 means the toolbar theme's own color becomes normalTint; any other value is used as given.
     * activeTint is the theme's secondary text color derived from normalTint, or normalTint itself
     * when no toolbar theme is set.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalTint = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            normalTint = themeColor;
        }
        activeTint = normalTint;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), normalTint);
        }

        // play, pause, prev and next and the three text views get normalTint, while the shuffle
        // and repeat indicators get activeTint until their update methods change them.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalTint);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalTint);
        }
        ImageView previousIcon = (ImageView)findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView currentShuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (currentShuffleIndicator != null) {
            currentShuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView currentRepeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (currentRepeatIndicator != null) {
            currentRepeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
        // -1 means no swatch color, so the controls keep their background; the text color always
        // goes to applyToolbarTheme.
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    private boolean hasChangedHtml(String uri) {
        // A null uri counts as unchanged, so live streams without a uri always get empty info.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch state is cleared at once, but the dialog work is posted to the handler, so
        // results that arrive on another thread still reach the dialogs on the main thread.
        infoTask = null;
        trackInfoItem = null; // assume we won't be retried

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);  // progress

                    String shoutcastInfo;
                    // Real info is told apart from the TrackInfo2.empty() instance by reference.
                    // With a song title, the dialog title is the item title, a blank line and the
                    // song title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

                        // The stream block puts online or offline status, current and unique
                        // listeners, peak, maximum and bitrate on separate lines with the system
                        // line separator.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those fields;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share line as the title followed by the non-empty parts of artist, album and year
     * in parentheses, then the uri when it is shareable, all wrapped in the listening_to message.
     * For example, title "T", artist "A" and year "Y" give "T (A, Y)", and album "B" alone gives
     * "T (B)". With no title, the uri alone is used.
     */
    private String describeItem(AudioItem trackItem) {
        String shareText = "";
        if (trackItem != null) {
            String currentText = trackItem.title;
            if (currentText != null && currentText.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    currentText += " (";

                    if (hasArtist) {
                        currentText += artist;
                        if (hasAlbum) currentText += ", " + album;
                        if (hasYear) currentText += ", " + year;
                    }
                    else {
                        if (hasAlbum) {
                            currentText += album;
                            if (hasYear) currentText += ", " + year;
                        }
                        else {
                            if (hasYear) currentText += year;
                        }
                    }

                    currentText += ")";
                }
                shareText = currentText;

                if (trackItem.hasShareableUri()) {
                    String currentUri = trackItem.uri;
                    if (shareText.length() > 0) shareText += " ";
                    shareText += currentUri;
                }
            }
            else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it on a worker thread.
         */
        Audio525171 activity;

        @Override
        protected void onPostExecute(Object tag) {
            // The rows are redrawn on the main thread only when the pass changed something and was
            // not cancelled.
            Boolean changed = (Boolean)tag;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;

            boolean cachingEnabled;
            boolean downloadingEnabled;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                cachingEnabled = CacheSettings.isCacheEnabled();
                downloadingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each item so that onStop can end the pass
                        // early.
                        if (isCancelled()) break;

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;

                        boolean current = item.matches(currentItem);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry whose file is missing, or any pinned entry while
                            // caching is disabled, has its progress reset. An unpinned DOWNLOADED
                            // entry is marked complete again when its file exists and set back to
                            // NONE otherwise.
                            if (cacheItem.pinned) {
                                boolean validFile = cachingEnabled && activity.hasCachedFile(cacheItem.filename);
                                if (!validFile) {
                                    activity.audioCacheService.setItemComplete(uri, false);  // reset progress
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Reset caching state of incomplete file or progress of complete file
                                boolean validFile = cachingEnabled && activity.hasCachedFile(cacheItem.filename);
                                if (validFile) {
                                    activity.audioCacheService.setItemComplete(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // When auto-download is on, QUEUED entries for cacheable, non-live
                            // items are started again.
                            if (downloadingEnabled && state == CacheItem.CacheState.QUEUED) {
                                boolean startDownload = item.isCacheable() && !item.source.isLiveStream();
                                if (startDownload) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !current) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while it plays, and
                        // PAUSED while paused; any other player state leaves it as it is.
                        if (playingThisPlaylist && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                boolean validFile = cachingEnabled && activity.hasCachedFile(cacheItem.filename);
                                if (!validFile) {
                                    activity.audioCacheService.setItemComplete(uri, false);  // reset progress
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Reset caching state of incomplete file or progress of complete file
                                boolean validFile = cachingEnabled && activity.hasCachedFile(cacheItem.filename);
                                if (validFile) {
                                    activity.audioCacheService.setItemComplete(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return (changed);
        }

        @Override
        protected void onCancelled() {
        }

    }

}
