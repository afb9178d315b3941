/*
 * An Android activity that shows one audio playlist, drives a bound playback service, and keeps a
 * bound cache service's per-track download states in step with the list. The playlist is either
 * built at once from array resources or loaded and expanded by Audio525172_PlaylistManager, which
 * reports back through local broadcasts that PlaylistManagerReceiver turns into a new `playlist`,
 * an adapter refresh and a sync into AudioService. Playback state flows the other way:
 * AudioService broadcasts state, position, now-playing text and errors, and AudioServiceReceiver
 * updates the seek bar, time labels, title and play/pause buttons, but only while the service
 * plays this screen's playlist. onStart binds both services and registers the four receivers, and
 * onStop saves, cancels, unbinds and unregisters in reverse. Shuffle and repeat modes are
 * persisted in shared preferences, and those stored values win over the modes carried by a loaded
 * playlist.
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

/**
 * The activity is its own click listener for the transport and mode buttons, and refreshList
 * passes `this` to PlaylistAdapter as the row click and row context menu listener, so taps and
 * long presses on rows arrive in onRowClick and onCreateRowContextMenu below.
 */
public class Audio525172 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentReachability navigationHelper = new MivorioActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound becomes true in cacheConnection.onServiceConnected, while
     * cacheServiceStarting is set as soon as bindService is called, so onStop can unbind even when
     * the connection never completed.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog (id 2); applyStreamInfo fills them, onSaveInstanceState
     * stores them under TrackInfo* keys and onCreate reads them back.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * pendingItem is the row whose info is being fetched and pendingTask the loader running for
     * it; both stay non-null only between showDialog(3) and showTrackInfo, a cancel of the
     * progress dialog, or onDestroy.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * Compared with a stream uri by isNewHtml; a live stream whose uri equals this value gets the
     * empty info instead of a new ItemLoader run.
     */
    volatile String lastHtml;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate; refreshList and onServiceConnected play track 0 only while it is
     * true and then clear it.
     */
    private boolean needsAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh progress before the options menu exists;
     * onCreateOptionsMenu consumes it once refreshItem is found.
     */
    private boolean actionPending;
    /**
     * Controls whether the refresh menu item is kept; it is set for expandable playlists and
     * survives rotation through the NeedRefreshAction key.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * clear it, and onCreate uses it to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means "not yet chosen"; onCreate replaces it with AdIdProvider.getDefaultId, and the
     * share fallback text passes it to AdIdProvider.getAppName.
     */
    int themeId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index held across the permission
     * dialogs and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new mode message replaces the text
     * of the same toast instead of building another one.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four switches gate the context menu entries and their handlers; nothing in this class
     * reassigns them, so they keep their initial values.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink; starting at false, the first tick hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from loader
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to start playing once both the playlist and the service are ready, taken from the
     * AutoPlayTrack intent extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService used by onStart and playTrack; its callbacks run on the main
     * thread.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object itself, so later calls go
            // straight to the service instance rather than through intents.
            Audio525172.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio525172.this.serviceBound = true;
            // Runs before the playlist checks below, so the controls show the service's state even
            // when this screen has no playlist yet.
            Audio525172.this.updateControls();
            if (Audio525172.this.audioService != null && Audio525172.this.isPlayingCurrentPlaylist()
                    && Audio525172.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio525172.this.startBlinking();
            }
            // With a playlist on both sides, the two are reconciled: if the service already holds
            // a non-empty playlist, it is adopted only when isSamePlaylist matches, and a
            // different non-empty service playlist is left alone.
            if (Audio525172.this.playlist != null && Audio525172.this.audioService != null) {
                Playlist current = Audio525172.this.audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // the service already plays this playlist: adopt its instance
                    if (Audio525172.this.playlist.isSamePlaylist(current)) {
                        // After this assignment activity, adapter and service all refer to one
                        // Playlist object, so cursor moves by the service show up in the list
                        // without copying.
                        Audio525172.this.playlist = current;
                        Audio525172.this.audioService.startIndex = 0;
                        Audio525172.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio525172.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this screen's playlist
                    // without starting playback, because auto-play is switched off here.
                    Audio525172.this.audioService.setPlaylist(Audio525172.this.playlist);
                    Audio525172.this.audioService.startIndex = 0;
                    Audio525172.this.audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack row wins over needsAutoPlay; both are cleared after
                // one use so a later reconnect does not replay.
                if (Audio525172.this.autoPlayTrack >= 0) {
                    Audio525172.this.playTrack(Audio525172.this.autoPlayTrack);
                    Audio525172.this.autoPlayTrack = -1;
                    Audio525172.this.needsAutoPlay = false;
                } else if (Audio525172.this.needsAutoPlay) {
                    Audio525172.this.playTrack(0);
                    Audio525172.this.needsAutoPlay = false;
                }
            }
            // Mode icons are redrawn last, after any playlist adoption, so they reflect the
            // preference values returned by getShuffleMode and getRepeatMode.
            Audio525172.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio525172.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each successful connection starts a new CacheTask, which
     * onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio525172.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio525172.this.cacheServiceBound = true;
            // selectCache is called before mergeAndDelete, so the merge of the per-screen cache
            // file happens into the store that was just selected.
            Audio525172.this.cacheService.selectCache("audio_cache.dat");
            Audio525172.this.cacheService.mergeAndDelete("Audio525172_cache.dat");
            // The task reads the playlist and both services through its owner field, so owner must
            // be set before execute.
            Audio525172.this.cacheTask = new CacheTask();
            Audio525172.this.cacheTask.owner = Audio525172.this;
            Audio525172.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            Audio525172.this.cacheServiceBound = false;
            Audio525172.this.cacheObserver = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view may still be null before the first setCurrentTimeText call has looked it
            // up, so a tick before then does nothing.
            if (Audio525172.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
                if (Audio525172.this.blinkVisible) {
                    Audio525172.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio525172.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio525172.this.blinkVisible = !Audio525172.this.blinkVisible;
            }
        }
    });

    /**
     * Ticks once a second while the service is playing; it reschedules itself only when isPlaying
     * is true, so a pause or stop ends the chain at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio525172.this.audioService != null) {
                if (Audio525172.this.seekBar != null) {
                    int position = Audio525172.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; that value is still passed
                    // to setProgress, and ProgressBar clamps a value below its minimum, while the
                    // label is forced to "0:00".
                    if (position != -1) {
                        Audio525172.this.seekBar.setProgress(position);
                        Audio525172.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio525172.this.seekBar.setProgress(position);
                        Audio525172.this.setCurrentTimeText("0:00");
                    }
                    if (Audio525172.this.audioService.isPlaying()) {
                        Audio525172.this.seekBar.postDelayed(Audio525172.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The variable named shoutcast holds item.year; its value is the last entry inside
                // the parentheses.
                String shoutcast = item.year;
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    hasShoutcast = true;
                } else {
                    hasShoutcast = false;
                }

                // The parentheses are added only when at least one of the three extra parts is
                // non-empty, and commas are placed only between parts that exist, so missing
                // fields leave no empty slots.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasShoutcast) {
                            title = title + ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasShoutcast) {
                            title = title + ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        title = title + shoutcast;
                    }

                    title = title + ")";
                }

                text = title;
                // Inside this branch the title is non-empty, so a shareable uri is appended after
                // one space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    } else {
                        text = title;
                    }

                    text = text + item.uri;
                }
            } else {
                // Without a title the uri alone is used, and an empty or null uri leaves the text
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * First step toward setting a track as a system sound: records the request code and row, then
     * either asks for storage permission or acts at once. Request codes map to sound types as 1 to
     * 1 (ringtone), 2 to 2 (notification) and 3 to 4 (alarm), the same mapping
     * onRequestPermissionsResult uses.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackIndex;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the permission is not
        // held yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system wants an explanation, a confirm dialog runs first and the permission
            // request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; anything
                        // other than OK forgets the pending request.
                        switch (which) {
                            case -2:
                                Audio525172.this.pendingRequestCode = -1;
                                Audio525172.this.pendingTrackType = -1;
                                break;
                            case -1:
                                // Uses the stored pendingRequestCode, because
                                // onRequestPermissionsResult later switches on this code and reads
                                // pendingTrackType for the row.
                                ActivityCompat.requestPermissions(Audio525172.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio525172.this.pendingRequestCode);
                                break;
                            default:
                                Audio525172.this.pendingRequestCode = -1;
                                Audio525172.this.pendingTrackType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio525172.this.pendingRequestCode = -1;
                        Audio525172.this.pendingTrackType = -1;
                    }
                };
                this.showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            // The pending fields stay set here so onRequestPermissionsResult can finish the job
            // when the user answers.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission is already held, so the sound is set directly; an unknown request code does
        // nothing but still clears the pending state below.
        switch (requestCode) {
            case 1:
                this.setAsRingtone(trackIndex, 1);
                break;
            case 2:
                this.setAsRingtone(trackIndex, 2);
                break;
            case 3:
                this.setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis bounds how
     * old the saved file may be (onCreate passes 86400000, which is 24 hours, or 0). The answer
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.action.LOAD", (Uri) null, this, Audio525172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525172_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. The title gets the station's current song
     * after a blank line when the metadata has one, the shoutcast block lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines, and artist, album and year
     * are cleared because stream metadata carries none.
     */
    private void applyStreamInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // The info is compared by reference with TrackInfo2.empty(), so only that exact object (or
        // null) takes the fallback branch.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // For example item title "Radio One" and song "Tune" give "Radio One", two line
            // separators, then "Tune".
            this.trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackTitle = item.title;
            shoutcastText = "";
        }

        this.trackShoutcast = shoutcastText;
        // Clearing these fields makes onPrepareDialog hide the artist, album and year rows.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Final step of the track info flow started by context menu group 6: clears the pending task
     * and item, then on the main thread replaces the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posting moves the dialog work onto the UI thread, since loader callbacks that call
            // this method may arrive from elsewhere.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so a later showDialog(3)
                    // builds a fresh one.
                    Audio525172.this.removeDialog(3);
                    Audio525172.this.applyStreamInfo(item, info);
                    // The scroll offset is reset before showDialog(2) so onPrepareDialog opens a
                    // new track at the top; only a saved offset restored in onCreate survives.
                    Audio525172.this.trackInfoScrollY = 0;
                    Audio525172.this.showingTrackInfo = true;
                    Audio525172.this.showDialog(2);
                    Audio525172.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Redraws the shuffle button: SHUFFLE is tinted with primaryColor and keeps the current
     * drawable, while SEQUENTIAL and any other value reset the icon and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * icon, stores the mode under PLAYLIST_MODE and shows the optional message. getShuffleMode
     * reads that key first, so the stored value governs later toggles and menu check marks.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled again only when there is no local playlist or
            // hasSameTracks returns false for it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Redraws the repeat button: ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps
     * the normal icon, both tinted primaryColor, while OFF and unknown values use secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The color filter set after the switch replaces this one, so ALL_TRACKS ends
                    // up tinted with primaryColor.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, redraws the icon and stores
     * the mode under REPEAT_MODE, which getRepeatMode reads before any playlist value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when `playing` is true and the
     * service holds this screen's playlist, so playback of another screen's list still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the filename is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFilePresent(String filename) {
        return this.cacheService != null && filename != null && filename.length() > 0
                && new File(this.cacheService.getItemPath(filename)).exists();
    }

    /**
     * Null never counts as new; any other string counts as new unless it equals lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Used on API 23 and above when the app may not write system settings; the dialog's OK opens
     * the system's write-settings screen for this package with request code 50, and
     * onActivityResult continues with the storage step once the permission is granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackType = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio525172.this.pendingRequestCode = -1;
                        Audio525172.this.pendingTrackType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
                        Audio525172.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio525172.this.pendingRequestCode = -1;
                        Audio525172.this.pendingTrackType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio525172.this.pendingRequestCode = -1;
                Audio525172.this.pendingTrackType = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    // hands the newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist yet, the new one is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // The index and state checks below run only when the service's playlist is not
                // equal to the activity's current playlist.
                if (!current.isEqualTo((Object) this.playlist)) {
                    // A different playlist in the service is left playing untouched, and the
                    // method returns before setPlaylist.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own cursor is trusted only if its item is the track
                    // the service reports as current; otherwise the current track is looked up in
                    // the new list, first as an item and then by uri.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) is not valid, so the new playlist keeps its
                    // own cursor in that case.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist before it replaces the
                // service's one, so rows draw the right state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // startIndex is reset to 0 after each hand-over, as every other setPlaylist call in
            // this class also does.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored, so callers can pass null to change a mode silently.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Recolors the player controls. -1 means "derive from the toolbar theme"; if the theme
     * attribute is missing, primaryColor keeps its previous value. secondaryColor starts equal to
     * primaryColor and is replaced by the theme's secondary text color when a toolbar theme
     * exists.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // Both colors must be final before the views below are tinted, because the mode indicators
        // use secondaryColor and the transport controls primaryColor.
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.primaryColor);
        }

        // Each view is looked up and null-checked, so a layout without some of these ids is tinted
        // partly rather than failing.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony for ringtones (type 1). Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the sound type; its outcome comes back as
     * broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // A live stream has no fixed file, so it is refused with a message naming the
                    // sound type.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for a type other than 1, 2 or 4, so callers must pass one of
            // those.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor to `index` even when playback cannot start, then starts playback only
     * if the adapter has an item at that row and the service is known. With an unbound service the
     * same play intent is used for bindService, and onServiceConnected refreshes the controls when
     * it arrives.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter lookup doubles as a bounds check for the row index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play action string and the class come from the service instance, so the intent
            // targets exactly that service.
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateControls treat the title as unset and
            // fetch the service's now-playing text.
            this.titleView = null;
            // When already bound, the controls are refreshed at once; otherwise serviceStarting
            // marks the bind in progress so onStop still unbinds.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event"; callers here ignore the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types to display names: 4 is the alarm sound, 1 the ringtone and 2 the
     * notification sound; any other value throws IllegalArgumentException, for example 3 gives
     * "Invalid type: 3".
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, because updateControls, the receiver and
     * onSaveInstanceState compare or save that string rather than reading the view.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Starts an expansion of the track resources by the playlist manager. The manager receives a
     * skeleton playlist through its static setPlaylist plus the four array resource ids, saves the
     * result under the JSON filename, and answers with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio525172_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio525172/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        // The skeleton must be stored before startService, since the manager takes it from this
        // static slot and not from the intent.
        Audio525172_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525172_track_files);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525172_track_titles);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525172_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525172_track_types);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525172_playlist.json");
        // Saving right after expanding lets a later loadPlaylist find the expanded list.
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh progress; PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        this.showRefreshItem();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, restores the
     * saved scroll row, and then handles a pending auto-play. Auto-play starts only when the
     * service is stopped, or paused while holding a different playlist, so an active or paused
     * session of this same list is not restarted.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio525172));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll row is restored on every refresh, so a rebuilt list reopens at the row saved
        // by saveListPosition.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // autoPlayTrack is cleared whether or not playback started, so it applies to one
            // refresh at most.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // For example a paused service on this same playlist gives isPaused true and
                // samePlaylist true, so the track is not replayed and the user's pause stays in
                // effect.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.needsAutoPlay) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.needsAutoPlay = false;
        }
    }

    /**
     * One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE values used by the mode
     * getters and setters.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev546104.app965903.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preference first, then the local playlist, then the service, then OFF. Since loadRepeatPref
     * falls back to OFF's name, the later sources are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatPref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored value first, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads from the activity's own preferences (getPreferences), separate from the mode
     * preferences file; 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state and current track when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, so it works even after onStop cleared the cached reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Central check for "the service is playing this screen's list"; controls, receivers and menu
     * actions act on the service only when it holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; otherwise phone type 0
     * (PHONE_TYPE_NONE) means no radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Compares against Environment.MEDIA_MOUNTED, the value for writable external storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been created yet, the request is remembered in actionPending and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.actionPending = false;
        } else {
            this.actionPending = true;
        }
    }

    /**
     * actionPending is cleared even without a menu item, so a finished expansion does not show
     * progress when the menu appears later.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.actionPending = false;
    }

    /**
     * Rebuilds the whole control bar from the service's current state. When the service holds this
     * screen's playlist the seek bar is enabled and gets max, position, total time and a seek
     * listener; otherwise everything is reset to the "no track" look and the rows are redrawn.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when it is unset or still "no track", so text set
                    // by NOW_PLAYING_TEXT_CHANGED or an error broadcast is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTimeText(text);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress ticks; progressUpdater stops rescheduling
                        // itself when playback ends.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Seeking acts only on user drags and only when the service holds this playlist,
                // but the time label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio525172.this.audioService != null) {
                            if (Audio525172.this.isPlayingCurrentPlaylist()) {
                                Audio525172.this.audioService.seekTo(progress);
                            }

                            Audio525172.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // This reset runs whenever the service is missing or plays another list, which also
            // stops the paused blink.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file; the playlist goes
     * through the manager's static slot set just before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.action.SAVE", (Uri) null, this, Audio525172_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525172_playlist.json");
        // Must come before startService, since the manager reads the playlist from this static
        // slot.
        Audio525172_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Visibility is restored after stopping, so the label is never left hidden mid-blink; without
     * a time view the timer is not stopped here.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; others start that row through playTrack.
     */
    @Override
    public final void onRowClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which onContextItemSelected reads back. Rows without an item get a
     * generic header and no track info entry.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 leads to the track info flow: pendingItem, then showDialog(3).
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony, matching the check
            // in setAsRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and player entries, each offered where its handler acts on this row
            PlaylistAdapter.addCacheAndPlayerItems(menu, position, item, this.playlist, this.audioService, this.cacheService != null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio525172_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen; with the permission now
     * granted the stored request continues with the storage step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackType != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play and pause are always sent to the service, while
     * prev and next act on the service only when it plays this list and otherwise move the local
     * cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service gets this screen's playlist before the play intent, so pressing play
                // switches the service to this list at its current row (0 when there is no
                // playlist).
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays another list or none, prev only moves this playlist's cursor
            // and redraws the rows, without starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and shows a message for the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the row menu built in onCreateRowContextMenu and by
     * PlaylistAdapter.addCacheAndPlayerItems: the group id picks the action and the item id is the
     * row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so it goes to the superclass unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only sets pendingItem and shows dialog 3; onPrepareDialog then starts the
        // loader for that item.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first make sure the app may write system settings, then go through the
        // storage permission before setAsRingtone runs.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Sharing sends plain text built by buildTrackText; the app-name fallback applies
                // when that text is empty.
                if (this.shareTrackEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = this.buildTrackText(selected);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AdIdProvider.getAppName(this, this.themeId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 11:
                // download the track, then play it
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
                        // The play and reload PendingIntents each take a fresh request code from
                        // RequestCodes.next(), so the system does not treat them as the same
                        // PendingIntent as an earlier one that differs only in extras.
                        int requestCode = RequestCodes.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX", Audio525172_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio525172_PlaylistManager.createLoadIntent(this, "Audio525172_playlist.json");
                        // The reload intent is passed inside the play intent, so the service can
                        // get the playlist manager to load this list when it fires.
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started through an intent carrying the same autoplay PendingIntent,
                            // which the cache service fires after the download.
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.source.isLiveStream()) {
                        // Download only, without playing; the unbound path sends AUTOPLAY false.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.download(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service, since there is no intent path for it here.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both play entries start the row through playTrack.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop are sent only when the row is the service's current track in this
                // same playlist, so the entry cannot stop another list's playback.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // rewind the track to its start
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the playing row the service seeks to 0 and the cached progress is
                    // cleared; for any other row only the cached progress is reset, which needs
                    // the cache service.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        // Delete goes through an intent when the cache service is not bound, so it
                        // still works before the connection arrives.
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views and state, then obtains the playlist. If the playlist manager is idle, an
     * expandable playlist is requested through loadPlaylist and arrives later by broadcast, while
     * a plain one is built from resources and shown at once. If the manager is busy, its broadcast
     * will deliver the result and only the refresh state is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio525172_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the root id from the music_controls
            // layout, which onToolbarSwatchReady looks up.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeId is resolved once per instance before any share text needs it.
        if (this.themeId == -1) {
            this.themeId = AdIdProvider.getDefaultId(this);
        }

        boolean trackInfoActive;
        // Everything saved by onSaveInstanceState is read back here with the same keys; key
        // changes must be made in both places.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch that was still running when state was saved counts as active, so
            // the playlist load below uses a zero max age.
            if (this.pendingItem != null) {
                trackInfoActive = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.actionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent; otherwise refreshList or onServiceConnected plays
            // that row once.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.needsAutoPlay = false;
        // Starting a second load while the manager is loading or expanding is skipped; the pending
        // broadcast will bring the list.
        if (!Audio525172_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio525172_track_types, R.array.Audio525172_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; while the track info dialog is showing or being
                // fetched, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A non-expandable list is built directly from the four array resources with the
                // stored modes, so no broadcast round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio525172/playlist_6";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio525172_track_files,
                        R.array.Audio525172_track_titles, R.array.Audio525172_track_descriptions,
                        R.array.Audio525172_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.playlistId = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here; after
            // rotation they come from the saved state.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio525172_track_types, R.array.Audio525172_track_files);
            }

            if (Audio525172_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is stored for later use by this instance.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyTheme take its colors from the toolbar theme; onToolbarSwatchReady later
        // calls it again with the swatch color.
        this.applyTheme(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is a progress spinner while the
     * info loads. Their contents are filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio525172.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio525172.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate progress, because the loaders report only completion.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the running loader and forgets the item, so its later
                        // result cannot open the info dialog; removeDialog drops the managed
                        // instance.
                        if (Audio525172.this.pendingTask != null) {
                            Audio525172.this.pendingTask.cancel(true);
                            Audio525172.this.pendingTask = null;
                            Audio525172.this.pendingItem = null;
                            Audio525172.this.removeDialog(3);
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
     * Builds the options menu. refreshItem is kept only when a refresh action is needed, and a
     * progress request made before the menu existed (actionPending) is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without refreshNeeded the refresh item is removed and refreshItem cleared, so
        // showRefreshItem only records actionPending.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.actionPending) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info loader so its callback cannot act on a destroyed activity; unbinding
     * happens earlier, in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions: refresh re-expands the playlist, the repeat and shuffle entries call the mode
     * setters without a toast, share builds text from the service or the playlist, and stop is
     * sent to the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the new list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred when it has a track; "no track" is
                // never shared, and a shareable uri of the current item is appended after one
                // space.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackText(this.playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app name.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AdIdProvider.getAppName(this, this.themeId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the call also reaches
                // super.onOptionsItemSelected.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled ids and the shuffle entries go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row on every pause so refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Fills the dialogs before each display. For dialog 2 each section (artist, album, year,
     * shoutcast, description) shows its heading, divider and text only when the value is non-empty
     * and hides all three otherwise. For dialog 3 a loader for pendingItem is started, chosen by
     * whether the item is a live stream, an asset or another file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Missing views are skipped one by one, so a layout without a divider or heading
                // still shows the rest.
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; scrolling earlier would find no content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio525172.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is re-stored in pendingItem below, so the progress dialog's cancel and
            // onDestroy can find the task for it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams take the metadata loader only when the uri differs from lastHtml;
                // otherwise showTrackInfo runs at once with the empty info, which leaves artist,
                // album, year and the shoutcast block empty.
                if (item.source.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        ItemLoader streamTask = new ItemLoader(new Audio525172ItemLoadListener(this, item));
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener tagListener = new Audio525172TrackInfoLoadedListener(this, item);
                // Asset tracks are opened from the app's assets under the playlist folder when one
                // is set, and other items go to AudioMetadataTask by uri.
                if (item.isAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(tagListener);
                    this.pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and the
                        // fallback runnable is posted instead of leaving the progress dialog up.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio525172TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                AudioMetadataTask fileTask = new AudioMetadataTask(tagListener);
                this.pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item the error runnable is posted to the handler.
            if (this.handler != null) {
                this.handler.post(new Audio525172TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes from getShuffleMode and
     * getRepeatMode, so the menu agrees with the stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from requestStoragePermission with the same mapping (1
     * to 1, 2 to 2, 3 to 4) and the row stored in pendingTrackType; 0 in grantResults is
     * PERMISSION_GRANTED. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared on every outcome, including denial and other codes.
        this.pendingRequestCode = -1;
        this.pendingTrackType = -1;
    }

    /**
     * On coming back from stopped, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED triggers a new expansion, SAVED reloads with a 24-hour max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio525172_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog, pending fetch, refresh flags and title text under the keys
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's view only while it is showing; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.actionPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each guarded so repeated onStart
     * calls do not bind or register twice; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // The player connection is bound with a START intent; 1 is Context.BIND_AUTO_CREATE, which
        // creates the service if needed.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev546104.app965903.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        // Binding the cache service leads to cacheConnection, which starts CacheTask.
        if (!this.cacheServiceBound && !this.cacheServiceStarting) {
            this.cacheServiceStarting = true;
            this.bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", (Uri) null, this, AudioCacheService.class), this.cacheConnection, 1);
        }

        // The filter covers state, now-playing text, position, track change and error broadcasts
        // from AudioService; AudioServiceReceiver ignores them unless the service plays this list.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls right away with whatever service reference is held;
        // onServiceConnected refreshes them again once the binding completes.
        this.updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels CacheTask, unbinds both services, unregisters all receivers, ends the
     * blink and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager is saving or expanding keeps a second write from
        // overlapping its work.
        if (this.playlistExpandable && !Audio525172_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also happens when the bind was requested but not yet connected, which is why
        // serviceStarting is checked as well.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheServiceBound || this.cacheServiceStarting) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // The time label is made visible even if the timer stopped mid-blink, so the next start
        // does not show a hidden label.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so the lookups in setTrackTitle and updateControls find them
        // again after a restart.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A background color other than -1 repaints the control bar; the foreground color is always
     * passed to applyTheme, where -1 means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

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
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist and sync
     * it into the service, NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision is made before `playlist` is replaced: the service is updated only
                // if it exists and either has no playlist or holds the one this screen showed
                // until now.
                boolean updateService = true;
                if (Audio525172.this.audioService == null
                        || Audio525172.this.audioService.getPlaylist() != null && !Audio525172.this.audioService.getPlaylist().isSamePlaylist(Audio525172.this.playlist)) {
                    updateService = false;
                }
                // The modes are read from the preferences first and then written over the loaded
                // playlist's own values, so the user's stored choice wins.
                Playlist.RepeatMode repeatMode = Audio525172.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio525172.this.getShuffleMode();
                Playlist loaded = Audio525172_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Audio525172.this.playlist = loaded;
                    Audio525172.this.playlist.repeatMode = repeatMode;
                    Audio525172.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the new list carries the
                    // service's current row and state when the rows are drawn.
                    Audio525172.this.syncServicePlaylist(Audio525172.this.playlist);
                    Audio525172.this.refreshList();
                    Audio525172.this.updateModeIndicators();
                    // After a load the playlist is saved back, so the modes just applied are
                    // stored with it.
                    Audio525172.this.savePlaylist();
                    if (updateService) {
                        Audio525172.this.audioService.setPlaylist(Audio525172.this.playlist);
                        Audio525172.this.audioService.startIndex = 0;
                    }
                    Audio525172.this.updateControls();
                    if (Audio525172.this.audioService != null && Audio525172.this.isPlayingCurrentPlaylist()
                            && Audio525172.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio525172.this.startBlinking();
                    }
                }
                return;
            }
            // A missing or too old saved playlist leads to a full expansion from the resources.
            if ("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio525172.this.expandPlaylist();
                return;
            }
            // Same steps as LOADED without saving, because expandPlaylist already asked the
            // manager to save after expanding.
            if ("com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio525172.this.audioService == null
                        || Audio525172.this.audioService.getPlaylist() != null && !Audio525172.this.audioService.getPlaylist().isSamePlaylist(Audio525172.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio525172.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio525172.this.getShuffleMode();
                Playlist expanded = Audio525172_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio525172.this.playlist = expanded;
                    Audio525172.this.playlist.repeatMode = repeatMode;
                    Audio525172.this.playlist.shuffleMode = shuffleMode;
                    Audio525172.this.syncServicePlaylist(Audio525172.this.playlist);
                    Audio525172.this.refreshList();
                    Audio525172.this.updateModeIndicators();
                    if (updateService) {
                        Audio525172.this.audioService.setPlaylist(Audio525172.this.playlist);
                        Audio525172.this.audioService.startIndex = 0;
                    }
                }
                Audio525172.this.hideRefreshItem();
                return;
            }
            // Only ERROR broadcasts are handled here; valueOf throws if the STATUS extra is not a
            // PlaylistStatus name.
            if (!"com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app965903.Audio525172.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio525172.this.hideRefreshItem();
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
     * Mirrors AudioService's broadcasts onto the control bar and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another screen's playlist or none.
            if (!Audio525172.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is not a PlaybackState name, and throws
                // NullPointerException if it is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio525172.this.audioService != null) {
                            Audio525172.this.setTrackTitle(Audio525172.this.audioService.getNowPlayingText());
                        }
                        Audio525172.this.updatePlayPauseButtons(true);
                        Audio525172.this.stopBlinking();
                        if (Audio525172.this.seekBar != null) {
                            Audio525172.this.seekBar.setProgress(0);
                        }
                        Audio525172.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the progress is reset and the title cleared, unless it already reads
                    // "no track".
                    case Stopped:
                        Audio525172.this.resetProgress();
                        Audio525172.this.updatePlayPauseButtons(false);
                        Audio525172.this.stopBlinking();
                        if (Audio525172.this.statusText != null
                                && !Audio525172.this.statusText.equals(Audio525172.this.getString(R.string.no_track))) {
                            Audio525172.this.setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the whole bar through updateControls, which also starts the
                    // one-second progress ticks.
                    case Playing:
                        Audio525172.this.updateControls();
                        Audio525172.this.updatePlayPauseButtons(true);
                        Audio525172.this.stopBlinking();
                        break;
                    // Paused switches to the play button and starts blinking the time label.
                    case Paused:
                        Audio525172.this.updatePlayPauseButtons(false);
                        Audio525172.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = Audio525172.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra is read as 0.
            if ("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio525172.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.SEEK_POSITION", 0);
                    Audio525172.this.seekBar.setProgress(position);
                    Audio525172.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or missing text shows "no track". Non-empty text is replaced by an empty title
            // while the service is stopped and the title is not already "no track".
            if ("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio525172.this.audioService != null && Audio525172.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio525172.this.statusText != null
                            && !Audio525172.this.statusText.equals(Audio525172.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio525172.this.getString(R.string.no_track);
                }
                Audio525172.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no work here; an ERROR with a message shows the message in the
            // title.
            if (!"com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app965903.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio525172.this.setTrackTitle(message);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio525172 owner;

        /**
         * Walks the playlist on a background thread and fixes each cached item's state: pinned
         * items are marked incomplete when caching is off or their file is gone, unpinned
         * DOWNLOADED items become complete or NONE by the same test, queued items are downloaded
         * when auto-download is on, and the service's current track is marked PLAYING, STREAMING
         * or PAUSED. Returns whether anything changed, and the loop stops early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.cacheService != null) {
                // Two global settings: the isCacheEnabled flag decides whether a cached file
                // counts as present, and isAutoDownloadEnabled whether queued items are fetched
                // now.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() stands in for the
                    // current item, and the current-track marking below is skipped because
                    // samePlaylist is false.
                    AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A pinned item whose file is present is left as it is; otherwise
                                // it is marked incomplete.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.owner.isCachedFilePresent(cacheItem.filename))) {
                                        this.owner.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.isCachedFilePresent(cacheItem.filename)) {
                                        this.owner.cacheService.setItemComplete(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Live streams and non-cacheable items are never downloaded, even
                                // when queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service: streaming while
                            // playing gives STREAMING, playing from a file gives PLAYING, and
                            // paused gives PAUSED; a stopped service leaves the mark unchanged.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pinned and DOWNLOADED checks run, since
                    // there is no current track to mark.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.owner.isCachedFilePresent(cacheItem.filename)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.isCachedFilePresent(cacheItem.filename)) {
                                        this.owner.cacheService.setItemComplete(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
