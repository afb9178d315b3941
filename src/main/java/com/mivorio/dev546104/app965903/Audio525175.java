/*
 * Shows one playlist of audio tracks with transport controls, a seek bar and per-row context
 * actions, while playback and downloading run in AudioService and AudioCacheService. onStart binds
 * both services and registers four local broadcast receivers; onStop saves the playlist and undoes
 * each binding and registration, so the two calls must stay paired. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by Audio525175_PlaylistManager,
 * whose broadcasts install it and hand it to the service through syncServicePlaylist. Commands
 * reach the services as startService intents built from the bound service's own action strings,
 * and the services' broadcasts come back to redraw the controls and list. Ringtone, notification
 * and alarm assignment pass through a write-settings check and a storage permission request,
 * carrying the chosen action and row across those asynchronous steps in pendingPermissionType and
 * pendingTrackIndex.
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
import java.util.concurrent.TimeUnit;

/**
 * Receives clicks from the control bar and the row click and row context-menu callbacks of
 * PlaylistAdapter; refreshAdapter passes this activity into the adapter for those roles.
 */
public class Audio525175 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener
{
    /**
     * Resource id of the app name used in share text when no track text is available; -1 means not
     * resolved yet, and onCreate replaces it with AdIdProvider.getDefaultId.
     */
    int appNameResId = -1;

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio525175_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared static activityHelper under the
     * key "material".
     */
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 belongs to the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted; the grant is read again
     * with canWriteSettings, and the postponed ringtone, notification or alarm action resumes only
     * when it is now held.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50 :
                if (canWriteSettings())
                {
                    // Both pending values must still be set; a cancelled dialog or an earlier
                    // completion leaves them at -1 and nothing is resumed.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        setAudioWithPermission(pendingPermissionType, pendingTrackIndex);
                }
                else
                {
                    // Clearing here keeps a later permission result from acting on a stale row.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default : break;
        }
        // The superclass sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Transport commands are not called on the bound service
     * directly but sent through startService with the service's own action string and class, so
     * play, pause and stop need a bound audioService and do nothing without one.
     */
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the screen's playlist to the service first so TRACK_INDEX refers to
                // this list; the index is the playlist's current one, or 0 when there is no
                // playlist. PLAYER_TYPE 0 is the value onStart also uses when binding.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                        .putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", trackIndex)
                        .putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                startService(service);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
                return;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
                return;
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this same playlist the step goes through the service;
            // otherwise only the local cursor moves and the list is redrawn so the highlighted row
            // follows, without starting playback. With no playlist at all a toast reports it.
            if (isPlayingThisPlaylist())
            {
                Intent service = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(service);
                return;
            }
            else if (playlist != null)
            {
                // Moving the cursor here does not touch the service, which may be playing a
                // different list.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else if (id == R.id.next)
        {
            // Same three-way choice as prev; the local step uses advance with the MANUAL reason
            // rather than the service's next action.
            if (isPlayingThisPlaylist())
            {
                Intent service = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(service);
                return;
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else if (id == R.id.indicator_shuffle)
        {
            // A two-state toggle: SEQUENTIAL switches to SHUFFLE, any other mode switches back to
            // SEQUENTIAL, each with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; setRepeatMode applies,
            // persists and announces each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF :
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK :
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS :
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default :
                break;
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item)
    {
        // Rows put their position in the item id and the action in the group id (see
        // onCreateRowContextMenu). An id of -1 does not come from a row and goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId)
        {
        // Groups 1, 2 and 3 (ringtone, notification, alarm) share one path: the menu flag must be
        // on, then either write-settings access already exists and the storage check follows, or a
        // confirmation dialog asks for it while remembering type and row. The group number is also
        // the type code that setAudioWithPermission and onRequestPermissionsResult map to a
        // RingtoneManager type.
        case 1 :
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                    setAudioWithPermission(1, position);
                else
                    requestWriteSettingsPermission(1, position);
            }
            break;
        case 2 :
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                    setAudioWithPermission(2, position);
                else
                    requestWriteSettingsPermission(2, position);
            }
            break;
        case 3 :
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                    setAudioWithPermission(3, position);
                else
                    requestWriteSettingsPermission(3, position);
            }
            break;
        case 4 :
            // Share sends a plain-text ACTION_SEND built from the row's title, album, artist, year
            // and shareable URI; an empty text falls back to the listening_to string with the app
            // name. A missing playlist or row shows a toast and sends nothing.
            if (shareMenuEnabled)
            {
                Intent send = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to,
                                    AdIdProvider.getAppName(this, appNameResId));
                        send = new Intent();
                        send.setAction(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (send != null)
                    startActivity(send);
            }
            break;
        // Track info is asynchronous: the row is stored in pendingTrack before showDialog(3),
        // because onPrepareDialog for the progress dialog reads pendingTrack to pick and start the
        // loader. Swapping the two steps would open the dialog with no track to load.
        case 6 :
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null)
                {
                    pendingTrack = trackItem;
                    showDialog(3);
                }
            }
            break;
        // Groups 11 and 12 act only on a row that is cacheable and not a live stream. Group 11
        // downloads and then plays; group 12 only downloads. With the cache service bound the call
        // is direct, otherwise a DOWNLOAD intent starts the service with the same data as extras.
        case 11 :
        case 12 :
            if (playlist != null)
            {
                final AudioItem item1 = playlist.getItem(position);
                if ((item1 != null) && item1.isCacheable() && !item1.source.isLiveStream())
                {
                    if (groupId == 11)
                    {
                        // Play intents for different rows share action and class, and
                        // PendingIntent matching ignores extras, so a fresh request code from
                        // RequestCodes.next keeps each one from resolving to an earlier
                        // PendingIntent that carries another row's TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = item1.title;
                        // The deferred play intent carries the row position, the playlist id, the
                        // manager's action prefix, the title when present, and a second
                        // PendingIntent built by Audio525175_PlaylistManager.createLoadIntent for
                        // Audio525175_playlist.json.
                        Intent playIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.PLAY",
                                null, this, AudioService.class)
                                .putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position)
                                .putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_ID",
                                currentList.id);
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525175_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TITLE", title);
                        Intent loadIntent = Audio525175_PlaylistManager.createLoadIntent(this,
                                "Audio525175_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // Bound cache service: the play PendingIntent goes straight into
                            // downloadItem. Unbound: the same PendingIntent travels as
                            // AUTOPLAY_INTENT on a DOWNLOAD intent with AUTOPLAY true, sent
                            // through the application context.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(item1.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class)
                                        .putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item1.uri)
                                        .putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", true)
                                        .putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                    else if (audioCacheService == null)
                    {
                        Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class)
                                .putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item1.uri)
                                .putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    else
                        audioCacheService.download(item1.uri);
                }
            }
            break;
        // Cancelling needs the bound cache service; with none the selection does nothing but is
        // still reported as handled.
        case 13 :
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null)
                    audioCacheService.cancelDownload(item1.uri);
            }
            break;
        // Both play groups start the row through playTrack, which also moves the local cursor to
        // it.
        case 14 :
        case 15 :
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop (groups 16 and 17) apply only when the row is the current track of the
        // playlist the service holds; any other row is ignored. Auto-play is switched off before
        // the command is sent.
        case 16 :
            if (audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent service = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(service);
                }
            }
            break;
        case 17 :
            if (audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent service = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(service);
                }
            }
            break;
        // Restart from the beginning: for the service's current track the player seeks to 0 and
        // the cached progress is reset; for any other row only the cached progress is reset, which
        // needs the bound cache service. The list is redrawn only when one of these happened.
        case 18 :
            if (audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean acted = false;
                if (samePlaylist && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                    acted = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                    acted = true;
                }
                if (acted)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // Deletes the cached copy, directly when the cache service is bound or through a DELETE
        // intent otherwise.
        case 19 :
            if (playlist != null)
            {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null)
                {
                    if (audioCacheService == null)
                    {
                        Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class)
                                .putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item1.uri);
                        startService(cacheIntent);
                    }
                    else
                        audioCacheService.deleteItem(item1.uri);
                }
            }
            break;
        // Any other group comes from a menu this class does not build.
        default :
            return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed, even when its guard kept it from
        // acting.
        return true;
    }

    /**
     * Builds share text as "title (album, artist, year)" with empty parts left out, then the URI
     * when hasShareableUri is true, all wrapped in the listening_to format. With title "Song",
     * album "Live", no artist and year "1999" the inner text is "Song (Live, 1999)". Without a
     * title the URI alone is used; with a null item the format receives an empty string.
     */
    private String buildNowPlayingText(AudioItem item1)
    {
        String text = "";
        if (item1 != null && item1.title != null && item1.title.length() > 0)
        {
            text = item1.title;

            boolean haveAlbum = item1.album != null && item1.album.length() > 0;
            boolean haveArtist = item1.artist != null && item1.artist.length() > 0;
            boolean haveYear = item1.year != null && item1.year.length() > 0;
            // The parentheses appear only when at least one of album, artist or year is non-empty,
            // so a bare title gets no "()".
            if (haveAlbum || haveArtist || haveYear)
            {
                text += " (";
                if (haveAlbum)
                {
                    text += item1.album;
                    if (haveArtist)
                        text += (", " + item1.artist);
                    if (haveYear)
                        text += (", " + item1.year);
                }
                else if (haveArtist)
                {
                    text += item1.artist;
                    if (haveYear)
                        text += (", " + item1.year);
                }
                else if (haveYear)
                    text +=  item1.year;
                text += ")";
            }

            if (item1.hasShareableUri())
            {
                // A single space separates the URI from any text before it.
                if (text.length() > 0)
                    text += " ";
                text += item1.uri;
            }
        }
        else if (item1 != null && item1.uri != null && item1.uri.length() > 0)
            text = item1.uri;
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Second gate for ringtone, notification and alarm after write-settings access: the storage
     * write permission. Type and row are stored first because a permission result arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. The type doubles as the
     * permission request code, so codes 1, 2 and 3 map back to the same actions.
     */
    private void setAudioWithPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform wants a rationale, a confirmation dialog explains first; OK asks
            // for the permission with the stored type as request code, while any other button or a
            // cancel clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE :
                            ActivityCompat.requestPermissions(Audio525175.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE :
                        default :
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No rationale needed: the system request goes out at once with the type as its
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission already held: the type maps to its RingtoneManager constant and
            // setAudioAs runs at once. An unknown type does nothing, and the pending pair is
            // cleared in every case.
            switch (type)
            {
            case 1 :
                setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2 :
                setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3 :
                setAudioAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default :
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the controls, list and playlist, restores the track-info dialog and status state, and
     * chooses between a playlist built directly from resources and one supplied by the playlist
     * manager. Service binding is left to onStart.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525175_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            // setInflatedId(View.NO_ID) leaves the inflated layout's own root id in place instead
            // of replacing it; a null result hides the stub.
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlsView = controlStub.inflate();
            if (controlsView == null)
                controlStub.setVisibility(View.GONE);
        }

        // Buttons are cached in fields only if not found yet, the same way updatePlayPauseButtons
        // looks them up; every control sends its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AdIdProvider.getDefaultId(this);

        // True when a track-info lookup was running at save time; it makes the refresh below pass
        // a maximum age of 0 instead of 24 hours.
        boolean pendingInfo = false;
        if (savedInstanceState != null)
        {
            // Restores the dialog content and list and menu flags written by onSaveInstanceState;
            // the keys must match the ones used there.
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_KEY_MOST_RECENT_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_KEY_MOST_RECENT_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(SAVE_KEY_GETTING_TRACK_INFO);
            if (pendingTrack != null)
                pendingInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVE_KEY_STATUS_TEXT);
            // Reapplies the last status line so the title does not fall back to empty after
            // rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            // Row to start once playlist and service are both ready, or -1 for none;
            // refreshAdapter or the service connection consumes it.
            autoPlayTrack = activityIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            activityIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is not busy, an expandable playlist needs the refresh action and a LOAD
        // request whose maximum age is 24 hours, or 0 when a track-info dialog was open or
        // pending. A fixed playlist is built here from the resource arrays with the stored shuffle
        // and repeat modes and the class name as its id.
        if (!Audio525175_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525175_track_types,
                    R.array.Audio525175_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long refreshInterval = (!showingTrackInfo && !pendingInfo) ?
                    TimeUnit.HOURS.toMillis(24) : 0;
                schedulePlaylistRefresh(refreshInterval);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio525175/playlist_9";
                Playlist.PlaylistExpander withTracks = expander.withResources(this,
                        R.array.Audio525175_track_files,
                        R.array.Audio525175_track_titles,
                        R.array.Audio525175_track_descriptions,
                        R.array.Audio525175_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already loading: on a fresh start only expandability is decided here,
            // and the refresh animation starts if an expansion is running; the playlist itself
            // arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio525175_track_types,
                        R.array.Audio525175_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio525175_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Color.WHITE is the value applyToolbarColors reads as a request to derive the icon color
        // from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 an indeterminate progress while they load.
     * Both are managed dialogs, so onPrepareDialog refills them each time they are shown.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2 :
            //noinspection InflateParams
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3 :
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running loader with interruption and
            // forgets the pending track; removeDialog(3) discards the dialog so it is rebuilt next
            // time. With no task running the cancel changes nothing.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress;
            break;
        default :
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to an always-visible action with its icon, or removed entirely
        // when shareActionEnabled is off.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item stays only when needRefreshAction is set. refreshMenuItem is what the
        // animation expands and collapses; if startRefreshAnimation ran before this menu existed,
        // progressWhenReady is set and the animation starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The loader is cancelled with interruption and the service reference dropped so neither is
     * used after the activity ends.
     */
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true /* interrupt if needed */);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each handled item sets result; unhandled items, and the two shuffle items, also go to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
        // The item answers with the no_current_track toast in every case.
        case R.id.goto_current_track :
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        // Refresh saves the scroll position first, then requests a full expansion from the
        // playlist manager.
        case R.id.refresh :
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        // Repeat items need a playlist and change the mode silently with a null message, unlike
        // the indicator button, which shows a toast.
        case R.id.repeat_mode_all :
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_off :
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single :
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        // Share prefers the service's now-playing text, ignoring the no_track placeholder, plus
        // the current item's shareable URI; without a service track it uses the local current row;
        // as a last resort it uses the app name.
        case R.id.share :
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasShareableUri())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem item1 = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(item1);
            }

            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to,
                        AdIdProvider.getAppName(this, appNameResId));

            Intent send = new Intent();
            send.setAction(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(send);
            result = true;
            break;
        // Shuffle items set the mode without a toast.
        case R.id.shuffle_mode_off :
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on :
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Stop is reported handled even when no service is bound.
        case R.id.stop :
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(service);
            }
            result = true;
            break;
        default :
            break;
        }
        if (!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Scroll position, player state and current track are written on every pause;
     * retainingInstance is reset here and set again only by
     * onRetainCustomNonConfigurationInstance.
     */
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: dialog 2 copies the cached trackInfo
     * fields into the view, dialog 3 starts the loader that fits the pending track.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2 :
            // Filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;
                View viewLine;
                View viewPlaceholder;
                // An empty title shows the track_has_no_title string.
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                // Artist, album, year, stream status and description share one pattern: heading,
                // divider line and text are shown together when the value is non-empty and hidden
                // together with GONE otherwise. fillTrackInfo sets artist, album and year to
                // empty, so those sections stay hidden for details it produced.
                viewPlaceholder = trackInfoView.findViewById(R.id.artist_heading);
                viewLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                viewPlaceholder = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                viewPlaceholder = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                viewPlaceholder = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                viewPlaceholder = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                    }
                    else
                        return;
                    // The saved scroll offset is applied through post, so it runs later on the
                    // main thread after the description text set above is in place.
                    final ScrollView scroll =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                    {
                        scroll.post(new Runnable()
                        {
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else
                {
                    if (viewPlaceholder != null)
                        viewPlaceholder.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
            break;
        case 3 :
            // A live stream goes to ItemLoader with its URL unless that URL equals lastBadHtml, in
            // which case details show at once with TrackInfo2.empty() and no request. Other tracks
            // go to AssetInfoLoader for assets and to AudioMetadataTask otherwise. The task is
            // kept in trackInfoTask so cancelling the dialog or destroying the activity can stop
            // it.
            final AudioItem fromPending = pendingTrack;
            if (fromPending != null)
            {
                if (fromPending.source.isLiveStream())
                {
                    if (isNotLastBadHtml(fromPending.uri))
                    {
                        pendingTrack = fromPending;
                        ItemLoader task = new ItemLoader(new Audio525175ItemLoadListener(this, fromPending));
                        trackInfoTask = task;
                        task.execute(fromPending.uri);
                    }
                    else
                        showTrackInfo(fromPending, TrackInfo2.empty());
                }
                else
                {
                    pendingTrack = fromPending;
                    TrackInfoListener consumer = new Audio525175TrackInfoLoadedListener(this, fromPending);
                    if (fromPending.isAsset())
                    {
                        AssetInfoLoader task = new AssetInfoLoader(consumer);
                        trackInfoTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist's folder when one is set:
                            // uri "a.mp3" in folder "music" opens "music/a.mp3".
                            String fileUri = fromPending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fileUri = folder + "/" + fileUri;
                            AssetFileDescriptor descriptor = getAssets().openFd(fileUri);
                            task.execute(descriptor);
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the pending state and posts
                            // Audio525175TrackInfoFallback for the same item instead of leaving
                            // the progress dialog waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio525175TrackInfoFallback(this, fromPending));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset files are read from their URI by AudioMetadataTask, reporting
                        // to the same listener as the asset loader.
                        AudioMetadataTask task = new AudioMetadataTask(consumer);
                        trackInfoTask = task;
                        task.execute(fromPending.uri);
                    }
                }
            }
            else
            {
                // With no pending track an error runnable is posted to the main thread.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio525175TrackInfoErrorRunnable(this));
                }
            }
            break;
        default :
            break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens; any mode other than SEQUENTIAL checks shuffle-on, and an unknown repeat mode checks
     * repeat-off.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item1 = menu.findItem(R.id.shuffle_mode);
        if (item1 != null)
        {
            SubMenu menu2 = item1.getSubMenu();
            if (menu2 != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int undef = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                item1 = menu2.findItem(undef);
                if (item1 != null)
                    item1.setChecked(true);
            }
        }
        item1 = menu.findItem(R.id.repeat_mode);
        if (item1 != null)
        {
            SubMenu menu2 = item1.getSubMenu();
            if (menu2 != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int undef;
                switch (repeatMode)
                {
                default :
                case OFF :
                    undef = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK :
                    undef = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS :
                    undef = R.id.repeat_mode_all;
                    break;
                }
                item1 = menu2.findItem(undef);
                if (item1 != null)
                    item1.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the type codes setAudioWithPermission passes. An empty
     * grantResults array means the request was interrupted and counts as denied. The pending pair
     * is cleared after every result, granted or not, including codes handled by the superclass.
     */
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1 :
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2 :
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3 :
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default :
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist refreshes ads and lets the
     * manager's saved status decide the next step: a new expansion when it reports EXPANDED, or a
     * LOAD with a 24-hour maximum age when it reports SAVED; other statuses do nothing.
     */
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio525175_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                schedulePlaylistRefresh(TimeUnit.HOURS.toMillis(24));
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * retainingInstance marks that this instance is being handed over across a configuration
     * change; onPause resets it.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the dialog shows; otherwise the last
     * stored offset is written. pendingTrack is saved only while a lookup is running, and onCreate
     * treats its presence as a pending lookup.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable(SAVE_KEY_GETTING_TRACK_INFO, pendingTrack);
        outState.putString(SAVE_KEY_MOST_RECENT_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_KEY_MOST_RECENT_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds each service once per start: the BindRequested flags stop a second bindService while a
     * connection is still pending. Each receiver is created and registered only when its field is
     * null, and onStop unregisters it and nulls the field, so every registration has exactly one
     * matching removal.
     */
    public void onStart()
    {
        super.onStart();
        // The player type preference is reread on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested)
        {
            cacheServiceBindRequested = true;
            bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            // The playlist receiver listens for loaded, not loaded, saved, expanded and error
            // outcomes from Audio525175_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Controls are drawn now from whatever service state is known; the service connection
        // redraws them once bound.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: the playlist is saved unless the manager is already saving, the cache sync
     * is cancelled, both services are unbound, all receivers are unregistered, the blink stops and
     * the refresh animation collapses.
     */
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Audio525175_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet is undone as well, since bindService
        // already registered the connection; both flags reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheServiceBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        // The time label is made visible so it does not stay hidden if the blink stopped in its
        // off phase.
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so setTrackTitle and refreshPlaybackUi look them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 means no swatch color: the control bar keeps its background and only
     * the icon colors are recomputed from textColor.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            Audio525175.this.toolbarColor = toolbarColor;
            LinearLayout layout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(Audio525175.this.toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    protected void onUserLeaveHint()
    {
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Scroll offset of the track-info dialog, saved and restored so the description keeps its
     * place across rotation.
     */
    int trackInfoScrollY;
    /**
     * Dialog text set by fillTrackInfo, saved in onSaveInstanceState and shown by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null only between the context action and
     * showTrackInfo, a failure or a cancel.
     */
    AudioItem pendingTrack;
    /**
     * Running details loader, cancelled by the progress dialog's cancel and by onDestroy.
     */
    InfoTask trackInfoTask;
    /**
     * URL compared by isNotLastBadHtml; a live stream with this URL skips the network loader and
     * shows empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a value is found again only under
     * the key it was saved with.
     */
    private static final String SAVE_KEY_MOST_RECENT_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_KEY_MOST_RECENT_BAD_HTML = "LastBad7Html";
    private static final String SAVE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Intent extra read in onCreate naming the row to play at startup.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * -1 means no pending assignment. The type is 1 ringtone, 2 notification, 3 alarm, and the
     * index is the row; they survive the detour through a dialog or the settings screen but are
     * not saved with instance state.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The screen's playlist; when the service connects holding the same playlist, this is replaced
     * by the service's own instance so both act on one object.
     */
    private Playlist playlist;
    /**
     * Request to play row 0 once playlist and service are ready; cleared when honoured.
     */
    private boolean autoPlayPending;

    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog should be up; saved so it returns after rotation.
     */
    boolean showingTrackInfo;
    private PendingTrackHolder pendingCacheRequest;
    private PlayerType streamType = PlayerType.STREAM;

    private static boolean initialFlag = true;

    /**
     * Whether the playlist comes from the manager; it decides refresh scheduling, the work in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;

    private View trackInfoView;
    private Toast toast = null;
    private int displayRotation = -1;

    private int toolbarColor;
    private int iconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * Each row flag both adds its context-menu entry and enables the matching handler;
     * shareActionEnabled governs only the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private static MivorioActivity.ParentReachability activityHelper = new MivorioActivity.ParentReachability();

    /**
     * Last text put in the title line, saved across rotation and compared with the no_track string
     * to decide whether it may be overwritten.
     */
    private String statusText;

    /**
     * Blink phase: the next tick shows the time when true and hides it when false.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * serviceBound is true from connection until disconnect or unbind; serviceBindRequested is
     * true from bindService until onStop. Together they decide whether onStart binds and whether
     * onStop unbinds; the cache pair works the same way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until the service connects and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Null until the cache service connects; while null, cache actions fall back to intents sent
     * with startService.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Background pass started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current-time label between visible and invisible; nothing happens
        // until that label has been looked up.
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onRowClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Without a playlist or a valid row no entries are added.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is offered only where hasTelephony is true, the same check
            // setAudioAs makes before assigning a ringtone.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            // The cache and player entries, each offered where its handler acts on this row.
            PlaylistAdapter.addCacheAndPlayerItems(menu, position, item, playlist, audioService, audioCacheService != null);
        }
    }

    /**
     * Turns loaded stream info into the dialog fields. For an item titled "A" whose stream reports
     * song "B", the title becomes "A", two line separators, then "B". The status block lists
     * online or offline, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity: only that shared instance counts as "no
        // stream info". Any other TrackInfo2, even one with all fields zero, produces the status
        // and listener block.
        if (info != null && info != TrackInfo2.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always reset to empty here, and the description comes from
        // the playlist item, not from the loaded info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a details lookup. The task and pending track are cleared at once; the dialog work is
     * posted to the main thread, where the progress dialog is removed, the fields filled, the
     * scroll offset set back to the top and the details dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the mode name under PLAYLIST_MODE and toasts the message when it is
     * non-empty. Switching to SHUFFLE reorders the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        Playlist servicePlaylist;
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when hasSameTracks reports that its tracks
                // differ from the local list, which was already shuffled just above. Without this
                // check the same order would be shuffled twice.
                boolean sameTracks = playlist != null ?
                    servicePlaylist.hasSameTracks(playlist) : false;
                if (!sameTracks)
                    servicePlaylist.shuffle();
            }
        }
        // The indicator and stored preference change even when neither playlist exists, so the
        // mode applies to the next list built.
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPreferences3();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL paints the shuffle icon with activeIconColor and SHUFFLE with iconColor, so the
     * two states differ by tint on the same drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
    {
        ImageButton indicatorButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
            int drawableId = R.drawable.ic_shuffle_black_24dp;
            int color;
            switch (newMode)
            {
            case SEQUENTIAL :
                indicatorButton.setImageDrawable(getResources().getDrawable(drawableId));
                color = activeIconColor;
                break;
            case SHUFFLE :
                color = iconColor;
                break;
            default :
                indicatorButton.setImageDrawable(getResources().getDrawable(drawableId));
                indicatorButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service's mode is set before the local playlist's, followed by the indicator, the
     * REPEAT_MODE preference and the optional toast, as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPreferences3();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted with activeIconColor and the other two with iconColor. An unknown mode is drawn as
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode)
    {
        ImageView indicatorButton =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null)
        {
            int color;
            int drawableId;
            switch (newMode)
            {
            default :
            case OFF :
                drawableId = R.drawable.ic_repeat_black_24dp;
                color = activeIconColor;
                break;
            case ONE_TRACK :
                drawableId = R.drawable.ic_repeat_one_black_24dp;
                color = iconColor;
                break;
            case ALL_TRACKS :
                drawableId = R.drawable.ic_repeat_black_24dp;
                indicatorButton.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                color = iconColor;
                break;
            }
            indicatorButton.setImageDrawable(getResources().getDrawable(drawableId));
            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences file holding the shuffle and repeat mode names. Scroll position and player state
     * are kept separately in getPreferences, which is private to this activity.
     */
    private SharedPreferences getPreferences3()
    {
        return getSharedPreferences("com.mivorio.dev546104.app965903.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first; only when loadShuffleMode returns null does it fall back
     * to the local playlist, then the service, then SEQUENTIAL. getRepeatMode follows the same
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * A missing key yields OFF. The stored text must be an enum constant's name, as setRepeatMode
     * writes it, or valueOf throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPreferences3();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * A missing key yields SEQUENTIAL; setShuffleMode writes name(), which valueOf reads back
     * here.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPreferences3();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Asks the playlist manager to load Audio525175_playlist.json with a maximum acceptable age in
     * milliseconds. PlaylistManagerReceiver handles the resulting broadcasts, and
     * PLAYLIST_NOT_LOADED there leads to expandPlaylist.
     */
    private void schedulePlaylistRefresh(long maxAgeMillis)
    {
        Intent expandIntent = new Intent("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.action.LOAD",
                null, this, Audio525175_PlaylistManager.class)
                .putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525175_playlist.json")
                .putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(expandIntent);
    }

    /**
     * Full rebuild: the manager is first given a playlist carrying this screen's key, modes and
     * id, then an EXPAND intent names the four resource arrays and asks for a save afterwards. The
     * refresh animation starts here; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio525175_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio525175/playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The seed playlist goes into the manager's static slot before the intent is sent, the
        // same hand-off savePlaylist uses.
        Audio525175_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio525175_track_files)
                .putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio525175_track_titles)
                .putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio525175_track_descriptions)
                .putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio525175_track_types)
                .putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525175_playlist.json")
                .putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * restores the scroll position. With both playlist and service present it consumes any startup
     * autoplay request.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter;
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio525175);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // A startup row plays only when the service is stopped, or paused on a different
            // playlist, so a paused session on this list is not restarted; autoPlayTrack is
            // cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                // A pending play of row 0 follows the same stopped-or-paused-elsewhere rule.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                }
            }
            else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Moves the local cursor first, then looks the row up through the adapter; without that row or
     * a bound service it stops there. Otherwise it hands the playlist to the service, disables
     * auto-play, sends PLAY with the row index, and then either binds or redraws the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item1 = null;
        PlaylistAdapter playlistAdapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null)
            item1 = playlistAdapter.getItem(position);
        if (item1 == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent service = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass())
                .putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
        startService(service);

        // titleView is dropped so setTrackTitle finds the view again for the new track.
        titleView = null;

        // When not yet bound, binding here lets onServiceConnected redraw the controls once the
        // service is up.
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi();
    }

    /**
     * A missing TelephonyManager is treated as telephony present; otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return true;
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    /**
     * From API 23 the write-settings grant is read with Settings.System.canWrite; before that it
     * is treated as granted.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    /**
     * Remembers type and row, then asks for confirmation. OK opens the system write-settings page
     * for this package with request code 50, handled in onActivityResult; Cancel, any other button
     * or dismissing clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int typeOfAudio, int trackIndex)
    {
        pendingPermissionType = typeOfAudio;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE :
                    Intent directToAppSettings =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            .setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
                    startActivityForResult(directToAppSettings, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE :
                default :
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener is attached to both buttons, so it tells them apart by the button code it
     * receives.
     */
    private void showConfirmDialog(String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * either telephony or a non-ringtone type; each failed check ends with a toast naming the
     * reason. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAudioAs(int trackIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item1 = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
                item1 = playlist.getItem(trackIndex);
            if (item1 != null)
            {
                if (!item1.source.isLiveStream())
                {
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent service =
                                new Intent(this, SetRingtoneService.class)
                                .putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM",
                                        item1)
                                .putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder)
                                .putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(service);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Takes the AudioService from the binder's serviceRef, redraws the controls, resumes the blink
     * if this playlist is paused, and reconciles playlists: an empty service gets this screen's
     * list, and a service already holding the same playlist supplies its instance to the screen
     * and adapter. Pending autoplay requests are then honoured and the mode indicators repainted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(servicePlaylist);
                }
                // Here a startup row plays without the stopped-or-paused check that refreshAdapter
                // applies.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection selects the cache file "audio_cache.dat", calls mergeAndDelete with this
     * screen's own cache file name, then starts a CacheSyncTask that reconciles the list with the
     * cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio525175_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio525175.this;
            cacheSyncTask.execute();
        }

        // A disconnect also drops pendingCacheRequest.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * One Toast is reused, so a new message replaces the text of the one already showing instead
     * of queuing behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE asks for the toolbar theme's color, leaving iconColor as it was when the theme
     * attribute is absent; any other value is used as given. activeIconColor is the theme's
     * secondary text color derived from it, or equal to iconColor without a theme. Transport
     * buttons and title and time text get iconColor; the shuffle and repeat indicators get
     * activeIconColor until their update methods repaint them.
     */
    private void applyToolbarColors(int suggestedIconColor) {
        if (suggestedIconColor == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            iconColor = suggestedIconColor;
        }
        activeIconColor = iconColor;
        int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
        }

        ImageView imageView =
                (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView =
                (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView =
                (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);

        textView =
                (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);

        imageView =
                (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView =
                (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        imageView =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        textView =
                (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(iconColor);
    }

    /**
     * False without a bound cache service or a non-empty file name; otherwise checks the path the
     * cache service gives for that file.
     */
    private boolean isCachedFileExisting(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URL yields false, the same as a URL equal to lastBadHtml.
     */
    private boolean isNotLastBadHtml(String urlString)
    {
        boolean notLast = urlString != null &&
                !urlString.equals(lastBadHtml);
        return notLast;
    }

    // hands the service the newly loaded playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist loaded)
    {
        // When the service already holds a list that differs from the screen's and is the same
        // playlist as the loaded one, the loaded copy's cursor is moved to the playing track: the
        // service list's index is kept when it still names that track, otherwise the track is
        // searched in the loaded list by item, then by URI. A service holding another playlist is
        // left untouched.
        if (audioService != null && loaded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loaded))
                        return;
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null)
                        {
                            newIndex = loaded.indexOf(trackItem);
                            if (newIndex == -1)
                                newIndex = loaded.indexOfUri(trackItem.uri);
                        }
                        else
                            newIndex = -1;
                    }
                    // An index not valid in the loaded list, including -1, leaves its cursor as
                    // loaded.
                    if (loaded.isValidIndex(newIndex))
                        loaded.setCurrentIndex(newIndex);
                }
                // The service's playback state is copied into the loaded list before the hand-off,
                // and startIndex is reset afterwards.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE :
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION :
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM :
            stringId = R.string.alarm_sound;
            break;
        default :
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * With the refresh item present its action view expands now; without it, progressWhenReady
     * records the request and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation()
    {
        boolean hasEverBeenDrawn = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            hasEverBeenDrawn = false;
        }
        progressWhenReady = hasEverBeenDrawn;
    }

    /**
     * Also withdraws a request that has not been shown yet.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * The current playlist goes into the manager's static slot, then a SAVE intent names the file
     * to write.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.action.SAVE",
                null, this, Audio525175_PlaylistManager.class)
                .putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525175_playlist.json");
        Audio525175_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist reports as this screen's;
     * controls and broadcasts use it to ignore playback of another list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Records the text in statusText, which is saved across rotation, even when the title view
     * cannot be found.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * Puts the bar and the current-time label back to zero, as the Stopped state requires.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. Not playing this playlist
     * resets everything to zero with the no_track title. Otherwise max and progress come from the
     * service's duration and position, with -1 shown as 0:00, and while playing progressUpdater is
     * scheduled one second later.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        String positionText;
        int pos;
        int duration;
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        else
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // An existing title other than no_track, such as an error message set by the
                // receiver, is kept.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    positionText = TimeFormatter.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                duration = audioService.getDuration();
                if (duration != -1)
                {
                    positionText = TimeFormatter.format(duration);
                }
                else
                {
                    positionText = "0:00";
                }
                setTotalTimeText(positionText);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }
            // Only user drags seek the service, and only for this playlist; setProgress calls from
            // the updater and broadcasts arrive with fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                public void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows while the service plays this playlist and play otherwise; the two visibilities
     * are always opposite.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        int visibility;
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
                visibility = View.VISIBLE;
            else
                visibility = View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Needs the current-time label to have been looked up; then the blink stops and the label is
     * left visible.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so the chain ends on pause or stop. An unknown position shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos;
                int position = audioService.getPosition();
                String positionText;
                if (position != -1)
                {
                    pos = position;
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    pos = position;
                    positionText = "0:00";
                }
                seekBar.setProgress(pos);
                setCurrentTimeText(positionText);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Background pass that brings the cache service's per-item records in line with the files on
     * disk and with what the audio service is playing. It reads the activity's fields through the
     * activity reference set before execute, and returns whether any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio525175 activity;

        protected final Object doInBackground(Object[] ignored)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null &&
                    activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service the pass also updates playback states and starts
                // queued downloads; without one it only reconciles completeness.
                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays a different playlist the comparison item is
                    // AudioItem.empty() rather than null, so matches is always given an object.
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = currentPlaylist.size();
                    // isCancelled is tested before each row so onStop can end a long pass early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        boolean samePlayableItem = playlistItem.matches(currentItem);

                        if (activity.audioCacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // a persistent item stays complete only while the cache is on and its file exists
                            if (cacheItem.pinned)
                            {
                                // A pinned item loses its complete mark when the cache is off or
                                // its file is missing; otherwise it stays as it is.
                                if (!(cacheEnabled && activity.isCachedFileExisting(cacheItem.filename)))
                                {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            }
                            // a downloaded item is marked complete, or reset when its file is gone
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFileExisting(cacheItem.filename))
                                    activity.audioCacheService.setItemComplete(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items start downloading only with auto-download on, and only
                            // when cacheable and not a live stream.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (playlistItem.isCacheable() &&
                                        !playlistItem.source.isLiveStream())
                                    activity.audioCacheService.download(playlistItem.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !samePlayableItem))
                            {
                                // no longer the track the service is playing
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The row the service is on gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other state it is skipped and keeps its
                        // record.
                        if (isSamePlaylist && samePlayableItem)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service: pinned items with a present file and the cache on
                    // are skipped, other pinned items lose their complete mark, downloaded items
                    // become complete or reset to NONE, and every other row is skipped.
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;

                        if (activity.audioCacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.pinned)
                            {
                                if (cacheEnabled && activity.isCachedFileExisting(cacheItem.filename))
                                    continue;
                                activity.audioCacheService.setItemComplete(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && activity.isCachedFileExisting(cacheItem.filename))
                                    activity.audioCacheService.setItemComplete(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed is autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        protected final void onPostExecute(Object o)
        {
            Boolean result = (Boolean) o;
            if (!isCancelled() &&
                result &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        protected final void onCancelled()
        {
        }
    }

    /**
     * Handles the playlist manager's outcomes: a loaded or expanded list replaces the screen's one
     * and is handed to the service, a missing saved list starts an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service was on the old playlist, or had none, is read before
                // playlist is replaced; afterwards the comparison would be against the new list.
                boolean playingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The stored modes override those in the loaded list, so a reload never changes
                // shuffle or repeat.
                Playlist loadedPlaylist = Audio525175_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // After a load the list is written back; the EXPANDED branch skips this
                    // because the expansion already asked for a save.
                    savePlaylist();
                    // A service that was on the old list is moved to the new instance so later
                    // commands refer to it.
                    if (playingOldPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio525175_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playingOldPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app965903.Audio525175.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING is
                // acted on.
                String statusString =
                        intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if (status != null)
                {
                    switch (status)
                    {
                    case ERROR_EXPANDING :
                        stopRefreshAnimation();
                        break;
                    default :
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls, ignoring every action while the
     * service holds a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                String stateStringValue =
                    intent.getStringExtra("com.mivorio.dev546104.app965903.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateStringValue);
                switch (state)
                {
                // Preparing shows the new track title and the pause button at once and puts the
                // position back to 0:00 before playback begins.
                case Preparing :
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Playing :
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused keeps the position and starts the current-time blink.
                case Paused :
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                // Stopped resets the bar and blanks the title unless it already shows no_track.
                case Stopped :
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                default :
                    break;
                }
                // Every state change rebinds the list rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track; while stopped with a real title on screen the text
                // is blanked instead, matching the Stopped case above.
                String text = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app965903.broadcast.ERROR".equals(action))
            {
                // Service error messages replace the title text, and statusText keeps them across
                // rotation.
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE and ERROR actions; receiving them leaves
     * the screen as it is.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, which it
     * tells apart without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
