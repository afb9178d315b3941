/*
 * Runs a screen that lists the tracks of one playlist, plays them through a bound AudioService and
 * tracks cached copies through a bound AudioCacheService. The playlist is either built directly
 * from resource arrays or loaded and expanded by Audio525167_PlaylistManager. Those results arrive
 * as local broadcasts, replace the shared playlist field and are then handed to the player.
 * onStart binds both services and registers four receivers, and onStop undoes each of these.
 * Shuffle and repeat modes persist in private shared preferences. Row context menus drive sound
 * setting, sharing, track info and cache actions.
 */
package com.mivorio.dev546104.app965903;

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
 * Implements the control bar click listener and the adapter's row click and row context menu
 * callbacks, so PlaylistAdapter calls back into onRowClick and onCreateRowContextMenu with a row
 * position.
 */
public class Audio525167 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.RowClickListener,
        PlaylistAdapter.RowContextMenuListener {

    /**
     * Mirrors AudioService broadcasts onto the seek bar, time labels, title and play/pause
     * buttons. Every broadcast is dropped unless the player's list is the one shown here, so a
     * player busy with another list never overwrites this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayerOnPlaylist()) {
                // this broadcast is not for us
                return;
            }
            // The state arrives as an enum name in the STATE extra; valueOf throws
            // IllegalArgumentException for a name that is not a PlaybackState constant and
            // NullPointerException when the extra is missing.
            if ("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED".equals(action)) {
                // extract what happened
                final String stateName = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);

                // react to state change
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: show its text, switch to the pause button and reset
                    // the elapsed time to zero before any position broadcast arrives.
                    case Preparing:
                        if (player != null) {
                            setTrackTitle(player.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused is the only state that starts the blinking elapsed time; the other
                    // handled states call stopTimeBlink, which also leaves the text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    // onStop clears seekBar, so it is looked up again before resetting. The title
                    // is blanked unless it already shows the no-track string, so that placeholder
                    // stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change, including unmatched ones, redraws all rows through
                // notifyDataSetChanged; recyclerView is assumed set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in SEEK_POSITION, in the same units as the seek bar maximum
                // taken from getDuration, and TimeFormatter turns it into the elapsed label.
                // Nothing happens while seekBar is null, as after onStop.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A real text while
                // the player is stopped is replaced by an empty string when the title currently
                // shows something other than the placeholder; when it shows the placeholder, the
                // new text is used as sent.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((player != null) && (player.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app965903.broadcast.ERROR".equals(action)) {
                // Only a non-null ERROR_MESSAGE replaces the title; statusText then holds the
                // error, so onSaveInstanceState keeps it across recreation.
                String error = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
        }

    }

    /**
     * Handles results of the LOAD, EXPAND and SAVE requests sent to Audio525167_PlaylistManager.
     * The new list is taken from the manager's static getPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the player has no list or
                // is on the old one, meaning the new list should follow it. Testing after the swap
                // would compare against the new list instead.
                boolean playerOnThisList = ((player != null) && ((player.getPlaylist() == null) || (player.getPlaylist().isSamePlaylist(playlist))));
                // Modes are read before the swap because getRepeatMode and getShuffleMode can fall
                // back to the current list's own fields; they are copied onto the loaded list so a
                // reload keeps the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio525167_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // replacePlaylist gives the player the new list while keeping its current
                    // track where it can be found; refreshList then rebinds the adapter, restores
                    // the scroll position and may start a pending autoplay.
                    replacePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list, with the modes just copied in, back through the
                    // manager's SAVE action to the same file.
                    savePlaylist();

                    // Sets the player's list again when it was on the old list or had none, so the
                    // player follows this screen even when replacePlaylist returned without
                    // handing it over.
                    if (playerOnThisList) {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                    }
                    updatePlayerUi();

                    // Starts blinking when the player is paused on this list, matching what a
                    // Paused broadcast does.
                    if ((player != null) && (isPlayerOnPlaylist())) {
                        AudioService.PlaybackState state = player.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, an expand request rebuilds the list from the resource arrays
                // and shows refresh progress; its result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without savePlaylist or updatePlayerUi;
                // expandPlaylist already asked the manager to save after expanding.
                boolean playerOnThisList = ((player != null) && ((player.getPlaylist() == null) || (player.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio525167_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerOnThisList) {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                    }
                }
                // Ends the progress started by expandPlaylist whether or not the manager produced
                // a list.
                stopRefreshProgress();
            } else if ("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field, so the title is untouched. STATUS holds
                // a PlaylistStatus name; ERROR_EXPANDING has handling, ending the refresh progress
                // so it does not keep running after a failed expand.
                String statusText = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shared by every instance of this screen; isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /**
     * Last custom toolbar color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Text last written through setTrackTitle, even when the title view is missing; compared with
     * the no-track string to decide whether to replace the title, and saved in the instance state.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and set to null only in onDestroy, so it can stay non-null after
     * onStop unbinds; most uses check it for null first.
     */
    private AudioService player;

    private Audio525167.AudioServiceReceiver playerReceiver;

    /**
     * cacheBindRequested is set when bindService is called and cacheBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Null until the cache connection arrives; context menu cache actions send service intents
     * instead while it is null.
     */
    private AudioCacheService cacheService;

    private Audio525167.SetRingtoneReceiver ringtoneReceiver;

    private Audio525167.PlaylistManagerReceiver playlistReceiver;
    private Audio525167.AudioCacheServiceReceiver cacheReceiver;

    /**
     * Process-local broadcast manager used for all four receivers; obtained in onCreate, before
     * onStart registers them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reconciles cache states with the playlist after each cache connection; cancelled and dropped
     * in onStop.
     */
    private Audio525167.CacheSyncTask syncTask;

    /**
     * View used to show track info.
     */
    private View trackInfoView;

    /**
     * Scroll position of track info view.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo fields feed dialog 2; showTrackInfo fills them, onSaveInstanceState keeps
     * them, and a null or empty field hides its heading, divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item for which track info is loading.
     */
    AudioItem pendingItem;

    /**
     * Asynctask for loading track info. Will be null if no load task is running.
     */
    InfoTask loadTask;

    /**
     * Compared by isNewHtml with a live stream's uri: an equal uri skips the metadata load and
     * shows empty info. Saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays mark the list as expandable; then the list goes through the
     * playlist manager, the refresh action is shown, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both player and playlist are ready; consumed by
     * onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu is built or when no refresh action is shown; startRefreshProgress
     * expands its action view as a progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress should show but the refresh item does not exist yet; onCreateOptionsMenu
     * starts the progress once the item is found. Saved across recreation.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; restored in onCreate, where it forces a playlist
     * load with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdLoader itemHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate fills it from AdIdProvider.getDefaultId, and it names
     * the app in fallback share texts.
     */
    int appNameResId = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row held while the write-settings
     * screen or storage permission request is open; -1 means nothing is held. Both are reset when
     * the request is declined, cancelled or completed.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is reused so quick mode changes replace its text instead of queueing separate
     * toasts.
     */
    private Toast toast = null;

    // 0xDFFFFFFF until a theme color is applied
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyThemeColors derives it from
     * the accent color.
     */
    private int iconColor = -536870913;

    /**
     * Same pairing as the cache flags: bindRequested marks a pending bindService, serviceBound a
     * live connection, and both gate binding in onStart and unbinding in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Flag indicating whether control of ringtone is possible
     */
    private boolean ringtoneAllowed = true;

    /**
     * Flag indicating whether control of notification sound is possible
     */
    private boolean notificationAllowed = true;

    /**
     * Flag indicating whether control of alarm sound is possible
     */
    private boolean alarmAllowed = true;

    /**
     * Controls whether the share entry is added to row menus and whether its handler acts.
     */
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share action.
     */
    private boolean shareActionVisible = true;

    /**
     * Flipped on every blinker tick; the tick shows the time when it is true and hides it when
     * false.
     */
    private boolean timeBlinkOn = false;

    /**
     * Handler for posting to UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row to start once player and playlist are ready, from the AutoPlayTrack intent extra; -1
     * means none. Cleared after the first attempt in onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Cast the IBinder and get the service instance
            ServiceBinder b = (ServiceBinder) binder;
            // The cast assumes AudioService returns a ServiceBinder; get() may yield null, which
            // the null checks on player that follow allow for.
            player = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Update the UI
            updatePlayerUi();

            // A player already paused on this list resumes the blinking time, since no Paused
            // broadcast is sent for a state that existed before binding.
            if ((player != null) && (isPlayerOnPlaylist())) {
                AudioService.PlaybackState state = player.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // Reconciles the two lists. A player with no list or an empty one is given this
            // screen's list. A player already on the same list keeps its own instance, which
            // becomes this screen's list and the adapter's, so both share one current track and
            // order. A different non-empty list is left alone.
            if (playlist != null) {
                if (player != null) {
                    Playlist newPlaylist = player.getPlaylist();
                    if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                        player.setPlaylist(playlist);
                        player.startIndex = 0;
                        player.setAutoPlay(false);

                    } else if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        player.startIndex = 0;
                        player.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                    // Pending autoplay runs only here or in refreshList, because playTrack needs a
                    // bound player; an explicit track takes precedence over autoPlayPending.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons are refreshed last, since the mode getters may fall back to the list or player
            // that was just set.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Cast the IBinder and get the service instance
            ServiceBinder b = (ServiceBinder) binder;
            // The cache is selected and the merge done before the sync task starts, so the task
            // reads cache items after both calls.
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio525167_cache.dat");

            // A fresh task runs on every connection; host must be set before execute because
            // doInBackground reads the host's fields.
            syncTask = new CacheSyncTask();
            syncTask.host = Audio525167.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            itemHolder = null;
        }
    };

    /**
     * Blinks the elapsed time text
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the elapsed time and flips the flag, so repeated ticks
                // make it blink. The Paused state starts the blinker; stopTimeBlink stops it and
                // leaves the text visible.
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Play, pause and stop go to the player as service intents built from its own action strings.
     * Prev and next go to the player only when it is on this list; otherwise they move this list's
     * current index locally without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (player != null) {
                    // Play first hands this list to the player, so it plays this list even if it
                    // had another one; the index is the list's current index, or 0 without a list.
                    player.setPlaylist(playlist);
                    player.startIndex = 0;
                    Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                    intent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (player != null) {
                    Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (player != null) {
                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without the player on this list, prev only moves the local selection and redraws
                // rows; with no list at all a toast is shown.
                if (isPlayerOnPlaylist()) {
                    Intent intent = new Intent(player.getPrevAction(), null, this, player.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayerOnPlaylist()) {
                    Intent intent = new Intent(player.getNextAction(), null, this, player.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state
                // each time.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * The menu item id carries the row position and the group id the action, as added by
     * onCreateRowContextMenu and PlaylistAdapter.addCacheAndPlayerItems. An id of -1 or an unknown
     * group goes to the superclass; every known group returns true, even when its conditions skip
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            // Context menu groups are added in onRowContextMenu and by the list adapter
            switch (item.getGroupId()) {
                case 1:     // Ringtone
                    // Sound types 1 to 3 first need write-settings access; without it the type and
                    // row are held and the system settings screen is offered, and the flow
                    // continues in onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:     // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:     // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:     // Share
                    if (shareAllowed) {
                        // Builds a plain-text share from describeItem, using the app name line
                        // when that gives an empty string. A row without an item or a missing list
                        // only shows a toast.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String message = describeItem(item1);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AdIdProvider.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:     // Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // Remembers the row in pendingItem and opens progress dialog 3;
                            // onPrepareDialog for id 3 then starts the metadata load for
                            // pendingItem.
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                // Only cacheable items that are not live streams qualify. The play intent passed
                // to the cache service as autoplayIntent carries the row, playlist id, manager
                // prefix, optional title and a pending service intent that loads
                // Audio525167_playlist.json.
                case 11:    // Download and play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && (!item1.source.isLiveStream())) {
                            // The load and play pending intents take separate codes from
                            // RequestCodes.next; PendingIntents with the same request code and an
                            // equal intent resolve to the same token.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX", Audio525167_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio525167_PlaylistManager.createLoadIntent(this, "Audio525167_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // Uses the bound cache service when there is one; otherwise sends
                                // a DOWNLOAD intent with AUTOPLAY true and the same pending
                                // intent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(item1.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:    // Cache track
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isCacheable() && (!item1.source.isLiveStream())) {
                                // When the cache service is not bound, a DOWNLOAD intent with
                                // AUTOPLAY false is sent instead of calling download.
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(item1.uri);
                                }
                            }
                        }
                    }
                    break;

                case 13:    // Cancel download
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                cacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;

                // Both play entries start the row through playTrack, the same path as a row tap.
                case 14:    // Play track
                case 15:    // Media play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:    // Pause track
                    // Pause acts only when the player is on this list and the row is its current
                    // track; startIndex and autoplay are reset before the pause action is sent.
                    if (player != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(player.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    player.startIndex = 0;
                                    player.setAutoPlay(false);

                                    Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 17:    // Stop track
                    if (player != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(player.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    player.startIndex = 0;
                                    player.setAutoPlay(false);

                                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 18:    // Media stop
                    // Rewinds rather than stops: for the player's current row on this list the
                    // player seeks to 0 and the cached progress is zeroed; for other rows only the
                    // cached progress is zeroed, which needs the cache service. Rows redraw only
                    // when something changed.
                    if (player != null) {
                        boolean needNotify = false;

                        if (playlist != null) {
                            if ((playlist.isSamePlaylist(player.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                                player.startIndex = 0;
                                player.setAutoPlay(false);
                                player.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(position), 0);
                                }
                                needNotify = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                                needNotify = true;
                            }
                            if (needNotify) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 19:    // Delete cached track
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // When the cache service is not bound, a DELETE intent is sent instead
                            // of calling deleteItem.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item1.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(item1.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the control bar and list, restores saved state, then gets the playlist. It is loaded
     * through the manager when expandable, built at once from resources otherwise, or left to a
     * manager job already running. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Get instances
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Add title
        setToolbarTitle(R.string.Audio525167_activity_title);

        // Set up playlist view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the buttons are looked up, since
        // they live in it.
        if (stub != null) {
            // Define the layout before show it
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id set in the inflated root's own layout instead of the stub's.
            stub.setInflatedId(View.NO_ID);
            // Show the layout and retrieve the inflated view
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields so updatePlayPauseButtons can toggle their visibility
        // later.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Later code uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get app name resource
        if (appNameResId == -1) {
            appNameResId = AdIdProvider.getDefaultId(this);
        }

        // Restore stuff
        boolean shoutcastInfo = false;
        // Reads the keys written by onSaveInstanceState. shoutcastInfo becomes true when the info
        // dialog was showing or an info load was in progress.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            shoutcastInfo = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shoutcastInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                // Going through setTrackTitle shows the restored title at once and keeps
                // statusText in step.
                setTrackTitle(statusText);
            }
            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a row to start once the player connects; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle this screen starts the work; otherwise it waits for the
        // manager's broadcast.
        if (!Audio525167_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525167_track_types, R.array.Audio525167_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliseconds;
                // Max age 0 after a recreation with track info open or loading, otherwise one day:
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, sent to the manager as MAX_AGE_MILLISECS.
                if (showingTrackInfo || shoutcastInfo) {
                    maxAgeMilliseconds = 0;
                } else {
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A list that is not expandable is built here from the four resource arrays, with
                // the same key, source, modes and id as expandPlaylist, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio525167/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio525167_track_files,
                        R.array.Audio525167_track_titles,
                        R.array.Audio525167_track_descriptions,
                        R.array.Audio525167_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy the flags are recomputed; after
            // recreation the restored values are kept.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio525167_track_types, R.array.Audio525167_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in flight shows the refresh progress; until the menu exists this only
            // sets refreshPending.
            boolean playlistExpanding = Audio525167_PlaylistManager.isExpanding(this);
            if (playlistExpanding) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set up window orientation tracking
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display d = wm.getDefaultDisplay();
            if (d != null) {
                lastRotation = d.getRotation();
            }
        }

        // -1 means no custom accent, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in the audio_track_info view, kept in trackInfoView for
     * onPrepareDialog; dialog 3 is the cancellable progress shown while info loads. Closing dialog
     * 2 by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:        // Show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:        // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress cancels the running load and removes dialog 3,
                        // so it is rebuilt next time; with no task running the dialog just closes.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;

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
     * Share is pinned as an always-visible action or removed. The refresh item is kept only when
     * needRefreshAction is set, and progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info load and forgets the pending item; this is the only place where
     * player is set to null.
     */
    @Override
    public void onDestroy() {
        // Clean up running requests
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        // Release the player
        player = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                handled = true;
                String shareMessage = "";
                // Prefers the player's now-playing text plus a shareable uri, then this list's
                // current item through describeItem, then the app name line. Example: text Song
                // with shareable uri U gives the listening_to string formatted with Song, a space,
                // then U.
                if ((player != null) && (player.hasTrack())) {
                    String title = player.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = player.getCurrentItem();
                    if ((item1 != null) && (item1.hasShareableUri())) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item1.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareMessage = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AdIdProvider.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                this.startActivity(shareIntent);
                break;

            case R.id.stop:
                handled = true;
                if (player != null) {
                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
                break;

            // Repeat entries count as handled only with a list present; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position, list state and current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2 the prepared view is filled from the trackInfo fields; for dialog 3 the
     * metadata load for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {     // Show track info
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // A missing title shows the no-title string rather than an empty header.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                // Artist, album, year, stream info and description share one pattern: heading,
                // divider and text are shown together when the value is non-empty and all set GONE
                // otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout with the new description;
                        // scrolling at once would use the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {     // Track Info task
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams load through ItemLoader unless isNewHtml says the uri equals
                // lastBadHtml, in which case empty info is shown at once.
                if (item.source.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    // Load stream metadata
                    pendingItem = item;
                    final ItemLoader task = new ItemLoader(new Audio525167ItemLoadListener(this, item));
                    loadTask = task;
                    task.execute(new String[]{item.uri});

                } else {
                    // Load file metadata
                    pendingItem = item;
                    TrackInfoListener infoCallback = new Audio525167TrackInfoLoadedListener(this, item);
                    // Assets open under the list's folder when it is non-empty: folder audio and
                    // uri a.mp3 give audio/a.mp3. Other items go to AudioMetadataTask with the
                    // uri.
                    if (item.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(infoCallback);
                        loadTask = assetInfoLoader;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio525167TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        AudioMetadataTask task = new AudioMetadataTask(infoCallback);
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item the error runnable is posted instead of a load.
                if (uiHandler != null) {
                    uiHandler.post(new Audio525167TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens, so they
     * follow changes made through the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(itemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed to requestPermissions by setSoundWithPermission;
     * on a grant the held row is applied with the matching RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are ringtone, notification sound and alarm sound
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Held values are cleared for every request code, including those passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list resyncs with the manager: status EXPANDED starts a new
        // expand, SAVED a load accepting data up to one day old (86,400,000 ms).
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio525167_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that a configuration change keeps the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save info
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the dialog shows;
        // otherwise no offset is written and onCreate restores 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the receivers and refreshes the controls; onStop undoes each
     * step.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService so a second onStart before the connection
        // arrives does not bind again; BIND_AUTO_CREATE creates the service for the binding if it
        // is not running.
        if (!serviceBound && !bindRequested) {
            // Bind to the audio service and make sure it's running
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app965903.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so every start and stop cycle registers it once.
        if (playerReceiver == null) {
            final IntentFilter playerFilter = new IntentFilter("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev546104.app965903.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new Audio525167.AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio525167.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Audio525167.AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio525167.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update the UI
        updatePlayerUi();
    }

    /**
     * Saves, cancels the sync task, unbinds, unregisters and resets the blinking time.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a running job does not overlap with
        // a second save.
        if ((playlistExpandable) && (!Audio525167_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds also while only a request is pending, since bindService registered the
        // connection before onServiceConnected ran.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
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

        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next title update and updatePlayerUi look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525167_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared reachability helper, with the key material, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that makes each row's cache record agree with files on disk and with the
     * player's state. It returns whether anything changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525167 host;

        @Override
        protected Object doInBackground(Object[] params) {
            // The list is read once from host, so size and items come from the same list object
            // for the whole pass.
            Playlist currentPlaylist = host.playlist;
            boolean changed = false;

            // Bring the cache states in line with the playlist and the player
            if ((currentPlaylist != null) && (host.cacheService != null)) {
                // Both settings are read once per pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (host.player != null) {
                    // True when this list is the player's list; when false, AudioItem.empty() is
                    // compared as the current item instead of the player's track.
                    boolean playlistOnScreen = currentPlaylist.isSamePlaylist(host.player.getPlaylist());
                    AudioItem currentItem = playlistOnScreen ? host.player.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int pos = 0; pos < size; ++pos) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(pos);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.matches(currentItem);
                            // File checks run only for rows that already have a cache record; rows
                            // without one can still get a playback state below.
                            if (host.cacheService.containsItem(url)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(url);
                                // A pinned entry is marked incomplete when caching is off or its
                                // file is gone. An unpinned DOWNLOADED entry is confirmed complete
                                // when caching is on and the file exists, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && host.cacheFileExists(cacheItem.filename))) {
                                        host.cacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && host.cacheFileExists(cacheItem.filename)) {
                                            host.cacheService.setItemComplete(url, true);
                                        } else {
                                            host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // prevState comes from the cacheItem fetched above, before any of
                                // the setItemComplete or setItemStatus calls.
                                CacheItem.CacheState prevState = cacheItem.state;
                                // A QUEUED record restarts its download when auto download is on.
                                // A PLAYING or STREAMING record that is no longer the player's
                                // current track on this list becomes STOPPED.
                                if ((queueEnabled) && (prevState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && (!item.source.isLiveStream())) {
                                        host.cacheService.download(item.uri);
                                    }
                                } else if (
                                        (prevState == CacheItem.CacheState.PLAYING) ||
                                        (prevState == CacheItem.CacheState.STREAMING)
                                ) {
                                    if ((!playlistOnScreen) || (!sameTrack)) {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current track on this list gets its live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; otherwise
                            // it is left as is.
                            if ((playlistOnScreen) && (sameTrack)) {
                                if (host.player.isPlaying()) {
                                    if (host.player.isStreaming()) {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (host.player.isPaused()) {
                                    host.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run and no playback states are set.
                    int size = currentPlaylist.size();
                    for (int pos = 0; pos < size; ++pos) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(pos);
                        if (item != null) {
                            String url = item.uri;
                            if (host.cacheService.containsItem(url)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && host.cacheFileExists(cacheItem.filename))) {
                                        host.cacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && host.cacheFileExists(cacheItem.filename)) {
                                            host.cacheService.setItemComplete(url, true);
                                        } else {
                                            host.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task skips the redraw, and result is the Boolean from
         * doInBackground.
         */
        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a missing service, a null or empty name, or a path that does not exist; the path
     * comes from the cache service.
     */
    private boolean cacheFileExists(String filename) {
        return (cacheService != null) &&
                (filename != null) && (filename.length() > 0) &&
                (new File(cacheService.getItemPath(filename))).exists();
    }

    /**
     * True only when player and playlist both exist and isSamePlaylist matches them; most control
     * bar updates are gated on it.
     */
    private boolean isPlayerOnPlaylist() {
        return ((player != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(player.getPlaylist())));
    }

    /**
     * Below API 23 no runtime grant is needed, so the result is true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Get access to system settings
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Holds the sound type and row, then asks for confirmation. OK opens the system write-settings
     * screen with request code 50, and onActivityResult continues from there; cancel or back
     * clears the held values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the system screen at this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
                        startActivityForResult(intent, 50);

                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        int msgResId = R.string.write_settings_permission_request;

        showConfirmDialog(getString(msgResId), listener, cancelListener);
    }

    /**
     * The same listener receives OK and Cancel and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The grant is checked again with canWriteSettings instead of reading resultCode; with access
     * and held values the sound flow continues, otherwise the values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets a sound once storage permission is granted.
     *
     * @param type     1 for ringtone, 2 for notification sound, 3 for alarm sound; also the permission request code.
     * @param position The position of the item to use as the new sound.
     */
    private void setSoundWithPermission(int type, int position) {
        // Held again because the storage request result arrives later in
        // onRequestPermissionsResult, which reads pendingPermissionItem.
        pendingPermissionType = type;
        pendingPermissionItem = position;

        final boolean hasPermission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            // After a rationale the request is sent from the OK button with pendingPermissionType,
            // set to type above, as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to explain request
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // We can request the permission.
                                        ActivityCompat.requestPermissions(Audio525167.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                return;
            } else {
                // No need to explain, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
                return;
            }
        }

        // With storage access granted the sound is applied at once and the held values are
        // cleared.
        switch (type) {
            case 1:
                setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * One private preferences file holds both modes, under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev546104.app965903.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to this list, reshuffling it on SHUFFLE, and to the player's list. It then
     * updates the icon, stores the mode and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerList = null;
        if (player != null) {
            playerList = player.getPlaylist();
        }
        if (playerList != null) {
            playerList.shuffleMode = mode;
            // The player's list is shuffled only when it lacks the same tracks as this list, or
            // when there is no list here.
            boolean needShuffle = false;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    needShuffle = !playerList.hasSameTracks(playlist);
                } else {
                    needShuffle = true;
                }
            }
            if (needShuffle) {
                playerList.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // getShuffleMode reads it.
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Applies the mode to the player and this list, updates the icon, stores the mode and toasts a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (player != null) {
            player.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * The stored preference wins, defaulting to OFF when the key is missing; the list, player and
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (player != null) {
                mode = player.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, defaulting to SEQUENTIAL, then list, player
     * and SEQUENTIAL only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (player != null) {
                mode = player.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key yields OFF, so with preferences present this returns a mode; a stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * the accent color; OFF and other modes use the plain icon in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in iconColor; SHUFFLE tints the current image with the
     * accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the player, keeping the player's current track where possible.
     */
    private void replacePlaylist(Playlist newPlaylist) {
        // Without a player or a new list nothing changes; a player with no list gets the new one
        // directly.
        if ((player != null) && (newPlaylist != null)) {
            Playlist playerList = player.getPlaylist();
            if (playerList != null) {
                Playlist.checkConsistency();
                // When the player's list differs from this screen's list, it is replaced only if
                // isSamePlaylist matches it with the new one; otherwise the method returns without
                // touching the player.
                if (!playerList.isEqualTo((Object) playlist)) {
                    if (!playerList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: a current index of 3 whose item still matches the player's track
                    // stays 3. If it no longer matches, the player's item is searched in the new
                    // list by item, then by uri; -1 from both leaves the new list's index
                    // unchanged, since isValidIndex rejects it.
                    int index = playerList.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.isSameTrack(playerList.getItem(index), player.getCurrentItem()))) {
                        AudioItem currentItem = player.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the player's state, which saveListPosition later stores
                // under playerState.
                newPlaylist.playerState = player.getState();
            }
            player.setPlaylist(newPlaylist);
            player.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the list's
     * player state and current index in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Scrolls back to the stored first row, or row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Seeds the manager with a builder-made playlist carrying key, source, modes and id, then asks
     * it to expand from the four resource arrays and save to Audio525167_playlist.json; the result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Now start the playlist manager to expand it
        Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525167_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio525167/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();

        // Set before startService so the static playlist is in place when the manager handles the
        // intent.
        Audio525167_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525167_track_files);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525167_track_titles);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525167_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525167_track_types);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525167_playlist.json");
        // Asks the manager to save the expanded list to the same file, so the PLAYLIST_EXPANDED
        // handling does not save again.
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.action.LOAD", null, this, Audio525167_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525167_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list travels through the manager's static setter, not the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525167.PlaylistManager.action.SAVE", null, this, Audio525167_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525167_playlist.json");
        Audio525167_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the item exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Looks the view up on first use and caches it, so calls before the controls exist do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Creates the adapter on the first call and swaps its list after that, then restores the
     * scroll position. With a bound player it starts a pending autoplay, but only when the player
     * is stopped or paused on another list, so a track paused on this list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio525167)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Start playing
        if (playlist != null) {
            if (player != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    if ((player.isStopped()) ||
                            ((player.isPaused()) && (!samePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    // The requested row is cleared even when playback was skipped, so it is tried
                    // only once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(player.getPlaylist());
                    if ((player.isStopped()) ||
                            ((player.isPaused()) && (!samePlaylist))) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onRowClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids name the action and the item id the row, matching the switch in
     * onContextItemSelected; rows outside the list get no menu.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (!playlist.isValidIndex(position)) {
                return;
            }
            AudioItem item1 = playlist.getItem(position);
            if (item1 != null) {
                menu.setHeaderTitle(item1.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware, matching the check in
            // setSoundFromItem.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and player entries, each offered where its handler acts on this row.
            PlaylistAdapter.addCacheAndPlayerItems(menu, position, item1, playlist, player, cacheService != null);
        }
    }

    /**
     * Assumes telephony when the manager is unavailable; PHONE_TYPE_NONE means the device has no
     * phone radio.
     */
    private boolean hasTelephony() {
        // Returns whether there is telephony hardware on board
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Moves this list's current index to the row, hands the list to the player and sends its play
     * action with TRACK_INDEX. Nothing is sent when the adapter has no item at that row or no
     * player is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item1 = null;
        if (adapter != null) {
            item1 = adapter.getItem(position);
        }
        if (item1 != null) {
            if (player != null) {
                player.setPlaylist(playlist);
                player.startIndex = 0;
                player.setAutoPlay(false);
                Intent playIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // If the binding was dropped, the play intent is reused for bindService and
                // onServiceConnected refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * statusText follows the title even when the view is missing, so onSaveInstanceState saves the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the reused toast gets the new text.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * With -1 the accent comes from the toolbar theme when one is set, else the current
     * accentColor stays. Play, pause, prev, next, title and time texts get the accent; shuffle and
     * repeat get iconColor.
     */
    private void applyThemeColors(int customAccentColor) {
        if (customAccentColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            accentColor = customAccentColor;
        }
        // Without a toolbar theme iconColor equals the accent; with one it is the theme's
        // secondary text color derived from the accent.
        iconColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * A toolbar color of -1 keeps the controls background; the accent is passed on, where -1 again
     * means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int customToolbarColor, int customAccentColor) {
        if (customToolbarColor != -1) {
            toolbarColor = customToolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(customAccentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Exactly one of play and pause is visible: pause when isActive is true and the player is on
     * this list, play otherwise, so isActive true with the player on another list still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean pausable = isActive && isPlayerOnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pausable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pausable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With the player on this list the seek bar is enabled and takes the duration as max, position
     * and total time are shown (0:00 for -1), and a one-second tick starts while playing.
     * Otherwise everything resets to zero and the title shows the no-track string.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((player != null) && (isPlayerOnPlaylist())) {
                seekBar.setEnabled(true);

                // Without a track the seek bar stays enabled at 0 and still gets the listener
                // below.
                if (player.hasTrack()) {
                    seekBar.setMax(player.getDuration());
                    // The title is taken from the player when no title view is cached, or when the
                    // title is unset or the placeholder, so an error or blanked title is kept.
                    if ((trackTitleView == null) || ((statusText == null) || (statusText.equals(getString(R.string.no_track))))) {
                        setTrackTitle(player.getNowPlayingText());
                    }
                    int currentPos = player.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        String text = TimeFormatter.format(currentPos);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = player.getDuration();
                    String text;
                    if (totalTime != -1) {
                        text = TimeFormatter.format(totalTime);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    if (player.isPlaying()) {
                        // progressRunnable reschedules itself every 1000 ms while the player is
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while the player is still on this list; the label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
                        if (fromUser) {
                            if (player != null) {
                                if (isPlayerOnPlaylist()) {
                                    player.seekTo(seekPos);
                                }
                                String text = TimeFormatter.format(seekPos);
                                setCurrentTimeText(text);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Buttons follow isPlaying, so a paused player shows play.
                updatePlayPauseButtons(player.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seekbar and the elapsed time text
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops once onStop has cleared seekBar, which ends the tick chain.
            if ((player != null) && (seekBar != null)) {
                int currentPos = player.getPosition();
                String text;
                // A position of -1 sets progress -1, which the progress bar clamps to its minimum,
                // and shows 0:00.
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    text = TimeFormatter.format(currentPos);
                } else {
                    seekBar.setProgress(currentPos);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                if (player.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Does nothing until currentTimeView has been looked up; otherwise stops the blinker and makes
     * the time visible again, since a tick may have hidden it.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null string different from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears the load bookkeeping, then on the UI thread swaps progress dialog 3 for info dialog
     * 2. Stream info adds the song title and status lines; without it only the item's title and
     * description show.
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackInfo2 trackInfo
    ) {
        loadTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by identity with TrackInfo2.empty(), which the live stream path
                    // passes when the load is skipped.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        final String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: title Radio and song Tune give Radio, two line separators,
                            // then Tune.
                            trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined with the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast =
                                getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each newly shown info starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Sets the device ringtone, notification sound or alarm sound.
     *
     * @param position The position of the item to use as the new sound.
     * @param type     The sound type to set.
     */
    private void setSoundFromItem(int position, int type) {
        // Checks in order that external storage is mounted, a list exists, the row is valid, the
        // item is not a live stream, and, for ringtones, that telephony exists. When all pass,
        // SetRingtoneService gets the item, list folder and type; each failed check shows its own
        // toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need telephony; notification and alarm sounds do not.
                        if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Returns whether there is external storage
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Appends album, artist and year, each only when non-empty, in parentheses after the title,
     * then a space and the uri when hasShareableUri, and wraps it all in the listening_to string.
     * Example: title T, artist A, year 1999 and no album give T (A, 1999). Without a title only a
     * non-empty uri is used.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    itemDescription = title + " (";
                    if (haveAlbum) {
                        itemDescription += album;
                        if (haveArtist) {
                            itemDescription += ", " + artist;
                        }
                        if (haveYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (haveArtist) {
                        itemDescription += artist;
                        if (haveYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (haveYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                } else {
                    itemDescription = title;
                }
                String url = item.uri;
                // hasShareableUri decides here, while the no-title branch checks the url string itself.
                if (item.hasShareableUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += url;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    itemDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }
}
