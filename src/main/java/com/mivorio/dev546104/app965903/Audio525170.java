/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a transport bar (play, pause,
 * previous, next, shuffle, repeat, seek bar) that drives a bound AudioService. onStart binds the
 * playback service and the cache service and registers local receivers for playback, cache,
 * ringtone and playlist-manager broadcasts; onStop undoes every one of these, so all service and
 * broadcast traffic happens between the two. The playlist is built straight from resource arrays,
 * or, when expandable, loaded, expanded and saved as a JSON file by Audio525170_PlaylistManager,
 * which answers through PlaylistManagerReceiver. Shuffle and repeat modes live in a private
 * preferences file and the list scroll position in the activity's own preferences. Row context
 * menus offer track info dialogs, setting a track as ringtone, notification or alarm behind two
 * permission gates, sharing and cache actions.
 */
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The playlist adapter calls back into this activity through the two row listener interfaces;
 * transport buttons report through the View.OnClickListener.
 */
public class Audio525170 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
    /**
     * Fixed type label handed to the analytics layer in the base activity, paired with the
     * localized title returned below.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525170_activity_title);
    }

    /**
     * Name of the private SharedPreferences file that getPrefs opens; it holds only the shuffle
     * and repeat mode keys, while the list position goes to getPreferences, which is a separate
     * per-activity file.
     */
    private final static String PREFS_NAME = "com.mivorio.dev546104.app965903.AudioActivity";
    /**
     * These three keys are written by saveListPosition into the activity preferences;
     * restoreListPosition reads PLAYLIST_INDEX back.
     */
    private final static String CURRENT_TRACK = "currentTrack";
    private final static String PLAYLIST_INDEX = "listIndex";
    private final static String PLAYER_STATE = "playerState";
    /**
     * The stored value is the enum constant name, so renaming this key or the ShuffleMode
     * constants makes saved settings unreadable or makes valueOf throw in loadShuffleMode.
     */
    private final static String SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the track info dialog contents and its scroll offset, written in
     * onSaveInstanceState and read back in onCreate so an open dialog comes back after recreation.
     */
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Key under which lastBadHtml survives recreation; the stored URL keeps isNewBadHtml working
     * after a rotation.
     */
    private final static String LAST_BAD_METADATA_HTML = "LastBad7Html";
    /**
     * Key for the parcelable pendingItem; its presence in restored state means an info lookup was
     * under way, which onCreate treats like an open info dialog.
     */
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Keys for the refresh flags and the expandable flag, so the refresh indicator and menu item
     * survive recreation.
     */
    private final static String REFRESH_NEEDED = "NeedRefreshAction";
    private final static String REFRESH_RUNNING = "StartProgressWhenActionReady";
    private final static String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * URL compared by isNewBadHtml: when a live stream's URI equals it, onPrepareDialog skips the
     * ItemLoader lookup and shows the info dialog with empty info straight away.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is produced by the playlist manager service; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both a playlist and the service exist; consumed by
     * refreshList or by the playback connection, whichever gets there with both available.
     */
    private boolean autoPlayPending;
    private ImageButton playButton, pauseButton;
    /**
     * Bound cache service reference, null until cacheConnection connects; many context menu
     * actions fall back to sending intents when it is still null.
     */
    private AudioCacheService cacheService;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Guard pair for the cache binding: cacheBindPending is set before bindService returns, so a
     * second onStart cannot bind twice, and onStop unbinds when either flag is set, covering a
     * bind that has not yet connected.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Runs before each display of the options menu and ticks the submenu entry that matches the
     * current modes, so the radio checks always reflect getShuffleMode and getRepeatMode,
     * including values read from preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Starting from the off entry means a RepeatMode value not listed in the switch
                // still checks a valid entry.
                int menuItemId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                final MenuItem item = repeatMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shared by all instances; isParentReachable delegates to it with this activity and a fixed
     * key.
     */
    private static boolean initialized = true;
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names read from a resource array and handed to the base activity's parent navigation
     * logic.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 marks "not yet resolved"; onCreate fills it from AdIdProvider and the share actions pass
     * it to AdIdProvider.getAppName for fallback share text.
     */
    int appIconRes = -1;
    /**
     * Background colour from the toolbar swatch, applied to the music controls container.
     */
    private int controlsBackgroundColor;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart, which registers all four receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio525170_activity_title);
        // Swaps the stub for the controls layout; with NO_ID as inflated id the inflated root
        // keeps the id from its own layout instead of taking the stub's.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need listeners, so they stay local.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is required: it is dereferenced without a null check here and in several
        // handlers. Fixed size tells RecyclerView that adapter changes never resize the view
        // itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = AdIdProvider.getDefaultId(this);
        }

        // Becomes true when the info dialog was open or an info lookup was pending; it picks the
        // max age passed to loadPlaylist below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_METADATA_HTML);
            // A non-null pendingItem means the progress dialog was up, so the same max-age choice
            // applies as for an open info dialog.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Re-displays the last status line; setTrackTitle also stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh flags come back from state so onCreateOptionsMenu can decide whether to keep
            // the refresh item and restart its animation.
            doingRefresh = savedInstanceState.getBoolean(REFRESH_RUNNING);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // AutoPlayTrack defaults to -1, meaning no track; a value of 0 or more is played once by
        // refreshList or by the playback connection, then reset to -1.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle this instance decides the playlist source; when it is busy
        // loading or expanding, the result will arrive later as a broadcast after onStart
        // registers the receiver.
        if (!Audio525170_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio525170_track_types, R.array.Audio525170_track_files);
            // Expandable playlists are loaded from the saved JSON file: 86400000 ms is 24 × 60 ×
            // 60 × 1000, while 0 is passed when track info is being shown.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day unless track info is being shown
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable path: the playlist is built synchronously from four parallel
                // resource arrays, with the stored shuffle and repeat modes and the class name as
                // playlist id, then shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio525170/playlist_4";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio525170_track_files,
                        R.array.Audio525170_track_titles,
                        R.array.Audio525170_track_descriptions,
                        R.array.Audio525170_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // With restored state the flags already came back from the bundle, so they are
            // recomputed only on a fresh start while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                            R.array.Audio525170_track_types, R.array.Audio525170_track_files);
            }
            // An expansion in progress shows the refresh indicator; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING later hides it.
            if (Audio525170_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the display rotation at creation time.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the colour from the toolbar theme instead of using a
        // given one.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read on every start so preference changes take effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending is set before bindService so a repeated onStart does not bind again before
        // the connection callback arrives; the START action and player type extra go with the bind
        // intent.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent startIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Same guard pattern for the cache service; its connection callback starts a
        // CacheSyncTask.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all four, so registration happens once per start/stop cycle. Local broadcasts
        // reach only receivers in this process.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app965903.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringToneFilter = new IntentFilter("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET");
            ringToneFilter.addAction("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR");
            ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringToneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // If audioService is still null, as on the first start, this shows the idle state; the
        // connection callback refreshes the UI again once bound.
        updatePlaybackUi();
    }

    /**
     * Returning from the system write-settings screen: if the permission is now granted and a
     * request was remembered, the storage-permission step runs next; otherwise the remembered
     * request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingTrackIndex != -1) {
                    // The user was shown the settings screen, so try to set the item again
                    setRingtoneWithPermission(permissionRequest, pendingTrackIndex);
                }
            } else {
                // User declined permission
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First gate for ringtone actions on API 23 and above. It remembers the request type and row,
     * asks in a dialog, and on OK opens the per-app write-settings screen; the answer comes back
     * through onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Cancel, back or tapping outside
     * clears the remembered request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        permissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package data URI makes the system open the write-settings
                                // page for this app rather than the full list.
                                manageIntent.setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
                                startActivityForResult(manageIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User doesn't want to grant permission
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User doesn't want to grant permission
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second gate: storage permission. The request type doubles as the permission request code and
     * selects the ring type, so codes 1, 2 and 3 become ring types 1, 2 and 4; for example
     * REQUEST_CODE_SET_ALARM (3) ends in setRingtone(index, 4). When the permission is already
     * granted the pending fields are cleared straight away.
     */
    private void setRingtoneWithPermission(final int requestType, final int trackIndex) {
        permissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the permissionRequest field, which holds the
                                        // requestType set at the top, so the callback receives the
                                        // same request code.
                                        ActivityCompat.requestPermissions(Audio525170.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User doesn't want to grant permission
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(trackIndex, 1);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setRingtone(trackIndex, 2);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setRingtone(trackIndex, 4);
                    break;
            }
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps the three request codes back to ring types 1, 2 and 4 and acts only on a grant. Both
     * pending fields are cleared afterwards in every case, including codes passed to super, so a
     * stale row index is never reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves OK and Cancel, which is why the listeners above switch on
     * which; back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // we need to request permission for API versions 23 and above
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Decides whether the ringtone option is offered and allowed; a device whose phone type is
     * PHONE_TYPE_NONE counts as having no phone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true; // If we can't tell, assume we do have a phone
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * onStop mirrors onStart: every binding and receiver taken there is released here, so no
     * callback reaches the activity while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on the way out, except while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio525170_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled so its loops stop at the next isCancelled check;
        // onPostExecute also checks cancellation before touching the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was only requested as well, because bindService was called either
        // way; both flags are reset so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the paused-state blinking and forces the time view visible, since a blink tick may
        // have left it invisible.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropping these cached views makes later calls look them up again; a null seekBar also
        // ends the progressUpdater chain at its next run.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * Coming back to a stopped activity: an expandable playlist is re-expanded if the manager last
     * reported EXPANDED, or reloaded with the 24-hour max age if it last reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio525170_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The first fully visible row and the current track are saved on every pause, so
     * restoreListPosition can scroll back after the activity returns or is recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save current playlist position and scroll position
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Mirrors the restore code in onCreate key by key; a key added here must also be read there.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_METADATA_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is stored and onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(REFRESH_RUNNING, doingRefresh);
        outState.putBoolean(REFRESH_NEEDED, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Flags that a non-configuration instance is being kept; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancelling the info task and dropping pendingItem stops a late lookup from showing dialogs
     * on a destroyed activity; audioService is released because the binding is gone.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the "getting track info" progress
     * dialog. Each is created once here and refilled in onPrepareDialog every time it is shown, so
     * removeDialog is needed to force a fresh instance.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept because onPrepareDialog and onSaveInstanceState look up
                // its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a dismissed dialog is
                            // not reported as open in saved state.
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog aborts the lookup; removeDialog(3) discards the
                // instance so the next request builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and with the service's playback state. The activity field must be set before
     * execute, as cacheConnection does, and the task returns true when any record changed so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525170 activity;

        @Override
        protected final void onPostExecute(final Object o) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean result = (Boolean)o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Two variants of the loop: with the playback service bound it also marks the current
            // item's play state, without it only the disk reconciliation runs.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing a different playlist, AudioItem.empty() stands
                    // as the current item and isCurrentItem is combined with playingPlaylist
                    // below, so no row of this list is treated as current.
                    boolean playingPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemKey = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.containsItem(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                            // A pinned item whose file is gone, or whose cache is disabled, is
                            // marked incomplete.
                            if (cacheItem.pinned) {
                                // Has item been deleted from disk?
                                if (!(isCacheEnabled && activity.isCachedFileOnDisk(cacheItem.filename))) {
                                    activity.cacheService.setItemComplete(itemKey, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If file was removed from storage, set to NONE state
                                if (isCacheEnabled && activity.isCachedFileOnDisk(cacheItem.filename)) {
                                    activity.cacheService.setItemComplete(itemKey, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            // state comes from the record fetched above and drives the
                            // auto-download and stale-playback checks below.
                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, QUEUED items start downloading, but only
                            // cacheable items that are not live streams.
                            if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playingPlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while playing, PAUSED while
                        // paused; in any other service state its status is left as it is.
                        if (playingPlaylist && isCurrentItem) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(itemKey, playState);
                            updated = true;
                        }
                    }
                } else {
                    // No playback service: only the pinned and DOWNLOADED checks run, with the
                    // same outcomes as above.
                    int itemCount = currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemKey = item.uri;
                        if (activity.cacheService.containsItem(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemKey);
                            if (cacheItem.pinned) {
                                // Has item been deleted from disk?
                                if (isCacheEnabled && activity.isCachedFileOnDisk(cacheItem.filename)) {
                                    continue;
                                }
                                activity.cacheService.setItemComplete(itemKey, false);
                            } else {
                                // Unpinned items in any state other than DOWNLOADED are not
                                // touched in this variant.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // If file was removed from storage, set to NONE state
                                if (isCacheEnabled && activity.isCachedFileOnDisk(cacheItem.filename)) {
                                    activity.cacheService.setItemComplete(itemKey, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }
    }
    private CacheSyncTask cacheTask;

    /**
     * False without a cache service or with a null or empty filename; otherwise the cache service
     * turns the filename into a path and the file's existence decides.
     */
    private boolean isCachedFileOnDisk(final String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Fills the managed dialogs just before each display, after onCreateDialog has built them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing to fill when the info dialog is not meant to be open or was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string; the
                    // remaining five sections are hidden entirely, heading and divider included,
                    // when their text is empty.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted because the new text has not been laid out
                        // yet, so scrolling right away could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Description is the last section, so leaving the switch here is the same
                        // as reaching the final break.
                        break;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the lookup for pendingItem while the progress dialog is showing; each loader
            // later calls back through showTrackInfo.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.source.isLiveStream()) {
                        // A live stream whose URL equals lastBadHtml shows the dialog with empty
                        // info at once instead of loading the stream again.
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo2.empty());
                            break;
                        }
                        pendingItem = item;
                        final ItemLoader itemLoader = new ItemLoader(new Audio525170ItemLoadListener(this, item));
                        pendingTask = itemLoader;
                        itemLoader.execute(new String[]{item.uri});
                    } else {
                        pendingItem = item;
                        final TrackInfoListener metadataListener = new Audio525170TrackInfoLoadedListener(this, item);
                        // Assets are opened by path inside the app's assets: with folder "music"
                        // and uri "a.mp3" the path is "music/a.mp3", while a null or empty folder
                        // leaves just "a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoLoader assetLoader = new AssetInfoLoader(metadataListener);
                            pendingTask = assetLoader;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // Posted rather than called directly because the dialog is still
                                // being prepared; Audio525170TrackInfoFallback removes it.
                                if (handler != null) {
                                    handler.post(new Audio525170TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Non-asset files get their metadata from AudioMetadataTask, keyed by
                            // the item's URI.
                            final AudioMetadataTask metadataTask = new AudioMetadataTask(metadataListener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to look up the progress dialog is closed and the error is
                    // shown, posted for the same reason.
                    if (handler != null) {
                        handler.post(new Audio525170TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Transport bar clicks. Play and pause go to the service only once it is bound; previous and
     * next go to the service when it is playing this playlist, and otherwise only move the local
     * playlist cursor and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if ( view == null ) {
            return;
        }
        switch ( view.getId() ) {
            case R.id.play:
                if (audioService != null) {
                    // The service is given this playlist and the playlist's current index, or 0
                    // when there is no playlist, as the track to start.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggle shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Toggle shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Negative positions are ignored; RecyclerView reports -1 for a row that is no longer bound.
     */
    @Override
    public final void onRowClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's item id is the row position and its group id is the
     * action, which is how onContextItemSelected decodes the choice; invalid positions get no menu
     * entries.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs an actual item; a null item only changes the header.
                menu.add(INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone capability, matching the
            // check in setRingtone.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(SET_AS_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(SET_AS_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SET_AS_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and player items, each offered where its handler acts on this row.
            PlaylistAdapter.addCacheAndPlayerItems(menu, position, item, playlist, audioService, cacheService != null);
        }
    }

    /**
     * Decodes the context menu choice: the item id is the row position and the group id picks the
     * action. Every handled group returns true after its break; unknown groups, and a position of
     * -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            final int group = item.getGroupId();
            switch (group) {
                default:
                    return super.onContextItemSelected(item);

                // Ringtone, notification and alarm each pass two gates: write settings first
                // through requestWriteSettingsPermission, then storage through
                // setRingtoneWithPermission.
                case SET_AS_RINGTONE_GROUP:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                case SET_AS_NOTIFICATION_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case SET_AS_ALARM_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                        }
                    }
                    break;
                // Shares a plain-text line for the chosen row; an empty formatted string falls
                // back to the app name in the listening_to text.
                case SHARE_GROUP:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                final String listeningMessage;
                                if (nowPlaying.length() == 0) {
                                    listeningMessage = getString(R.string.listening_to, AdIdProvider.getAppName(this, appIconRes));
                                } else {
                                    listeningMessage = nowPlaying;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Remembers the row and shows the progress dialog; onPrepareDialog then starts the
                // lookup for it.
                case INFO_GROUP:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: a play intent for this row is wrapped in a PendingIntent that
                // the cache side fires once the download completes. It carries the playlist id,
                // manager prefix, title, and a nested PendingIntent that loads the saved playlist
                // file. Distinct request codes from RequestCodes.next keep the two PendingIntents
                // from being merged with each other or with earlier ones.
                case 11: { // Download and play
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            final int autoResultRequestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio525170_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio525170_PlaylistManager.createLoadIntent(this,
                                    "Audio525170_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Started when the download is complete
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, autoResultRequestCode, playIntent, 0);
                            // Bound cache service: it is called directly; unbound: the DOWNLOAD
                            // action is sent with the same autoplay intent as extras.
                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                }
                // Plain download, again only for cacheable items that are not live streams; when
                // unbound, the service is started with AUTOPLAY false.
                case 12: { // Download
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: { // Cancel download
                    if (this.playlist != null && cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track; auto-play is turned off first.
                case 16: // Pause
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart: for the current track of the service's playlist it seeks to 0 and also
                // clears the stored progress; for any other row it only clears the stored
                // progress, which needs the cache service. The list is redrawn only when something
                // was reset.
                case 18: { // Restart playback from beginning
                    if (audioService != null && this.playlist != null) {
                        boolean refreshFromService = false;
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                            }
                            refreshFromService = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                            refreshFromService = true;
                        }
                        if (refreshFromService) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the row's file from the cache, directly or through a DELETE intent when
                // the service is not bound.
                case 19: { // Remove item from cache
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false, so the
     * live-stream branch shows empty info instead of starting a loader.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Request codes 1 to 3 serve both as permission request codes and as the selector for ring
     * types 1, 2 and 4; 50 identifies the write-settings screen result.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * -1 in both fields means no ringtone request is waiting; every outcome path resets them to
     * -1.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so rapid mode toggles replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * ARGB defaults used until applyThemeColors replaces them with theme-derived colours.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Mirrors whatever setTrackTitle last displayed; it is saved in state and compared against the
     * no_track string to decide when the title may be overwritten.
     */
    private String statusText;
    /**
     * Same bind guard as for the cache: bindPending marks a bind in flight so onStart does not
     * repeat it and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches consulted both when building the row menu and again when handling a selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    private Playlist playlist;
    /**
     * Null when the menu has no refresh entry; showRefresh then only records doingRefresh so
     * onCreateOptionsMenu can start the indicator later.
     */
    private MenuItem refreshItem;
    /**
     * Phase of the blink effect; each tick shows or hides the time view and flips this flag.
     */
    private boolean titleVisible = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * doingRefresh means the refresh indicator should be running; needRefreshAction means the
     * refresh menu item is kept at all.
     */
    private boolean doingRefresh;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; saved in state and checked by
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
    private AdLoader cacheHandle;
    /**
     * Created with the thread that constructs the activity, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    /**
     * Service instance taken from the binder's reference; most playback actions check it for null
     * because it stays null until the connection callback.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int lastRotation = -1;

    /**
     * Contents of the info dialog, filled by fillTrackInfo and displayed by onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; non-null from the menu choice until showTrackInfo or a
     * cancel clears it.
     */
    AudioItem pendingItem;

    /**
     * Builds "audio_event" from the fixed type string.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Called when action bar or menu button is pressed
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Share is pinned to the action bar with its icon when enabled and removed otherwise;
        // refresh is kept only for expandable playlists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // If a refresh started before the menu existed, doingRefresh is true and the indicator is
        // started now that refreshItem is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (doingRefresh) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad once the base activity signals its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. It answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which in turn
     * triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.action.LOAD", null,
                this, Audio525170_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525170_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: a base playlist with
     * key, modes and id is set first, then the service gets the four array ids and the file name,
     * with SAVE_AFTER_EXPANDING so it writes the result itself. The refresh indicator runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent intent;
        intent = new Intent("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio525170_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio525170/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The base playlist must be set before startService, since the manager reads it through
        // the static accessor.
        Audio525170_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525170_track_files);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525170_track_titles);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525170_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525170_track_types);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525170_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * statusText is updated even when the view is missing, so the text survives until the view
     * exists or the state is saved.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time views are found lazily and cached; onStop does not clear these two.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * scroll position and handles the one-shot autoplay. autoPlayTrack takes priority over
     * autoPlayPending. Example: a service paused on this same playlist is not stopped, and
     * playingPlaylist is true, so nothing starts.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio525170);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean autoplay;
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !playingPlaylist): auto-play happens while
                // the service is active, or while it is paused on a different playlist.
                autoplay = audioService.isStopped() || audioService.isPaused() && !playingPlaylist;
                if (autoplay) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when autoplay did not happen, so it is
                // never replayed later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                autoplay = audioService.isStopped() || audioService.isPaused() && !playingPlaylist;
                if (autoplay) {
                    playTrack(0);
                }
            } else {
                // With no autoplay requested, the method ends here; the autoPlayPending flag stays
                // as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition; with nothing saved it scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; when no row is fully visible, -1 is stored as 0. commit
     * writes synchronously, so the value is on disk before the activity goes further.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service playlist yet, the new playlist is handed over as it is. Otherwise the
        // current track is carried over only when the service holds the same playlist, by
        // identity, but with different contents; a different playlist returns early, and the
        // service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service index if it still points at the item the service is
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item, then by URI. An index not found stays -1 and is not applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem trackToMatch = audioService.getCurrentItem();
                        if (trackToMatch != null) {
                            currentIndex = newPlaylist.indexOf(trackToMatch);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(trackToMatch.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state so rows show the right
                // play or pause marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the ringtone service's results; both the success and the error actions are ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies playlist manager results on the UI thread. Loaded and expanded playlists replace the
     * current one, keep the stored shuffle and repeat modes, and are passed on to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, so the service follows the new list.
                boolean serviceUsingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio525170_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded playlist is saved back right away.
                    savePlaylist();
                    if (serviceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist makes the time display blink again after
                    // the swap.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio525170_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Expanded results are not saved here, because expandPlaylist already asked
                    // the manager to save after expanding.
                    if (serviceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING needs action, stopping the
                    // refresh indicator.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when the bound service holds this activity's playlist; isSamePlaylist is the
     * playlist's own comparison.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds share text. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)"; a shareable URI is appended after a space. Without a title only the URI is
     * used. The result is always wrapped in the listening_to string, even for a null item, which
     * yields the wrapper around an empty string.
     */
    private String formatNowPlaying(final AudioItem item) {
        String nowPlaying = "";
        if ( item != null ) {
            if ( item.title != null && item.title.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean needAlbum = album != null && album.length() > 0;
                boolean needArtist = artist != null && artist.length() > 0;
                boolean needYear = year != null && year.length() > 0;
                nowPlaying = item.title;
                if ( needAlbum || needArtist || needYear ) {
                    nowPlaying += " (";
                    if ( needAlbum ) {
                        nowPlaying += album;
                        if ( needArtist ) {
                            nowPlaying += ", " + artist;
                        }
                        if ( needYear ) {
                            nowPlaying += ", " + year;
                        }
                    } else if ( needArtist ) {
                        nowPlaying += artist;
                        if ( needYear ) {
                            nowPlaying += ", " + year;
                        }
                    } else if ( needYear ) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if ( item.hasShareableUri() ) {
                    if ( nowPlaying.length() > 0 ) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if ( item.uri != null && item.uri.length() > 0 ) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background colour of -1 means none was found, so the controls keep their colour; the text
     * colour is always passed on, and -1 there makes applyThemeColors fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Resolves the two tint colours: primary comes from the argument or from the toolbar theme,
     * and secondary is derived from primary by ThemeUtils. When color is -1 and no toolbar theme
     * is set, primaryColor keeps its previous value. Primary tints the transport buttons and time
     * and title texts, secondary the shuffle and repeat indicators.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Despite its name, showPlay true means playback of this playlist is running: play is hidden
     * and pause shown. In every case exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPlay = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the controls from the service state. The seek bar is looked up again each time and
     * enabled only when the service plays this playlist; otherwise everything returns to the idle
     * "no track" state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // no status exists yet, or the status is the no_track placeholder, so an error
                    // text set earlier is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String positionText;
                    // -1 from the service means an unknown position or duration and is shown as
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        positionText = TimeFormatter.format(duration);
                    } else {
                        positionText = "0:00";
                    }
                    setTotalTime(positionText);

                    // Starts the once-a-second progress loop; progressUpdater keeps re-posting
                    // itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on every call. Only user drags seek, and only
                // while the service plays this playlist; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Used when playback stops: clears progress and time text, finding the seek bar if onStop
     * dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted with the secondary colour; SHUFFLE keeps the
     * current icon and switches the tint to the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour applied by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called after playlist or service changes so both indicators match the effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * loadShuffleMode returns null only when getPrefs returns null; an unset key yields
     * SEQUENTIAL, so the stored value normally wins over the playlist's or service's own mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same precedence as getShuffleMode: stored value first, then playlist, then service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and stores it;
     * menu callers pass a null toast text, and then no toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        saveRepeatMode(repeatMode);
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service's playlist gets the mode too,
     * and is reshuffled itself unless hasSameTracks reports it matches the local playlist, or
     * always when there is no local playlist. Turning shuffle off only changes the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        saveShuffleMode(shuffleMode);
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the constant name under SHUFFLE_MODE; commit writes synchronously.
     */
    private void saveShuffleMode(final Playlist.ShuffleMode mode) {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(SHUFFLE_MODE, mode.name());
                prefs.commit();
            }
        }
    }

    private void saveRepeatMode(final Playlist.RepeatMode mode) {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(REPEAT_MODE, mode.name());
                prefs.commit();
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        } else {
            return null;
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        } else {
            return null;
        }
    }

    /**
     * Prepares the dialog text. With real info the title becomes the item title, two line
     * separators, then the stream's song title; the shoutcast block lists online state, current
     * and unique listeners, peak, maximum and bitrate on separate lines. Info equal by reference
     * to TrackInfo2.empty(), or null, leaves only the item title. Artist, album and year are
     * always cleared.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Completion point for every info loader: it clears the pending lookup, then on the handler's
     * thread removes the progress dialog, fills the fields, resets the scroll to the top and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Self-rescheduling progress loop: every 1000 ms it copies the service position into the seek
     * bar and time label. It ends when playback stops, or when the service or seekBar is null,
     * which onStop causes by dropping seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            String positionText;
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                positionText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(currentPosition);
                positionText = "0:00";
            }
            setCurrentTime(positionText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio525170.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * The playlist is set on the manager before startService because the service reads it through
     * the static accessor rather than from the intent.
     */
    private void savePlaylist() {
        final Intent intent;
        intent = new Intent("com.mivorio.dev546104.app965903.Audio525170.PlaylistManager.action.SAVE", null,
                this, Audio525170_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525170_playlist.json");
        Audio525170_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered for cache status and error broadcasts; both are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Playback broadcasts from the service. All of them are ignored unless the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the extra is not a PlaybackState
                // name, and NullPointerException if it is missing.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the position, so the
                    // controls answer before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and blinks the time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-row play markers follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a text arriving after the
                // service stopped is blanked unless the status already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopping, metadata changes are ignored
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev546104.app965903.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * On connection the service reference is taken from the binder's weak-style reference and the
     * UI is refreshed. If the service has no tracks it adopts this playlist; if it holds the same
     * playlist, the activity switches to the service's instance so both share one object. A
     * requested autoplay then starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Set up service from activity state
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack wins over autoPlayPending; both are cleared here so neither fires
                // twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so indicators reflect the service's modes once it is
            // known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it selects and merges its cache files and then the sync
     * task runs, so the task sees the resulting records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio525170_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio525170.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Blink tick for the paused state: alternates the time view between visible and invisible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private void startTitleBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stopping also restores visibility, since the last tick may have hidden the time view.
     */
    private void stopTitleBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Track requested through the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Moves the playlist cursor, then looks the row up through the adapter; no adapter or no item
     * means nothing is played. The service gets the playlist and a play intent with the index; a
     * not-yet-bound service is also bound with the same intent, and otherwise the UI is refreshed
     * at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", index);

            // Starting the service as well as binding keeps it running after onStop unbinds.
            startService(playIntent);
            // Clearing the cached title view lets updatePlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Menu group ids that onContextItemSelected switches on; the item id carries the row position.
     */
    private final static int SET_AS_RINGTONE_GROUP = 1;
    private final static int SET_AS_NOTIFICATION_GROUP = 2;
    private final static int SET_AS_ALARM_GROUP = 3;
    private final static int SHARE_GROUP = 4;
    private final static int INFO_GROUP = 6;

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records doingRefresh
     * so onCreateOptionsMenu starts the indicator once the menu is built.
     */
    private void showRefresh() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        doingRefresh = startWhenReady;
    }

    /**
     * Collapses the indicator if present and always clears the flag, so a restored state does not
     * restart it.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        doingRefresh = false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // done marks items handled here; the shuffle entries leave it false, so the base class
        // also sees them.
        boolean done = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus a shareable URI; without a service track it formats the
                // playlist's current item; the final fallback names the app.
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AdIdProvider.getAppName(this, appIconRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(shareIntent);

                done = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
        }

        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and a phone present for ring type 1. Only then are the item, playlist folder and type handed
     * to SetRingtoneService; each failure shows its own toast.
     */
    private void setRingtone(final int trackIndex, final int ringType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem targetItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                targetItem = playlist.getItem(trackIndex);
            }
            if (targetItem != null) {
                if (targetItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhone() && ringType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM", targetItem);
                        startIntent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE", ringType);
                        startService(startIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED, so read-only or removed storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps ring types 1, 2 and 4 to their labels and throws on any other value; the callers in
     * this class pass only those three.
     */
    private String getRingtoneTypeLabel(final int ringType) {
        int resId;
        switch (ringType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringType);
        }
        return getString(resId);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Loader currently fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoTask pendingTask;

    /**
     * Content view of the info dialog, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
}
