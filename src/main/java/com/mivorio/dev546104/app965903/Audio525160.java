/*
 * Shows a list of audio tracks with a bar of playback controls, plays them through a bound
 * AudioService, downloads them through a bound AudioCacheService, and lets a row be shared,
 * inspected for metadata, or set as a ringtone, notification or alarm sound. The playlist comes
 * from one of two places. Either Audio525160_PlaylistManager loads a saved JSON playlist or
 * expands resource arrays and answers with local broadcasts that PlaylistManagerReceiver handles,
 * or onCreate builds the playlist straight from the resource arrays. onStart binds both services
 * and registers four receivers, and onStop unbinds and unregisters them, so the bindings and
 * receivers are live only between those two calls. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the activity's playlist and the service's playlist. Most control
 * actions reach the service as started intents rather than direct method calls.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons. It also receives row clicks and
 * row context-menu requests from the PlaylistAdapter that refreshPlaylistView creates, passing the
 * activity in as both listeners.
 */
public class Audio525160 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
    //region constants
    /**
     * The key used to retrieve the activity's shuffle mode from shared preferences.
     */
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";

    /**
     * The key used to retrieve the activity's repeat mode from shared preferences.
     */
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. TRACK_INFO_DIALOG
     * shows the gathered metadata, and GETTING_TRACK_INFO_DIALOG is the spinner shown while a
     * loader runs. These ids are a separate number space from the permission request codes below,
     * so equal values do not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * The permission request codes also select the sound type. handleSetSoundPermission and
     * onRequestPermissionsResult each map 1, 2 and 3 to the ringtone, notification and alarm types
     * of RingtoneManager, so a new sound type needs a new code in both switches.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * sound setting that was pending when the screen opened.
     */
    private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is the maximum age handed to
     * loadPlaylistFile on a normal start and on restart.
     */
    private static final long ONE_DAY_MILLIS = 86400000;

    /**
     * Cache file that the cache service is told to select as soon as it connects, before the sync
     * task starts reading cache records.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The same name goes with every load, save and expand request, so all three playlist-manager
     * actions work on one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio525160_playlist.json";
    //endregion

    //region static
    private static boolean retainEnabled = true;
    /**
     * One instance shared by every activity instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    /**
     * Returns "audio_event", since "Audio" lowercases to "audio".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    //endregion

    //region fields
    /**
     * The background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * The last status message.
     */
    private String statusText;

    /**
     * Assigned only in serviceConnection.onServiceConnected and cleared in onDestroy, so it stays
     * null until the first bind completes. Nearly every caller tests it for null before use.
     */
    private AudioService audioService;

    /**
     * The receiver for status updates from the playback service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set in onCacheConnected's counterpart, cacheConnection, once the cache service is bound, and
     * cleared in onStop after unbinding.
     */
    private boolean cacheBound;
    /**
     * True while a bindService call for the cache service is in flight, so onStart does not issue
     * a second bind before the first connects. onStop also unbinds when only this flag is set.
     */
    private boolean cacheBinding;
    /**
     * Assigned on cache connection. Context-menu handlers fall back to started intents when it is
     * null, so downloads and deletes work without a binding.
     */
    private AudioCacheService audioCacheService;

    /**
     * The receiver for status updates from setting a sound.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The receiver for status updates from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Registered in onStart and unregistered and nulled in onStop, like the other three receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Obtained in onCreate. Every receiver is registered with it, so the receivers hear only
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * A new task is created each time the cache service connects and is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Kept after inflation in onCreateDialog so that onPrepareDialog can fill its child views and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the metadata dialog. It is captured in onSaveInstanceState,
     * restored in onCreate, and applied in onPrepareDialog by a posted scrollTo, then reset to 0
     * whenever showTrackInfo fills new contents.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the metadata dialog's contents. showTrackInfo fills them,
     * onPrepareDialog shows each one only when it is non-empty, and onSaveInstanceState and
     * onCreate carry them across recreation under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null while the progress dialog is up and
     * is saved as a parcelable, so a recreated activity restarts that fetch when the dialog is
     * prepared again.
     */
    AudioItem pendingTrack;
    /**
     * Background loader started in onPrepareDialog. It is cancelled by the progress dialog's
     * cancel listener and in onDestroy, and cleared by showTrackInfo once results arrive.
     */
    InfoTask infoTask;
    /**
     * Compared by isDifferentFromLastHtml with a live stream's uri; on a match, onPrepareDialog
     * skips the network load and shows the dialog without stream details. Being volatile, a write
     * made on another thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether this activity can expand playlist files.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshPlaylistView or service connection starts playback at track 0 and
     * clears the flag. A pending autoPlayTrack takes precedence over it. onCreate starts it as
     * false.
     */
    private boolean needPlaylistRefresh;

    private boolean rotatingInstance;

    /**
     * Created in onCreate. playTrack, refreshPlayerUi and the receivers read its adapter without a
     * null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and stays
     * null when needRefreshAction is false and the action is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start the spinner. The value is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;

    /**
     * Whether the refresh action should be shown.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the metadata dialog is confirmed or cancelled. It gates
     * onPrepareDialog, is saved across recreation, and makes onCreate load the playlist with a
     * zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. The manager receiver replaces it after a load or an
     * expansion. On connection, when both sides hold the same playlist, it is replaced with the
     * service's own object so both share one current index.
     */
    private Playlist playlist;

    private CacheRequest infoRequest;

    /**
     * These view references are looked up lazily by the methods that use them. onStop drops
     * titleView and seekBar so the next lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * White means unset: onCreate replaces it with AdIdProvider.getDefaultId, and the share
     * fallback passes it to AdIdProvider.getAppName.
     */
    int accentColor = Color.WHITE;

    /**
     * The code for a permission request that is pending fulfillment.
     */
    private int pendingRequestCode = -1;

    /**
     * The list index of the item we are currently trying to set as a sound using a permission request.
     */
    private int pendingSoundType = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A reusable toast for displaying messages.
     */
    private Toast toast = null;

    /**
     * The control color for the active state.
     */
    private int primaryColor = -536870913;

    /**
     * The control color for the inactive state.
     */
    private int secondaryColor = -536870913;

    /**
     * Set on connection and cleared on disconnection and in onStop; playTrack binds only when it
     * is false.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop clears it. It keeps onStart and playTrack from
     * stacking binds, and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBinding = false;

    /**
     * Visibility switches for the row context menu and the share action. onContextItemSelected
     * checks the same flags before acting on the matching group.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * Toggled by blinkTimer on each tick to decide the next visibility of the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Posting to it moves dialog work from loader
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the "AutoPlayTrack" intent extra, or -1 for none. It is consumed
     * once, either in refreshPlaylistView or on service connection.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region properties
    /**
     * Gets a string describing the given item.
     *
     * @param item the item to describe
     * @return the string describing the item
     */
    private String describeNowPlaying(AudioItem item) {
        // Builds "title (artist, album, year)" and leaves out each empty part and the parentheses
        // when all three are empty. For example, title "Song", artist "A", no album and year
        // "1999" give "Song (A, 1999)". With no title, the uri alone is used and the metadata is
        // ignored.
        String describe = "";

        if (null != item) {
            // Start with the title or the URL
            String s = item.title;
            if (null != s && s.length() > 0) {
                describe = s;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasYear = (null != year && year.length() > 0);

                // Any one of the three is enough to open the parentheses. A lone album or year is
                // written without a leading comma, for example "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    describe += " (";

                    if (hasArtist) {
                        describe += artist;

                        if (hasAlbum) {
                            describe += ", " + album;
                        }

                        if (hasYear) {
                            describe += ", " + year;
                        }
                    } else if (hasAlbum) {
                        describe += album;

                        if (hasYear) {
                            describe += ", " + year;
                        }
                    } else if (hasYear) {
                        describe += year;
                    }

                    describe += ")";
                }

                // Append the URL for remote items.
                if (item.hasShareableUri()) {
                    // Remote items get their uri after a space, so the same example becomes "Song
                    // (A, 1999) " followed by the uri.
                    if (describe.length() > 0) {
                        describe += " ";
                    }
                    describe += item.uri;
                }
            } else {
                // Do we have a URL?
                s = item.uri;
                // Without a title, the uri is used as it is and no shareable-uri check applies.
                if (null != s && s.length() > 0) {
                    describe = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format, even when the item is null
        // and the description is empty.
        return getString(R.string.listening_to, describe);
    }

    /**
     * Makes sure the storage permission is granted and then sets the given playlist item as the
     * ringtone, alarm, or notification sound.
     *
     * @param requestCode indicates the type of sound: ringtone, notification, or alarm.
     * @param type        the index of the item in the playlist.
     */
    private void handleSetSoundPermission(final int requestCode, final int type) {
        // Record these values in case the user presses the "Go to settings" button
        pendingRequestCode = requestCode;
        // Both values are recorded before any branch. The rationale dialog, the settings screen
        // and onRequestPermissionsResult all act later and read these fields rather than the
        // arguments.
        pendingSoundType = type;

        // There are three outcomes. When the permission is missing, either the rationale dialog or
        // a direct request is shown and the method returns. When it is granted, the sound is set
        // at once and the pending values are cleared.
        int permitted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permitted != PackageManager.PERMISSION_GRANTED) {
            // The system reports that a rationale is due, so the request is made only after the
            // user confirms the dialog. Cancelling, or choosing any button other than OK, clears
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingRequestCode still equals requestCode here unless
                                    // another request has overwritten it while the dialog was
                                    // open.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Now we can try the requesting permission again
                                        ActivityCompat.requestPermissions(Audio525160.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission and await the result in the
                // callback to onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // The result arrives later in onRequestPermissionsResult, which reads pendingSoundType
            // as the playlist index.
            return;
        }

        // Do the work now before discarding requestCode and type
        switch (requestCode) {
            // A code outside 1 to 3 sets nothing, but the pending values are still cleared below.
            case PERMISSION_REQUEST_CODE_RINGTONE:
                setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_CODE_ALARM:
                setAsSound(type, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared only after the work is done, since setAsSound receives type directly and no
        // longer needs the fields.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist file.
     *
     * @param maxAge the maximum age of the playlist file, in millisecs.
     */
    private void loadPlaylistFile(long maxAge) {
        // Starts the playlist manager with the LOAD action. The answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second answer
        // triggers an expansion instead.
        Intent loadIntent = new Intent("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.action.LOAD",
                null, this, Audio525160_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Fills in and displays the dialog for showing track metadata on the main thread.
     *
     * @param item the media item that the dialog will describe.
     * @param info shoutcast information for the dialog to display, may be null.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared before posting, so that a cancel of the progress dialog or a state save no
        // longer treats a fetch as running.
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            // All view and dialog work is posted to the main-thread handler, so this method may be
            // called from a loader's callback on any thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing the progress dialog makes the next
                    // showDialog for it call onCreateDialog again with a fresh dialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Format the lines for the shoutcast information
                    final String LINE_SEPARATOR = System.getProperty("line.separator");
                    String s = "";

                    // The dialog title starts as the item's title. A non-empty stream song title
                    // is appended after a blank line, for example "Station", blank line, "Song
                    // Name".
                    trackInfoTitle = item.title;

                    // TrackInfo2.empty() is compared by reference, so only that shared instance,
                    // or null, skips the stream section.
                    if (null != info && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // Use shoutcast title if it's available
                            trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle();
                        }

                        // Five lines joined with the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        s += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        s += LINE_SEPARATOR + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        s += LINE_SEPARATOR + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        s += LINE_SEPARATOR + getString(R.string.metadata_max_listeners, info.maxListeners);
                        s += LINE_SEPARATOR + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = s;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections and shows only title, stream details and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Saves the shuffle mode and applies it to the activity's and the service's playlists.
     *
     * @param mode    the shuffle mode to set.
     * @param message an optional message to show in a toast
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Apply to current playlist
        if (null != playlist) {
            // The activity's playlist gets the mode first and is reshuffled every time SHUFFLE is
            // chosen.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply to service playlist
        Playlist servicePlaylist = null;
        if (null != audioService) {
            // The service's playlist is handled separately because it can be a different object
            // from the activity's playlist.
            servicePlaylist = audioService.getPlaylist();
        }

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when the activity has no playlist or
                // hasSameTracks reports different tracks; otherwise it keeps its current order.
                if (null == playlist
                        || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator is updated before saving, so the UI reflects the choice even when the
        // preferences are unavailable.
        updateShuffleIndicator(mode);

        // Save shuffle mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name. savedShuffleMode reads it back with valueOf, so
                // renaming a constant makes an old stored value unreadable.
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null, so only the shuffle button produces a toast.
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the shuffle indicator's icon with the given mode.
     *
     * @param mode the current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The icon and its tint show the mode: SEQUENTIAL is tinted with the secondary color and
        // SHUFFLE with the primary color.
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != view) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // SHUFFLE keeps whatever icon is already set and changes only the tint.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the repeat mode and applies it to the service and the activity's playlist.
     *
     * @param mode    the repeat mode to set.
     * @param message an optional message to show in a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service through its setter and to the activity's playlist by field
        // assignment, so both follow the choice even when they are separate objects.
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save repeat mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE_PREFERENCE and read back in
                // savedRepeatMode with valueOf.
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator's icon to match the given mode.
     *
     * @param mode the current repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both in the primary color.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != view) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the user to grant a permission.
     *
     * @param message           the dialog message
     * @param clickListener     listener for the dialog selections
     * @param cancelistListener listener for dismissal of the dialog
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelistListener) {
        // One listener serves both buttons; it tells them apart by the which argument. Dismissing
        // by back or an outside touch reaches only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelistListener)
                .create()
                .show();
    }

    /**
     * Shows or hides the play and pause buttons according to the playback state.
     *
     * @param playing whether the service is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it is playing this activity's playlist, so another
        // playlist's playback shows the play button here.
        playing = playing && isPlayingThisPlaylist();
        // Update the play and pause buttons
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            // Exactly one of the two buttons is visible at a time; each is looked up lazily and
            // skipped if the layout lacks it.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines whether the given HTML is different than the last HTML that didn't yield
     * good results.
     *
     * @param html the new HTML to check against the last bad HTML.
     * @return whether the given HTML is different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        // A null uri always counts as not different, and anything else is compared by content with
        // lastBadHtml, which may itself be null.
        return (null != html && !html.equals(lastBadHtml));
    }

    /**
     * Shows a permission dialog to let the user enable the WRITE_SETTINGS permission.
     *
     * @param requestCode the sound type to set (RINGTONE, ALARM, or NOTIFICATION)
     * @param type        the index of the item in the playlist
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        // Record these values in case the user doesn't press the permission dialog button right away
        pendingRequestCode = requestCode;
        // Recorded before the dialog because onActivityResult reads both values when the settings
        // screen returns.
        pendingSoundType = type;

        this.showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants this package the
                                // right to modify system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
                                // onActivityResult then re-checks canWriteSettings and passes the
                                // pending values to handleSetSoundPermission, which still has to
                                // check the storage permission. Setting a sound can therefore take
                                // two permission steps in a row.
                                startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Shows a toast with the given text.
     *
     * @param text the text to show
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (null != text && text.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the visible text
            // instead of queueing another toast behind it.
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies theme colors to all relevant views.
     *
     * @param primary the control color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int primary) {
        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so onCreate's call with -1 takes this
        // branch and reads the toolbar color from the theme.
        if (primary == Color.WHITE) {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute, primaryColor keeps its previous value.
            if (0 != style) {
                int tempColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, style));
                primary = tempColor;
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        // The secondary color defaults to the primary color and is replaced by the theme's
        // secondary text color derived from the primary color when a toolbar theme exists.
        secondaryColor = primaryColor;
        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != style) {
            int tempColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, style), primaryColor);
            secondaryColor = tempColor;
        }

        // Play, pause, previous, next, title and both time labels use the primary color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (null != track) {
            track.setTextColor(primaryColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (null != current) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary color when their mode is active.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (null != total) {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Sets the selected audio file in the list as the ringtone, alarm, or notification sound
     * by handing it to the SetRingtoneService.
     *
     * @param index the index in the playlist of the file we are setting.
     * @param type  the sound type to set.
     */
    private void setAsSound(int index, int type) {
        // Check SD card
        if (!isExternalStorageMounted()) {
            // The checks run in order: storage mounted, playlist present, index valid, not a live
            // stream, and telephony present for ringtones. Each failure shows a long toast and
            // stops.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (null != playlist) {
            AudioItem item = null;
            // An out-of-range index leaves item null and reaches the "could not get selected item"
            // toast instead of throwing.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (null != item) {
                // Streams cannot be set as sounds
                if (item.source.isLiveStream()) {
                    // Live streams have no file to hand over, so all three sound types are refused
                    // for them.
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Bail out on ringtones if this is a device without telephony
                if (!hasVoiceTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only ringtones need voice telephony; notification and alarm sounds are still
                    // allowed on devices without a phone radio.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // All set
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The service receives the item, the playlist's folder and the RingtoneManager
                // type. It reports back with RINGTONE_SET or ERROR broadcasts, which
                // SetRingtoneReceiver listens for.
                intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the text of the total track time view.
     *
     * @param formatted preformatted track time
     */
    private void setTotalTimeText(String formatted) {
        // Looked up once and then reused until the activity is recreated.
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(formatted);
        }
    }

    /*
     * Tells the audio service (or a new service if it was not already running)
     * to play the track with the given index.
     * @param index the track index in the playlist
     */
    private void playTrack(final int index) {
        // The activity's playlist records the index even when nothing plays because the item or
        // the service is missing.
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        // Get item to play
        AudioItem item = null;
        // The item is taken from the adapter rather than the playlist, so nothing plays before
        // refreshPlaylistView has installed an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            item = adapter.getItem(index);
        }

        // Playback starts only with both an item and a bound service. The service first gets this
        // playlist, a start index of 0 and auto-play off.
        if (null != item
                && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playback service
            final Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The row index travels in the play intent, so the service starts from that index
            // regardless of the startIndex set above.
            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", index);

            // Started as well as bound, so playback continues after onStop unbinds.
            startService(playIntent);

            // Clear pointers that may be stale
            titleView = null;

            // Attach to service
            if (!serviceBound) {
                // The flag is set before bindService so that onStart does not issue a second bind
                // while this one is pending.
                serviceBinding = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // When already bound, the UI is refreshed at once; otherwise onServiceConnected
                // refreshes it when the binding completes.
                refreshPlayerUi();
            }
        }
    }

    /**
     * Sets the text of the current time display.
     *
     * @param formatted the formatted string to set for the current time display.
     */
    private void setCurrentTimeText(String formatted) {
        // Looked up once and reused. onStop keeps this reference, unlike titleView and seekBar.
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(formatted);
        }
    }

    /**
     * Derives a human-readable description of the given type of device audio.
     *
     * @param ringtoneType one of the RingtoneManager.TYPE_* constants.
     * @return the name of the sound for user-facing display.
     */
    private String soundTypeLabel(int ringtoneType) {
        int labelId;

        // Maps the RingtoneManager type to its label for toasts, for example TYPE_ALARM to
        // R.string.alarm_sound.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                // setAsSound passes only the three types above; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Sets the status text for the current track.
     *
     * @param title the text to show
     */
    private void setTrackTitle(String title) {
        // statusText keeps the text even when the view is missing. refreshPlayerUi compares it
        // with the "no track" string, and it is saved across recreation.
        statusText = title;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * Expands the default playlist resource asynchronously.
     */
    private void expandPlaylist() {
        // Let the service do the work
        Intent expandIntent = new Intent("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio525160_PlaylistManager.class);

        // Configure the default playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander's key, source, modes and id describe the playlist the manager fills in. The
        // id is the activity's class name, which is the same id the resource branch of onCreate
        // uses.
        expander.key = "Audio525160/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.playlistId = getClass().getName();
        // The shell is handed to the manager through its static setter before the intent is sent,
        // so the service finds it when it handles EXPAND.
        Audio525160_PlaylistManager.setPlaylist(expander.build());

        // The four resource array ids let the manager build the items itself.
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525160_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525160_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525160_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525160_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The expanded result is also saved under PLAYLIST_FILENAME, so a later LOAD can pick it
        // up.
        expandIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The answer comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING status, and
        // both stop the spinner started below.
        startService(expandIntent);

        // Display the progress spinner, to be hidden when we get a playlist
        // expanded notification.
        startRefreshSpinner();
    }

    /**
     * Refreshes the playlist display either after a regular start or a resume.
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the RecyclerView.
        if (null == recyclerView) {
            return;
        }

        // Now that we have a playlist and a view, we can initialize the adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its row and context-menu
            // listener. Later calls only swap the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio525160));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        if (null != playlist
                && null != audioService) {
            // A requested autoPlayTrack takes precedence over needPlaylistRefresh. Playback starts
            // only while the service is stopped, or paused on a different playlist. Both
            // requests are cleared after this single attempt even when nothing plays, so a later
            // refresh cannot start playback again.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // For example, with autoPlayTrack 3 and the service stopped, track 3 starts.
                    // With the service playing, nothing starts and the request is still dropped.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needPlaylistRefresh = false;
            } else if (needPlaylistRefresh) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                needPlaylistRefresh = false;
            }
        }
    }

    /**
     * @return the preferences entry for the activity.
     */
    private SharedPreferences getAudioPreferences() {
        // A named preferences store shared with any other activity that uses the same name. It is
        // separate from getPreferences, which stores the list position for this activity only.
        return getSharedPreferences("com.mivorio.dev546104.app965903.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the activity's current repeat mode preference, the playlist's repeat mode or
     * the play service repeat mode.
     *
     * @return the activity's repeat mode setting.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // Each level is used only when the one before it yields null: preference, activity
        // playlist, service, then OFF.
        Playlist.RepeatMode mode = savedRepeatMode();

        // savedRepeatMode defaults to OFF when nothing is stored, so the later fallbacks apply
        // only when the preferences object is null.
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the activity's current shuffle mode, either from a preference,
     * the playlist, or the playback service.
     *
     * @return the activity's shuffle mode.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // The same fallback order as currentRepeatMode, with SEQUENTIAL as the final default.
        Playlist.ShuffleMode mode = savedShuffleMode();

        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * @return the saved repeat mode preference, if any.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            // With no stored value, OFF is returned rather than null.
            String saved = prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException for a stored string that names no
            // constant.
            mode = Playlist.RepeatMode.valueOf(saved);
        }
        return mode;
    }

    /**
     * Gets the saved shuffle mode preference, or null if the preferences are not available.
     *
     * @return the saved shuffle mode preference.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            // With no stored value, SEQUENTIAL is returned. The same valueOf rule applies as for
            // the repeat mode.
            String saved = prefs.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        return mode;
    }

    /**
     * Restores the saved position in the activity's track list.
     */
    private void restoreListPosition() {
        // Reads the activity-private preferences that saveListPosition writes; with no saved value
        // it scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int position = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the position in the row list of the first fully visible row.
     */
    private void saveListPosition() {
        if (null != layoutManager) {
            // The first fully visible row is stored, so a partly scrolled top row is not restored
            // as the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) means no row is fully visible, for example with an empty list, and
            // is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (null != playlist) {
                        // The player state is stored by enum name alongside the current track
                        // index.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Resets the seekbar and the current time display.
     */
    private void resetSeekUi() {
        // Used when the service reports Stopped, to zero the bar and show "0:00".
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Determines whether the activity shows the same playlist as the one
     * the audio service is playing.
     *
     * @return whether this playlist is now playing.
     */
    private boolean isPlayingThisPlaylist() {
        // The central check behind most controls: the service must be bound, the activity must
        // have a playlist, and isSamePlaylist must match it to the service's playlist.
        return (null != audioService
                && null != playlist
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Determines whether the app can change system settings.
     *
     * @return whether the app can change system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); on older versions this method returns
        // true without checking.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Determines whether this device is a true phone, in other words voice telephony capable.
     *
     * @return whether the device has a phone radio, or true if this can't be determined.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE hides
        // the ringtone option and refuses ringtones.
        return null == telephony || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that the external storage is in the "mounted" state.
     *
     * @return whether the external storage is available.
     */
    private static boolean isExternalStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED; a read-only mount reports a
        // different state and fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh spinner if the menu item is present; otherwise
     * starts it once the menu item is created.
     */
    private void startRefreshSpinner() {
        boolean pending;
        // Expanding the refresh item's action view shows the spinner.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        // Pending is true only when the menu item is missing; onCreateOptionsMenu checks it and
        // starts the spinner once the item exists.
        progressPending = pending;
    }

    /**
     * Stops the refresh spinner.
     */
    private void stopRefreshSpinner() {
        // Clears the pending request as well, so a spinner that was never shown is not started
        // later by onCreateOptionsMenu.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Updates the player UI according to the current status of the audio.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            // There are two states. For this playlist, the bar is enabled, filled from the service
            // and draggable. For any other playlist or no service, everything is reset to "0:00"
            // and "no track".
            if (null != audioService && isPlayingThisPlaylist()) {
                // We're playing this playlist, so enable the seekbar
                seekBar.setEnabled(true);

                // Set the current title and progress
                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration, so the positions and seek
                    // values below use the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no cached view, no status, or the
                    // status is "no track", so an error message set by the receiver stays visible.
                    if (null == titleView
                            || null == statusText
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String formatted = "0:00";
                    // A position of -1 leaves the bar at 0 and the label at "0:00".
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        formatted = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(formatted);

                    int duration = -1;
                    duration = audioService.getDuration();
                    formatted = "0:00";
                    // A duration of -1 likewise shows "0:00" as the total.
                    if (-1 != duration) {
                        formatted = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(formatted);

                    // Continue updating the seek position if we should
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressRunnable loop, which keeps rescheduling
                        // itself only while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Allow the user to move the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by code also fires this listener,
                        // with fromUser false.
                        if (fromUser) {
                            if (null != audioService) {
                                // The time label follows the drag even when the service plays
                                // another playlist, but the service seeks only for this playlist.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String formatted = TimeFormatter.format(progress);
                                setCurrentTimeText(formatted);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seekbar
                seekBar.setEnabled(false);
                // Zeroing the bar and disabling it keeps stale progress from another playlist off
                // screen.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Force a list refresh to get shading the way we want
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A full notify refreshes every row's shading when no track of this playlist is
                // active.
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.action.SAVE",
                null, this, Audio525160_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist is handed over through the manager's static setter before the SAVE intent
        // is started, so the service saves this object.
        Audio525160_PlaylistManager.setPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Stops the current time display blinking and makes it visible.
     */
    private void stopBlinking() {
        // The view is forced visible because the timer may stop on an invisible tick.
        if (null != blinkTimer && null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches the newly loaded playlist with the one the service is playing and hands it to the service.
     *
     * @param newPlaylist the newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. A service with no playlist goes
        // straight to receiving the new one.
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                // Playlist.checkConsistency runs before the comparisons below.
                Playlist.checkConsistency();
                // playlist already refers to newPlaylist when the receivers call this method, so
                // this compares the service's list with the new one. When they are equal, index
                // matching is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist is left untouched: no player state is
                    // copied and the new list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise the current item is searched for in
                    // the new list.
                    if (-1 == currentIndex
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item) {
                            // Matching is tried by item first and then by uri. For example, a
                            // service playing uri U at index 4 of the old list, with U at index 2
                            // of the new list, gives index 2.
                            currentIndex = newPlaylist.indexOf(item);
                            if (-1 == currentIndex) {
                                // A miss in both searches leaves -1, which fails isValidIndex
                                // below, so the new list keeps its own current index.
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // The index is applied only when it lies inside the new list.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list copies the service's state, so that rows shade correctly after the
                // swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset whenever the service receives a playlist, here and in every
            // other handoff in this class.
            audioService.startIndex = 0;
        }
    }
    //endregion

    //region event handlers
    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Each menu item's id is the row position and its group is the action;
        // onContextItemSelected decodes both. No menu is built for an invalid position.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists; otherwise only the
                // generic header is set.
                menu.add(GROUP_VIEW_METADATA, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add alarm, notification, and ringtone items
            if (showRingtoneItem
                    && hasVoiceTelephony()) {
                // The ringtone entry is also hidden on devices without voice telephony, matching
                // the refusal in setAsSound.
                menu.add(GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and player items, each offered where its handler acts on this row
            PlaylistAdapter.addCacheAndPlayerItems(menu, position, item, playlist, audioService, audioCacheService != null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525160_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent activities, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whatever the settings screen's result code, only canWriteSettings decides whether the
     * pending sound setting continues.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // We don't care how the settings screen for WRITE_SETTINGS was closed,
        // we just check that we got the permission.
        if (REQUEST_CODE_CHANGE_WRITE_SETTINGS_PERMISSION == requestCode) {
            // The permission is re-checked here because the user may return from the settings
            // screen without granting it.
            if (canWriteSettings()) {
                if (-1 != pendingRequestCode
                        && -1 != pendingSoundType) {
                    // Continues the chain: handleSetSoundPermission still checks the storage
                    // permission before setting the sound.
                    handleSetSoundPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                // A refused write permission drops the pending request entirely.
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            // Dispatches by view id: play, pause, stop, previous, next, shuffle and repeat.
            int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // Play always hands the activity's playlist to the service first, so pressing
                    // play switches the service to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // Request playback
                    playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", (null != playlist ? playlist.getCurrentIndex() : 0));
                    // The play intent starts at the playlist's current index, or 0 without a
                    // playlist, and always carries player type 0.
                    playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise they move the local selection and redraw the list.
                if (isPlayingThisPlaylist()) {
                    final Intent previousIntent = new Intent(
                            audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    // Without playback, previous only changes the playlist's current index, which
                    // a later play button press then starts from.
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (null != playlist) {
                        // Moved with reason MANUAL, so the playlist's own advance rules decide the
                        // next index.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, and each change shows a toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                Playlist.RepeatMode mode = currentRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast.
                switch (mode) {
                    case OFF:
                        // Repeat current song only
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat all songs
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Quit repeating
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateRowContextMenu; -1 marks an item
        // this activity did not add, so it goes to the parent.
        int index = item.getItemId();
        if (-1 == index) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action.
        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_VIEW_METADATA: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // Only records the track and opens the progress dialog; onPrepareDialog
                        // then starts the loader that fetches the metadata.
                        pendingTrack = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            }
            break;
            case GROUP_SET_AS_RINGTONE:
                if (showRingtoneItem) {
                    // Each sound type first needs the system-settings write right and then the
                    // storage permission. Without the first, the settings screen is offered, and
                    // onActivityResult continues the chain.
                    if (canWriteSettings()) {
                        handleSetSoundPermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
                    }
                }
                break;
            case GROUP_SET_AS_NOTIFICATION_SOUND:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        handleSetSoundPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_SET_AS_ALARM_SOUND:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        handleSetSoundPermission(PERMISSION_REQUEST_CODE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, index);
                    }
                }
                break;
            case GROUP_SHARE: {
                if (showShareItem) {
                    Intent shareIntent = null;

                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            String describe = describeNowPlaying(audioItem);

                            // Falls back to the app name when the row yields no description text.
                            if (0 == describe.length()) {
                                describe = getString(R.string.listening_to, AdIdProvider.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, describe);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case GROUP_DOWNLOAD_AND_PLAY: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams can be downloaded.
                    if (null != audioItem
                            && audioItem.isCacheable()
                            && !audioItem.source.isLiveStream()) {
                        // The play intent is sent once the download is ready
                        int requestCode = RequestCodes.next();
                        // A local copy of the playlist field is taken, used for the playlist id
                        // extra below.
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        // The play intent names the track index, player type 0, playlist id,
                        // manager action prefix and, when present, the title. It lets the service
                        // start this row once the download is ready.
                        Intent playIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                        if (null != playlist) {
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager's action prefix and a pending load intent let the service
                        // reload this activity's saved playlist when it starts the track.
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525160_PlaylistManager.getActionPrefix());

                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TITLE", title);
                        }

                        // The load intent uses its own request code from RequestCodes.next().
                        Intent loadIntent = Audio525160_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // PendingIntent.getService with flags 0 reuses an existing PendingIntent
                        // whose intent matches and whose request code is the same, and extras do
                        // not count in that match. Distinct request codes keep each row's play
                        // intent separate.
                        PendingIntent restartPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // The pending intent goes to the bound cache service directly when there
                        // is one; otherwise it is carried by a DOWNLOAD intent with AUTOPLAY true.
                        if (null != restartPendingIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, restartPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", restartPendingIntent);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case GROUP_DOWNLOAD: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem
                            && audioItem.isCacheable()
                            && !audioItem.source.isLiveStream()) {
                        // Plain download: an AUTOPLAY-false intent when the cache service is not
                        // bound, or a direct call when it is.
                        if (null == audioCacheService) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
            }
            break;
            case GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the item is ignored.
                if (null != playlist
                        && null != audioCacheService) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            case GROUP_PLAY_TRACK:
            // Both play groups start the row through playTrack, which also binds when needed.
            case GROUP_PLAY_NOW: {
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case GROUP_PAUSE_TRACK: {
                // Pause acts only when the row is the current track of the playlist the service is
                // playing; any other row is ignored.
                if (null != audioService
                        && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(pauseIntent);
                }
            }
            break;
            case GROUP_STOP_TRACK:
                // Stop has the same guard as pause, then sends the service's stop action.
                if (null != audioService
                        && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case GROUP_RESET_TRACK: {
                if (null != audioService
                        && null != playlist) {
                    boolean changed = false;
                    // For the current track of the playing playlist, resetting seeks to 0 and also
                    // zeroes the cached progress when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (null != audioCacheService) {
                        // For any other row, only the cached progress is zeroed, which needs a
                        // bound cache service.
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case GROUP_DELETE_TRACK: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // Deletion goes through a started DELETE intent when the cache service is
                        // not bound, and a direct call when it is.
                        if (null == audioCacheService) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                // Not handled here, let the parent do its work.
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, even when its guards made it do
        // nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers with this manager.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525160_activity_title);

        // Inflate bottom audio controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a ViewStub; if inflation yields no view the stub is
        // hidden.
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id its own layout gives it.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (null == view) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Initialize all of the activity's event handlers.
        if (null == playButton) {
            // The buttons are looked up after inflation, since they live in the inflated control
            // bar.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (null != prev) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (null != next) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list gets a vertical LinearLayoutManager; the adapter is added later by
        // refreshPlaylistView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the white placeholder only once per instance.
        if (Color.WHITE == accentColor) {
            accentColor = AdIdProvider.getDefaultId(this);
        }

        // Restore user interface
        boolean gettingMetadata = false;
        // Restores the dialog contents, status text and flags saved by onSaveInstanceState, under
        // the same keys.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending track means a metadata fetch was running. The playlist load below
            // then uses a zero maximum age.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrack) {
                gettingMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The status text is shown again at once; refreshPlayerUi may replace it once the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            // A saved spinner request is restored so that onCreateOptionsMenu restarts the
            // spinner.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent) {
            // A non-negative index here is played once the playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        needPlaylistRefresh = false;

        // When the manager is neither loading nor expanding, this instance decides how to get the
        // playlist. Otherwise it waits for the broadcast already on its way.
        if (!Audio525160_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved file, and the refresh action is
            // shown so the user can expand it again.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525160_track_types, R.array.Audio525160_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day's maximum age normally, 0 while the metadata dialog is showing or being
                // fetched.
                long maxAge = (!showingTrackInfo && !gettingMetadata) ? ONE_DAY_MILLIS : 0;
                loadPlaylistFile(maxAge);
            } else {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio525160/playlist_0";
                // The non-expandable branch builds the playlist synchronously from the four
                // resource arrays, with the same key and id as expandPlaylist uses.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio525160_track_files,
                        R.array.Audio525160_track_titles, R.array.Audio525160_track_descriptions,
                        R.array.Audio525160_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                // The playlist is ready at once, so the list is shown without waiting for a
                // broadcast.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (null == savedInstanceState) {
                // Only a fresh start recomputes the flags; a recreated instance keeps the values
                // restored from the bundle.
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio525160_track_types, R.array.Audio525160_track_files);
                playlistExpandable = needRefreshAction;
            }

            // The spinner is started only for an expansion, since only PLAYLIST_EXPANDED or an
            // expansion error stops it.
            if (Audio525160_PlaylistManager.isExpanding(this)) {
                // Start the spinner now, the PLAYLIST_EXPANDED message will stop it later
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get ad layout view and associate with ad helper
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into the content layout; onDelayedAdLoad loads it again later.
        AdHelper.loadAd(this, layout);

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // Initialize theme colors from the toolbar theme
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused until removeDialog.
        // onPrepareDialog fills them on every show.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and the state
                // save.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not shown
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader, forgets the pending track, and removes the
                        // dialog so the next request gets a fresh one. When no loader is running,
                        // the dialog only closes.
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the action bar; without showShareMenu it is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; its reference is taken here so
        // that startRefreshSpinner can reach it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is reloaded into the same layout after the parent's delayed-load work.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata loader so that it does not post to a destroyed activity.
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        // Dropping the service reference makes later callbacks treat the service as unbound.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The position is saved first, so that refreshPlaylistView can restore it once the
                // expansion arrives.
                saveListPosition();

                // Re-expands the playlist from resources and starts the spinner.
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            case R.id.repeat_mode_all:
                // The repeat options act only with a playlist; without one they fall through to
                // the parent.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String describe = "";
                // With a track loaded, the share text is the service's now-playing text inside
                // listening_to, unless that text is empty or equals "no track", plus the uri of a
                // shareable current item.
                if (null != audioService && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (null != s && s.length() > 0
                            && !s.equals(getString(R.string.no_track))) {
                        describe = getString(R.string.listening_to, s);
                    }
                    // The uri is appended even when the now-playing text was rejected, in which
                    // case it stands alone.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2 && item2.hasShareableUri()) {
                        if (describe.length() > 0) {
                            describe += " ";
                        }
                        describe += item2.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    // Tell them the current song even if they're not listening to it
                    describe = describeNowPlaying(playlist.getCurrentItem());
                }

                // The app name is the last fallback, so the share text is never empty.
                if (0 == describe.length()) {
                    describe = getString(R.string.listening_to, AdIdProvider.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, describe);
                startActivity(shareIntent);

                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is reported as handled even without a bound service.
            case R.id.stop:
                if (null != audioService) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                // Not handled, so send it to the parent class
                break;
        }

        // Anything not handled here goes to the parent's handler.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause, so restoreListPosition has a recent value.
        saveListPosition();
        rotatingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // TRACK_INFO_DIALOG fills the inflated view from the trackInfo fields;
        // GETTING_TRACK_INFO_DIALOG starts the loader for pendingTrack.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The view is filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo
                    && null != trackInfoView) {
                // Populate the title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    // An empty or missing title shows the "no title" text instead.
                    titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Populate the artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section of heading, line and text is shown only when its value is non-empty
                // and hidden otherwise. The same pattern repeats for album, year, stream details
                // and description.
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate the album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate the publication year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate the shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Populate the description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != text) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != text) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // A live stream gets a stream-info load; anything else gets a metadata load from an
            // asset or a uri.
            final AudioItem item = pendingTrack;
            if (null != item) {
                if (item.source.isLiveStream()) {
                    String html = item.uri;
                    // Stream info is fetched only when the uri differs from lastBadHtml; otherwise
                    // the dialog opens at once with empty stream info.
                    if (isDifferentFromLastHtml(html)) {
                        pendingTrack = item;
                        // The loader reports to Audio525160ItemLoadListener, which is given this
                        // activity and the item.
                        ItemLoader loader = new ItemLoader(new Audio525160ItemLoadListener(this, item));
                        infoTask = loader;
                        loader.execute(new String[]{html});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Track the object over device changes
                    pendingTrack = item;

                    // Assets and uris report to the same listener class.
                    TrackInfoListener infoHandler = new Audio525160TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(infoHandler);
                        infoTask = assetLoader;
                        try {
                            String path = item.uri;
                            // A non-empty playlist folder is put before the asset path; for
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            if (null != playlist && null != playlist.folder
                                    && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed.
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            assetLoader.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // On failure, the fallback still removes the progress dialog and shows
                            // the metadata dialog with the title and description.
                            e.printStackTrace();
                            // On failure the fetch is cleared so that cancel and state save see
                            // nothing running.
                            infoTask = null;
                            pendingTrack = null;

                            if (null != this.handler) {
                                this.handler.post(new Audio525160TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Non-asset items read metadata from their uri in the background.
                        AudioMetadataTask metadataTask = new AudioMetadataTask(infoHandler);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending track there is nothing to fetch. The progress dialog's removal,
                // with an error toast, is posted instead of being done while the dialog is being
                // prepared.
                if (null != this.handler) {
                    this.handler.post(new Audio525160TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks follow currentShuffleMode and currentRepeatMode, so they reflect the
        // preferences rather than a particular playlist.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleMenuItem) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (null != shuffleMenu) {
                // Set the proper check mark for shuffle mode
                int menuId = (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(menuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenuItem) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (null != repeatMenu) {
                // Set the proper check mark for current repeat mode
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // ONE_TRACK and ALL_TRACKS have their own items; any other mode checks the OFF
                // item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(menuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingSoundType supplies the playlist index, and the request code supplies the sound
        // type.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, continue setting the ringtone
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, continue setting the notification sound
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_CODE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, continue setting the alarm sound
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Pass the rest to the parent activity
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset these
        pendingRequestCode = -1;
        // The pending request is cleared after every result, including codes passed to the parent.
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart; the ad refresh is tied to the same
        // condition.
        if (playlistExpandable) {
            AdHelper.refresh();

            // The manager's last status decides the refresh: after an expansion, expand again;
            // after a save, reload with a one-day maximum age. Any other status does nothing.
            PlaylistStatus status = Audio525160_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(ONE_DAY_MILLIS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being replaced by a configuration change; onPause clears the mark.
        rotatingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match the ones onCreate reads, including "LastBad7Html" as written.
        super.onSaveInstanceState(outState);

        // Save the rest of the user interface state for later restoration in onCreate.
        if (null != pendingTrack) {
            // Saved only when a fetch is running, so onCreate's null check tells whether to resume
            // it.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                // The scroll offset is read from the live dialog so the description reopens at the
                // same place.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first is pending. onStop clears
        // both flags.
        if (!serviceBound
                && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 and BIND_AUTO_CREATE creates the playback
            // service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way, guarded by its own pair of flags.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for status changes from the audio service
        if (null == audioReceiver) {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to one receiver.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev546104.app965903.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created and registered only when its field is null, so a repeated
            // onStart does not register twice.
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                localBroadcaster.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (null == cacheReceiver) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            // Registered with the same local broadcast manager as the others.
            localBroadcaster.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (null == playlistReceiver) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcaster.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Draws the controls now; the service connection refreshes them again once the binding
        // completes.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable
                && !Audio525160_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption makes the sync loop see isCancelled and stop early.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds while a bind is merely pending as well, then clears both flags so onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Each receiver is unregistered and nulled so that onStart registers a new one.
        if (null != audioReceiver) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (null != cacheReceiver) {
            localBroadcaster.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Blinking stops and the time label is forced visible, so it does not stay hidden after a
        // stop on an invisible tick.
        if (null != blinkTimer) {
            blinkTimer.stop();
        }
        if (null != currentTimeView) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clear cached objects
        titleView = null;
        // Cached views are dropped so the next lookup finds the current ones.
        seekBar = null;

        // Also clears any pending spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int mutedSwatchColor) {
        // A white vibrant swatch leaves the control bar's background unchanged.
        if (Color.WHITE != vibrantSwatchColor) {
            toolbarColor = vibrantSwatchColor;
            LinearLayout toolbarTray = (LinearLayout) findViewById(R.id.music_controls);
            if (null != toolbarTray) {
                toolbarTray.setBackgroundColor(toolbarColor);
            }
        }
        // The muted swatch becomes the control color. A white muted swatch, which equals -1, makes
        // applyToolbarColors use the theme color instead.
        applyToolbarColors(mutedSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The main layout includes the RecyclerView, the ad layout and the control-bar stub that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region context menu groups
    private static final int GROUP_SET_AS_RINGTONE = 1;
    /**
     * Group ids carried by context-menu items and decoded in onContextItemSelected; each must stay
     * distinct.
     */
    private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_VIEW_METADATA = 6;
    /**
     * The groups from here on are handled in onContextItemSelected, but onCreateRowContextMenu
     * does not add them itself.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_DELETE_TRACK = 19;
    //endregion

    //region callbacks and nested classes
    /**
     * Checks the cache records of the playlist items against the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by cacheConnection before execute, since doInBackground reads the activity's
         * playlist and services through it.
         */
        Audio525160 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields as they are at each access.
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanges = false;

            // Nothing is checked without a playlist and a bound cache service.
            if (null != currentPlaylist
                    && null != activity.audioCacheService) {
                // Retrieve settings once
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // Both settings are read once, before the loop.
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                // If the service is available, depend on it for discovering the current track
                if (null != activity.audioService) {
                    // With the playback service bound, the item it is playing is found; for
                    // another playlist, AudioItem.empty() stands for no current item.
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, no row is treated as the current item.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = currentPlaylist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (null != item) {
                            String url = item.uri;

                            // Marks the row the service is playing, which gets its playback state
                            // written below.
                            boolean isCurrentItem = item.matches(currentItem);

                            // Only items already in the cache have records to check.
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned item whose cached file cannot be found is marked
                                // incomplete. With caching disabled, every pinned item is marked
                                // incomplete, since the check needs cacheEnabled.
                                if (cacheItem.pinned) {
                                    // Verify that the item is present in the cache
                                    boolean remoteCacheExists = cacheEnabled
                                            && null != activity.audioCacheService
                                            && null != cacheItem.filename
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();

                                    if (!remoteCacheExists) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        hasChanges = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED item is confirmed complete when its
                                    // file exists and reset to NONE when it does not, so caching
                                    // being disabled also resets these items.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean remoteCacheExists = cacheEnabled
                                                && null != activity.audioCacheService
                                                && null != cacheItem.filename
                                                && cacheItem.filename.length() > 0
                                                && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                        if (remoteCacheExists) {
                                            activity.audioCacheService.setItemComplete(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                }

                                // The state read here decides whether a queued download resumes or
                                // a stale playing state is cleared.
                                CacheItem.CacheState state = cacheItem.state;

                                // See if we can pick up a queued download
                                if (queueEnabled
                                        && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items resume downloading only when auto-download is
                                    // on and the item is cacheable and not a live stream.
                                    if (item.isCacheable()
                                            && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // The saved state is stale, reset to STOPPED
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // Update the cache record with the playback state of the service
                            if (isSamePlaylist
                                    && isCurrentItem) {
                                // The current row gets STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused; a stopped service writes
                                // nothing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the file checks run; no playback states
                    // are changed.
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (null != item) {
                            String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // Verify that the item is present in the cache
                                    boolean remoteCacheExists = cacheEnabled
                                            && null != activity.audioCacheService
                                            && null != cacheItem.filename
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                    if (!remoteCacheExists) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean remoteCacheExists = cacheEnabled
                                            && null != activity.audioCacheService
                                            && null != cacheItem.filename
                                            && cacheItem.filename.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists();
                                    if (remoteCacheExists) {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Returns a Boolean, which onPostExecute unboxes.
            return hasChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when a record changed and the task
            // was not cancelled.
            boolean hasChanges = (Boolean) result;

            // Force a list refresh to get shading the way we want
            if (!isCancelled()
                    && hasChanges
                    && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the player controls when the playback service reports a change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name. valueOf throws when the extra is missing or
                // names no state.
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, the new title and a zeroed position before
                    // playback begins.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the bar and time, shows the play button, and blanks the
                        // title unless it already reads "no track".
                        resetSeekUi();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (null != statusText
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole player UI, which also restarts the
                        // once-a-second progress updates.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time label blinking.
                        updatePlayPauseButtons(false);

                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Force a list refresh to get shading the way we want
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list, so the shading of the current row follows
                // the state.
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    setCurrentTimeText(formatted);
                }
            } else if ("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes "no track". Valid text is blanked when the service
                // is stopped and the title is not already "no track".
                if (null != nowPlayingText
                        && 0 != nowPlayingText.length()) {
                    if (null != audioService
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && null != statusText
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app965903.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; track-change broadcasts fall through
                // without any action.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the results of setting a sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app965903.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlists loaded or expanded by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it refers to the old
                // playlist. It is true when the service has no playlist or holds that old one.
                boolean isPlayingThisPlaylist = (null != audioService
                        && (null == audioService.getPlaylist()
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences first, so the loaded playlist takes the user's
                // saved choices.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager hands the result over through a static getter; a null result leaves
                // the current playlist unchanged.
                Playlist newPlaylist = Audio525160_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing happens before the list refresh, so the service's current track is
                    // already set on the new list when rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // The freshly loaded playlist is saved again right away.
                    savePlaylist();
                    // A service that was on the old playlist, or had none, receives the new
                    // object.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // A paused service on this playlist shows the blinking time label at once.
                    if (null != audioService
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist will be replaced by an expansion
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expansion path matches the load path, but does not save here, since the
                // expansion request already asked the manager to save.
                boolean isPlayingThisPlaylist = (null != audioService
                        && (null == audioService.getPlaylist()
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio525160_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after any PLAYLIST_EXPANDED broadcast, even one with no
                // playlist.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING needs action,
                // which is stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Manages the bond with the playback service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef is dereferenced to reach the
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redraws the controls now that the service can be queried.
            refreshPlayerUi();

            // A paused service on this playlist makes the time label blink.
            if (null != audioService
                    && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused
                        && null != blinkTimer) {
                    blinkTimer.start();
                }
            }

            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist.
                if (null == servicePlaylist
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist, the activity adopts the service's object, so both
                    // share one current index and player state, and the adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play requests are consumed here when the service connects after the
                // playlist is ready. refreshPlaylistView handles the reverse order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needPlaylistRefresh = false;
                } else if (needPlaylistRefresh) {
                    playTrack(0);
                    needPlaylistRefresh = false;
                }
            }

            // Indicators are refreshed even without a playlist, from preferences or the service.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Manages the bond with the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Reached through the same ServiceBinder cast as the playback service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is selected and merged with "Audio525160_cache.dat" before the sync
            // task starts, so the task reads the merged records.
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio525160_cache.dat");

            // A new task runs on every connection; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio525160.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoRequest = null;
        }
    };

    /**
     * Toggles the visibility of the current time display while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the label. blinkVisible starts false, so the first tick hides the
            // label and the second shows it.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This runnable updates the audio player's seek bar and time views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops silently when the service or the bar is gone; the bar is nulled in onStop,
            // which ends the loop.
            if (null != audioService) {
                if (null != seekBar) {
                    // A position of -1 is passed to the bar as it is, while the label shows
                    // "0:00".
                    int position = audioService.getPosition();
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
                    } else {
                        seekBar.setProgress(position);
                        String formatted = "0:00";
                        setCurrentTimeText(formatted);
                    }

                    // Check again a second later if we're still playing
                    if (audioService.isPlaying()) {
                        // The runnable reschedules itself one second later only while the service
                        // reports playing, so a pause or stop ends the loop.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    //endregion
}
