/*
 * Runs an audio playlist screen. It builds or loads the playlist, binds to a playback service and
 * a cache service, and mirrors their state in transport buttons, a seek bar, a time and title
 * display and a list of rows. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes all of it. Because of this, every path that touches audioService or
 * audioCacheService first checks for null. Loading and expanding the playlist goes through a
 * separate playlist manager service: the playlist is handed over in a shared static slot and each
 * result comes back as a broadcast. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the local playlist and the service's playlist. Row context menus set a track as a
 * system sound after permission checks, share it, show a track info dialog, or drive caching and
 * playback.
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
 * Transport buttons and the shuffle and repeat indicators report to onClick, and the list adapter
 * reports row taps and context menu requests to onRowClick and onCreateRowContextMenu.
 */
public class Audio525169 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
  /**
   * The trackInfo strings hold what the track info dialog shows. showTrackInfo fills them,
   * onPrepareDialog reads them, and they are saved and restored across recreation so the dialog
   * can be rebuilt.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Set in onCreate from Playlist.isExpandable, or restored from saved state. It decides whether
   * onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the service and the playlist are known.
   * onServiceConnected and setupPlaylistView consume it and clear it.
   */
  private boolean startPlaybackPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * -1 means not chosen yet. onCreate fills it from AdIdProvider, and the share fallbacks use it
   * to name the app.
   */
  int appId = -1;
  private String statusText;
  /**
   * The sound request waiting on a permission: type 1 is ringtone, 2 notification and 3 alarm,
   * with the row index beside it. -1 in either field means nothing is pending.
   */
  private int pendingSoundType = -1;
  private int pendingTrackIndex = -1;
  private Playlist playlist;
  private PendingTrackHolder pendingCacheRequest;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * cacheBound is true only after the cache service connects. cacheBinding marks a bind call in
   * flight, so onStop unbinds in both cases.
   */
  private boolean cacheBound;
  private boolean cacheBinding;
  private PlayerType playerType = PlayerType.STREAM;
  private MenuItem refreshMenuItem;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private Toast toast = null;
  /**
   * Placeholder tint kept until applyToolbarColors replaces both colors; the inactive color is for
   * indicators that are switched off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private CacheSyncTask cacheSyncTask;
  /**
   * Remembers a request to show refresh progress made before the refresh menu item existed.
   * onCreateOptionsMenu honours it, and it is saved across recreation.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps the refresh action. It is set in onCreate for expandable
   * playlists and restored from saved state.
   */
  private boolean needRefreshAction;
  /**
   * serviceBound follows the playback connection. serviceBinding guards against a second
   * bindService while one is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  /**
   * These flags decide which row context menu entries are built and whether their handlers act.
   * The share action flag decides whether the share item stays in the options menu.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  private int toolbarColor;
  /**
   * The uri of a live stream whose metadata fetch failed earlier. isNewHtml compares against it so
   * the fetch is skipped, and it is saved under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  boolean showingTrackInfo;
  /**
   * Flipped on every blink tick to alternate the current time view between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Bound to the thread that creates the activity, so background fetch callbacks can post dialog
   * work back to it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index taken from the AutoPlayTrack extra of the launching intent. -1 means none, and it
   * is cleared once it has been acted on.
   */
  private int autoPlayTrack = -1;
  /**
   * The item whose track info is being fetched. Dialog 3 reads it to start the fetch, and it is
   * saved as GettingTrackInfo so a recreated activity can resume.
   */
  AudioItem trackInfoItem;
  private static boolean enabled = true;
  private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
  /**
   * The running track info fetch. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  InfoTask trackInfoTaskRef;
  /**
   * Scroll offset of the track info dialog. It is captured in onSaveInstanceState, reset to 0 for
   * a fresh info display, and restored by a posted scroll.
   */
  int trackInfoScrollY;

  /**
   * Builds the share text from an item's fields and wraps it in the listening_to format. For
   * example, title Song, album A, no artist and year 2001 give Song (A, 2001), followed by a space
   * and the uri when the item has a shareable one. A blank title falls back to the uri alone. A
   * null item still returns the format string with an empty argument.
   */
  private String buildTrackDescription(AudioItem ai) {
    String desc = "";
    if (ai != null) {
      String title = ai.title;
      if (title != null && title.length() > 0) {
        String album = ai.album;
        String artist = ai.artist;
        String year = ai.year;
        final boolean albumDefined = (album != null && album.length() > 0);
        final boolean artistDefined = (artist != null && artist.length() > 0);
        final boolean yearDefined = (year != null && year.length() > 0);
        // Parentheses are added only when at least one of album, artist and year is non-empty.
        // Album leads when present, then artist, then year.
        if (albumDefined || artistDefined || yearDefined) {
          title += " (";
          if (albumDefined) {
            title += album;
            if (artistDefined) {
              title += ", " + artist;
            }
            if (yearDefined) {
              title += ", " + year;
            }
          } else if (artistDefined) {
            title += artist;
            if (yearDefined) {
              title += ", " + year;
            }
          } else if (yearDefined) {
            title += year;
          }
          title += ")";
        }
        desc = title;
        // The uri is appended only for items that report a shareable uri, separated from the title
        // by one space.
        if (ai.hasShareableUri()) {
          desc += (desc.length() > 0) ? " " : "";
          desc += ai.uri;
        }
      } else {
        String source = ai.uri;
        if (source != null && source.length() > 0) {
          desc = ai.uri;
        }
      }
    }
    return getString(R.string.listening_to, desc);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Takes the playlist manager's replies. LOADED adopts the shared playlist, saves it and updates
   * the player controls. NOT_LOADED falls back to expansion. EXPANDED adopts the playlist and ends
   * the refresh progress. ERROR ends the progress only for an expansion failure.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the local playlist is replaced, so it compares the service with the old
        // list. It is false when there is no service or when the service holds a different
        // non-null playlist, and true when the service holds none.
        boolean playingPlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          playingPlaylist = false;
        }
        // The modes are read before the swap and written onto the loaded playlist. The stored
        // preferences therefore win over whatever modes the loaded file carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager leaves its result in a static slot. A null result leaves the current
        // playlist and views untouched.
        Playlist loaded = Audio525169_PlaylistManager.getSharedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          setupPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (playingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlayerUi();
          // If the service is paused on this list, the time display starts blinking at once
          // instead of waiting for the next state broadcast.
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved file could be used, so the list is rebuilt from resources. expandPlaylist also
        // shows the refresh progress.
        expandPlaylist();
      } else if ("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean playingPlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          playingPlaylist = false;
        }
        // Same adoption steps as for a loaded playlist, but nothing is saved here, because the
        // expand request already asks the manager to save afterwards.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio525169_PlaylistManager.getSharedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          setupPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Progress is hidden whether or not a playlist came back, so a failed expansion does not
        // leave the spinner running.
        hideRefreshProgress();
      } else if ("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // The status extra must be a PlaylistStatus constant name, because valueOf throws
          // IllegalArgumentException on any other string.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // hands the new playlist to the service, keeping the current track if the service plays the same tracks
  private void attachPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      // p1 is the service's current playlist. When it is null, the new list is installed directly
      // with no index matching.
      Playlist p1 = audioService.getPlaylist();
      if (p1 != null) {
        Playlist.checkConsistency();
        // When the service's list differs from the local one, it must still be the same playlist,
        // or the method returns without touching the service. The new list's current index is then
        // recomputed so it points at the track the service is really on.
        if (!p1.isEqualTo(playlist)) {
          if (!p1.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = p1.getCurrentIndex();
          // The service's stored index is kept only if it still names the service's current item.
          // Otherwise that item is looked up in the new list, first as an item and then by uri.
          // For example, a track at index 4 of the old list that sits at index 2 of the new one
          // makes index 2 current.
          if (index == -1 || !AudioItem.isSameTrack(p1.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // A lookup miss leaves index -1, which is not valid, so the new list keeps its own
          // current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so row indicators drawn from it match
        // the player.
        newPlaylist.playerState = audioService.getState();
      }
      // Every hand-over resets startIndex to 0, as the other setPlaylist calls in this class do.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName chosenName, IBinder boundService) {
      // The service instance comes from the reference held in the binder, and the null checks
      // below allow for that reference being null.
      audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();
      if (audioService != null && isPlayingPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      // The local and service playlists are reconciled. An empty or missing service list receives
      // ours without autoplay. If the service already holds the same playlist, its instance
      // replaces ours and goes to the adapter, so current index and state come straight from
      // playback. Any other playlist in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist p1 = audioService.getPlaylist();
        if (p1 == null || p1.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(p1)) {
          playlist = p1;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(p1);
          }
        }
        // A requested autoplay track takes precedence over the generic play-from-start flag. Both
        // flags are cleared so a reconnect does not play again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      // The indicators are redrawn once the service is known, because getShuffleMode and
      // getRepeatMode can fall back to the service's modes.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      updateShuffleIndicator(shuffleMode);
      Playlist.RepeatMode repeatMode = getRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared. audioService keeps its last reference, so code that checks it
      // for null still sees an object.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName chosenName, IBinder boundService) {
      // The cache file is selected first. The merge of the older per-screen cache file and the
      // sync task both run after that selection.
      audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio525169_cache.dat");
      // The task reads fields of this activity from a background thread, so activity is set before
      // execute. onStop cancels it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio525169.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // A cache request recorded before the disconnect is dropped, since no service is left to
      // carry it out.
      pendingCacheRequest = null;
    }
  };

  /**
   * Records the request, then checks the storage write permission. Without it, the user sees a
   * rationale dialog or the system request directly. The sound type 1, 2 or 3 is used as the
   * request code, so onRequestPermissionsResult can map the answer back. With the permission, the
   * sound is set at once, for example type 2 at index 5 becomes setTrackAsSound(5,
   * TYPE_NOTIFICATION), and the pending fields are cleared.
   */
  private void setSoundWithPermission(int type, int index) {
    pendingSoundType = type;
    pendingTrackIndex = index;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio525169.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio525169.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // request permission; the result is handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(Audio525169.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingSoundType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // A negative or any other button abandons the request, so a later permission
                // result cannot act on a stale index.
                pendingSoundType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(Audio525169.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      switch (type) {
        case 1:
          setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingSoundType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which value.
   * Dismissing the dialog goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Always returns audio_event.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * A color of -1 means no swatch is available, so the controls keep their background. The text
   * and icon colors are reapplied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  /**
   * True for any non-null string that differs from the last failed uri. A null uri is never new,
   * so no fetch starts for it.
   */
  private boolean isNewHtml(String html) {
    return ((html != null) && !html.equals(lastBadHtml));
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio525169_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Picks the active color from textColor, or from the toolbar theme when textColor is -1. If the
   * theme attribute is missing too, activeColor keeps its previous value. The inactive color is
   * the theme's secondary text color derived from the active one, or equal to it without a theme.
   * Buttons, title and times take the active color. The shuffle and repeat indicators start in the
   * inactive color until their update methods switch on the active one.
   */
  private void applyToolbarColors(int textColor) {
    if (textColor == -1) {
      int tbarTint = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (tbarTint != 0) {
        this.activeColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, tbarTint));
      }
    } else {
      this.activeColor = textColor;
    }
    inactiveColor = this.activeColor;
    int tbarTint = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (tbarTint != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, tbarTint), this.activeColor);
    }
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.activeColor);
    }
    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.activeColor);
    }
  }

  /**
   * Checks in order: storage is mounted, a playlist exists, the index holds an item, the item is
   * not a live stream, and for ringtones only, the device has a phone radio. It then hands item,
   * folder and RingtoneManager type to SetRingtoneService. Each failed check shows a long toast
   * and starts nothing.
   */
  private void setTrackAsSound(final int index, final int type) {
    if (isStorageMounted()) {
      if (playlist != null) {
        final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          // A live stream has no finite file to save, so every sound type is refused for it.
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
              .show();
            return;
          }
          // Only the ringtone type depends on the phone radio. Notification and alarm sounds go
          // ahead on any device.
          if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean canSetRingtone() {
    TelephonyManager telephony =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // false only on devices without a phone radio
    return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Accepts only the three RingtoneManager types used in this class. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // Request code 50 comes from requestSettingsPermission. The write-settings grant is checked
    // again instead of trusting resultCode. If it is granted and a request is pending, the request
    // moves on to the storage permission step, and a refusal clears it.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // if a sound setting was pending, apply it now
        if (pendingSoundType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingSoundType, pendingTrackIndex);
        }
      } else {
        pendingSoundType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, resultData);
  }

  /**
   * Below API 23 the write-settings grant is assumed. From 23 on, Settings.System.canWrite
   * decides.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Stores the pending request, then asks the user to open the system write-settings screen. The
   * answer arrives in onActivityResult under request code 50.
   */
  private void requestSettingsPermission(final int type, final int index) {
    pendingSoundType = type;
    pendingTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingSoundType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingSoundType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    // Play pushes the local playlist to the service and starts it at the local current index, or 0
    // without a playlist. Pause and stop only forward an action. Prev and next go to the service
    // when it plays this list. Otherwise they just move the local current index and redraw the
    // rows, without starting playback.
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", startIndex);
        intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // isPlayingPlaylist is true only with a non-null service, so the service calls in this
      // branch are safe from null.
      if (isPlayingPlaylist()) {
        final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
      if (isPlayingPlaylist()) {
        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
      Playlist.ShuffleMode currentShuffle = getShuffleMode();
      // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
      // and back to OFF, each step shown as a toast.
      if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode currentRepeat = getRepeatMode();
      switch (currentRepeat) {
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
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the sound types passed by setSoundWithPermission. A grant sets the
    // stored index as that sound, and a denial does nothing. The pending fields are cleared after
    // every result, including codes forwarded to the superclass.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingSoundType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onRowClick(int row) {
    // A negative row, such as a tap on no valid position, is ignored.
    if (row < 0) {
      return;
    }
    playTrack(row);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the age limit through. The
   * reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxFileAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.action.LOAD", null, this,
      Audio525169_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525169_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
    startService(intent);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll position. If the service is already bound, a pending autoplay track, or track 0
   * when play-from-start is pending, is started here instead of waiting for onServiceConnected.
   */
  private void setupPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525169));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist p1 = audioService.getPlaylist();
        boolean sameTracks = playlist.isSamePlaylist(p1);
        // Because && binds tighter than ||, this reads isStopped() || (isPaused() && !sameTracks).
        // A paused service that holds the same tracks is not restarted. Both flags are cleared
        // whether or not playback starts.
        if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        startPlaybackPending = false;
      } else if (startPlaybackPending) {
        Playlist p1 = audioService.getPlaylist();
        boolean sameTracks = playlist.isSamePlaylist(p1);
        // Same rule as for an autoplay track, but starting from track 0. Only the play-from-start
        // flag needs clearing here.
        if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
          playTrack(0);
        }
        startPlaybackPending = false;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id carries the row position and the group id selects the action, matching how
    // onCreateRowContextMenu builds the entries. An id of -1 or an unknown group goes to the
    // superclass.
    int position = item.getItemId();
    if (position != -1) {
      int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId) {
        // Groups 1 to 3 set a ringtone, notification or alarm sound. The write-settings grant is
        // checked first, and the storage permission step follows in setSoundWithPermission.
        case 1:
          if (showRingtoneMenu) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, position);
            } else {
              requestSettingsPermission(1, position);
            }
          }
          break;
        case 2:
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, position);
            } else {
              requestSettingsPermission(2, position);
            }
          }
          break;
        case 3:
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, position);
            } else {
              requestSettingsPermission(3, position);
            }
          }
          break;
        // Group 4 shares the row's description as plain text. If the description were empty, the
        // app name in the listening_to format would be used instead.
        case 4:
          if (showShareMenu) {
            if (playlist != null) {
              AudioItem ai = playlist.getItem(position);
              if (ai != null) {
                String desc = buildTrackDescription(ai);
                if (desc.length() == 0) {
                  desc = getString(R.string.listening_to, AdIdProvider.getAppName(this, appId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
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
        // Group 6 stores the row's item and shows progress dialog 3. That dialog's onPrepareDialog
        // starts the metadata fetch. The method returns true whether or not an item was found.
        case 6:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
              trackInfoItem = ai;
              showDialog(3);
            }
          }
          return true;
        case 14:
        case 15:
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        // Group 12 downloads a cacheable, non-live item. Without a bound cache service, the
        // request is sent as a DOWNLOAD intent with autoplay off.
        case 12:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
              if (audioCacheService == null) {
                intent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", ai.uri);
                intent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                audioCacheService.download(ai.uri);
              }
            }
          }
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean doSeek = false;
            // Group 18 restarts a track from 0. For the service's current track in the same
            // playlist, it seeks to 0 and also clears the cached progress. For any other row, only
            // the cached progress is cleared, and only while the cache service is bound. Rows are
            // redrawn only when something was reset.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              doSeek = true;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
              }
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
              doSeek = true;
            }
            if (doSeek) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 16:
          if (audioService != null && playlist != null) {
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service is playing. For any other row they do nothing.
            boolean doPause = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
            if (doPause) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean doStop = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
            if (doStop) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Group 11 downloads a cacheable, non-live item with autoplay. It builds a play intent for
        // this row, carrying the playlist id, manager prefix and title, plus a PendingIntent that
        // reloads the saved playlist, and wraps the play intent in its own PendingIntent. Each
        // PendingIntent gets its own request code from RequestCodes.next(). The cache service
        // receives it either as an intent extra or as a direct call.
        case 11:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null && ai.isCacheable() && !ai.source.isLiveStream()) {
              int downloadKey = RequestCodes.next();
              final Playlist collection = playlist;
              String track = ai.title;
              final Context ctx = this;
              intent = new Intent("com.mivorio.dev546104.app965903.audio.action.PLAY", null, ctx, AudioService.class);
              intent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
              intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
              if (collection != null) {
                intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_ID", collection.id);
              }
              intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX",
                Audio525169_PlaylistManager.getPrefix());
              if (track != null && !track.isEmpty()) {
                intent.putExtra("com.mivorio.dev546104.app965903.extra.TITLE", track);
              }
              Intent loadIntent = Audio525169_PlaylistManager.createLoadIntent(this, "Audio525169_playlist.json");
              intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0));
              PendingIntent downloadIntent = PendingIntent.getService(ctx, downloadKey, intent, 0);
              if (downloadIntent != null) {
                if (audioCacheService == null) {
                  intent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", ai.uri);
                  intent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", downloadIntent);
                  ctx.startService(intent);
                } else {
                  audioCacheService.downloadItem(ai.uri, false, true, downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(ctx, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Group 19 deletes the cached copy, through a DELETE intent when the cache service is not
        // bound.
        case 19:
          if (playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
              if (audioCacheService == null) {
                intent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", ai.uri);
                startService(intent);
              } else {
                audioCacheService.deleteItem(ai.uri);
              }
            }
          }
          break;
        // Group 13 cancels a download, and only does so while the cache service is bound.
        case 13:
          if (playlist != null) {
            if (audioCacheService != null) {
              AudioItem ai = playlist.getItem(position);
              if (ai != null) {
                audioCacheService.cancelDownload(ai.uri);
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

  @Override
  public void onCreateRowContextMenu(ContextMenu menu, int position) {
    // Menu entries are added only for a valid position, each with the position as item id and the
    // action as group id. The track info entry and the item title header need a non-null item. The
    // ringtone entry is offered only on devices with a phone radio.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneMenu) {
          if (canSetRingtone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (showNotificationMenu) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The cache and player items, each offered where its handler acts on this row.
        PlaylistAdapter.addCacheAndPlayerItems(menu, position, item, playlist, audioService, audioCacheService != null);
      }
    }
  }

  @Override
  public void onPause() {
    // The scroll position, player state and current track are saved here, so restoreListPosition
    // can return to them later.
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * One Toast is reused and its text replaced, so quick mode changes update a single toast. Null
   * or empty messages are ignored.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio item in the shuffle and repeat submenus that matches the current mode. Any
    // repeat mode other than ONE_TRACK and ALL_TRACKS selects the off item.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode current = getShuffleMode();
        int itemId = (current == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem sub = subMenu.findItem(itemId);
        if (sub != null) {
          sub.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode current = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (current) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem sub = subMenu.findItem(itemId);
        if (sub != null) {
          sub.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Sets the mode on the local playlist and shuffles it when turning shuffle on. The service's
   * playlist gets the same mode, but is shuffled only when there is no local playlist or it does
   * not hold the same tracks. The mode is then written to preferences with a synchronous commit.
   * The options menu passes null text, so no toast appears from there.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist tmp = null;
    if (audioService != null) {
      tmp = audioService.getPlaylist();
    }
    if (tmp != null) {
      tmp.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !tmp.hasSameTracks(playlist)) {
          tmp.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Shuffle and repeat modes live in this named preferences file. The list position uses the
   * activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev546104.app965903.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored preference comes first. loadShuffleMode returns SEQUENTIAL by default whenever
   * preferences exist, so the playlist, service and SEQUENTIAL fallbacks are reached only when
   * getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A stored string that is not a ShuffleMode name makes valueOf throw.
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return mode;
  }

  /**
   * Turning shuffle on only recolors the indicator with the active color and keeps its current
   * drawable. SEQUENTIAL and any other value restore the shuffle icon in the inactive color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (mode) {
        case SHUFFLE:
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode first, then the local playlist, the indicator and preferences. A
   * later getRepeatMode call then agrees with all three.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Same order as getShuffleMode. Because loadRepeatMode defaults to OFF, the fallbacks are
   * reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return mode;
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon. The
   * active color marks repeat as on, and the inactive color marks it off.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is forced into the action bar or removed, according to showShareAction. The
    // refresh item is kept only when needRefreshAction is set, and it is remembered so
    // showRefreshProgress can expand it. Progress requested earlier is applied now.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    // Each menu id maps to one action. The repeat entries count as handled only when a playlist
    // exists. Ids left unhandled are passed to the superclass.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share: {
        String desc = "";
        // Share text prefers the service's now-playing text, skipping the no_track placeholder,
        // followed by the current item's shareable uri. Without a loaded track it uses the local
        // current item. If both give nothing, it names the app.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            desc = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (desc.length() > 0) {
              desc = desc + " ";
            }
            desc = desc + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          desc = buildTrackDescription(playlist.getCurrentItem());
        }
        String shareText = desc.length() == 0
            ? getString(R.string.listening_to, AdIdProvider.getAppName(this, appId)) : desc;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Expands the refresh action view as a progress indicator. If the menu item does not exist yet,
   * the request is remembered for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      startProgressWhenActionReady = false;
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      startProgressWhenActionReady = true;
    }
  }

  /**
   * The remembered request is also cleared, so a later menu rebuild does not restart the progress.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Scrolls to the saved first row, or row 0 when nothing has been saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row, storing 0 when none is fully visible, together with the
   * playlist's player state name and current index. Nothing is saved before the layout manager
   * exists.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      index = (index != -1) ? index : 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * True only when a service is bound and it holds the same playlist as this screen. Most UI
   * updates and every broadcast reaction depend on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Looks up the seek bar again on each call. When the service plays this list, the seek bar is
   * enabled, its maximum set to the duration, and the times filled in, with -1 shown as 0:00.
   * While playing, the once-a-second refresh is scheduled. Otherwise every control returns to its
   * idle state and the rows are redrawn.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          final int max = audioService.getDuration();
          seekBar.setMax(max);
          String currentTitle = statusText;
          // The title is replaced only when no title view is cached or no real status is shown. A
          // message set by a broadcast, such as an error text, therefore stays put.
          if (trackTitleView == null
              || currentTitle == null
              || currentTitle.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          String formattedTime;
          int offset = audioService.getPosition();
          if (offset != -1) {
            seekBar.setProgress(offset);
            formattedTime = TimeFormatter.format(offset);
          } else {
            seekBar.setProgress(0);
            formattedTime = "0:00";
          }
          setCurrentTimeText(formattedTime);
          offset = audioService.getDuration();
          formattedTime = offset != -1 ? TimeFormatter.format(offset) : "0:00";
          setTotalTimeText(formattedTime);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags act. The service seeks only while it still plays this list, but the time
        // label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        boolean isActive = audioService.isPlaying();
        updatePlayPauseButtons(isActive);
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlink();
        // make sure the play indicator is updated
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Each tick flips the current time view between visible and invisible. With blinkVisible false,
   * a tick hides the time and flips the flag, so the next tick shows it again. Pausing starts the
   * timer, and stopBlink stops it.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        int vis;
        if (blinkVisible) {
          vis = View.VISIBLE;
        } else {
          vis = View.INVISIBLE;
        }
        currentTimeView.setVisibility(vis);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void stopBlink() {
    // The timer is stopped and the time forced visible only once the view has been found.
    // Otherwise a blink could end with the time hidden.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setTrackTitleText(String text) {
    // statusText is recorded even when the view is missing, because it is saved across recreation
    // and compared against the no_track text elsewhere.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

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
   * Refreshes the seek bar and time from the service's position, then re-posts itself one second
   * later only while the service is playing. Pausing or stopping therefore ends the loop. A
   * position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int offset = audioService.getPosition();
          if (offset != -1) {
            seekBar.setProgress(offset);
            String time = TimeFormatter.format(offset);
            setCurrentTimeText(time);
          } else {
            seekBar.setProgress(offset);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void updatePlayPauseButtons(boolean isActive) {
    // The pause button shows only while the service is active on this list. In every other case
    // the play button shows, so exactly one of them is visible.
    final boolean playing = isActive && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sets the local current index first. The row's item is then read through the adapter, and
   * nothing more happens without an item or a service. The service receives the playlist and a
   * play intent for the index. If the service is not bound, the same intent is used to bind to it;
   * otherwise the player UI refreshes.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem ai = (adapter != null) ? adapter.getItem(position) : null;
    if (ai != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping the cached title view makes updatePlayerUi rewrite the title from the service's
        // now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlayerUi();
        }
      }
    }
  }

  /**
   * Puts the playlist in the manager's shared slot before starting the SAVE request, so it is
   * already in place when the request runs.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.action.SAVE", null, this,
      Audio525169_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525169_playlist.json");
    Audio525169_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored entirely while the service plays some other list, so that list's
      // state never reaches these controls.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.STATE");
        intent.getIntExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
        // The state extra must hold a PlaybackState name, because valueOf accepts nothing else.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        // Preparing shows the pause button at once and resets the time. Stopped resets the
        // position and clears a real title, leaving the no_track text alone. Playing rebuilds the
        // whole player UI. Paused starts the blink. The rows are redrawn after every state change.
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // when the service pauses, let the user know
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String time = TimeFormatter.format(position);
          setCurrentTimeText(time);
        }
      } else if ("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT");
        // An empty title shows the no_track text. A new title that arrives while the service is
        // stopped blanks any real title still shown.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              title = "";
            }
          }
        }
        setTrackTitleText(title);
      } else if ("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev546104.app965903.broadcast.ERROR".equals(action)) {
        // An error message takes the place of the track title, and updatePlayerUi then leaves it
        // in place until a new title arrives.
        String msg = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitleText(msg);
        }
      }
    }
  }

  /**
   * Called when a fetch finishes. It clears the fetch references at once and does the dialog work
   * on the handler's thread: it removes progress dialog 3, fills the info fields and shows dialog
   * 2. Artist, album and year are always blanked, so those sections stay hidden.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTaskRef = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcast;
          // TrackInfo2.empty() is compared by reference. With song "Radio" and title "Song",
          // the title becomes "Song", two line separators, then "Radio".
          if (info != null && info != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            String title = info.getSongTitle();
            if (title.length() > 0) {
              title = item.title + sep + sep + info.getSongTitle();
            } else {
              title = item.title;
            }
            trackInfoTitle = title;
            // A non-zero online value selects the online status line. The listener, peak, maximum
            // and bitrate lines follow, each on its own line.
            String status = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = status;
            shoutcast +=
                sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += sep + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += sep + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += sep + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            shoutcast = "";
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Walks every playlist item in the background and brings cache records in line with the files on
   * disk and with live playback. It returns whether anything changed. The activity field must be
   * set before execute. Cancellation is checked on every loop pass.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio525169 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist current = activity.playlist;
      boolean changed = false;
      if (current != null && activity.audioCacheService != null) {
        boolean wifi = CacheSettings.isCacheEnabled();
        boolean mobileAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingThis = current.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = current.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem ai = current.getItem(i);
            if (ai == null) {
              continue;
            }
            String source = ai.uri;
            boolean isCurrent = ai.matches(currentItem);
            if (activity.audioCacheService.containsItem(source)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
              // Pinned items are marked incomplete unless caching is enabled and the file exists.
              // Unpinned DOWNLOADED items are marked complete when both hold, and reset to NONE
              // otherwise.
              if (cacheItem.pinned) {
                if (!(wifi && isCachedFile(activity, cacheItem.filename))) {
                  activity.audioCacheService.setItemComplete(source, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (wifi && isCachedFile(activity, cacheItem.filename)) {
                  activity.audioCacheService.setItemComplete(source, true);
                } else {
                  activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued items are downloaded when auto-download is allowed. A PLAYING or STREAMING
              // record that is not the service's current track of this list is set to STOPPED.
              if (mobileAllowed && state == CacheItem.CacheState.QUEUED) {
                if (ai.isCacheable() && !ai.source.isLiveStream()) {
                  activity.audioCacheService.download(ai.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!playingThis || !isCurrent)) {
                activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current track's record follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused. Any other state leaves the record unchanged.
            if (playingThis && isCurrent) {
              CacheItem.CacheState newState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                newState = CacheItem.CacheState.PAUSED;
              }
              activity.audioCacheService.setItemStatus(source, newState);
              changed = true;
            }
          }
        } else {
          // Without a playback service only the file checks run, with the same pinned and
          // DOWNLOADED rules as above.
          int count = current.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem ai = current.getItem(i);
            if (ai == null) {
              continue;
            }
            String source = ai.uri;
            if (!activity.audioCacheService.containsItem(source)) {
              continue;
            }
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
            if (cacheItem.pinned) {
              if (wifi && isCachedFile(activity, cacheItem.filename)) {
                continue;
              }
              activity.audioCacheService.setItemComplete(source, false);
            } else {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (wifi && isCachedFile(activity, cacheItem.filename)) {
                activity.audioCacheService.setItemComplete(source, true);
              } else {
                activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
              }
            }
            changed = true;
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The rows are redrawn only when the task was not cancelled and reported a change.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * A cached file counts only when the cache service is bound, the name is non-empty and the file
   * exists on disk.
   */
  private static boolean isCachedFile(Audio525169 activity, String filename) {
    return activity.audioCacheService != null && filename != null && filename.length() > 0
        && new File(activity.audioCacheService.getItemPath(filename)).exists();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Dialog 3 is an indeterminate progress dialog shown while track info loads. Cancelling it
    // cancels the fetch and removes the dialog so the next show builds it fresh. Dialog 2 is the
    // info dialog. Its inflated view is kept in trackInfoView for onPrepareDialog, and closing it
    // clears showingTrackInfo.
    switch (id) {
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog1) {
            if (trackInfoTaskRef != null) {
              trackInfoTaskRef.cancel(true);
              trackInfoTaskRef = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For dialog 2, each section's heading, line and text are shown when its field is non-empty
    // and hidden otherwise. An empty title shows the track_has_no_title text.
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            String title = trackInfoTitle;
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            }
            titleText.setText(title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null
              && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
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
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null
              && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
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
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null
              && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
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
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null
              && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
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
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null
              && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the description text has been laid out,
              // restoring the saved offset.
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
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      // For dialog 3, the fetch starts: live streams go through ItemLoader unless their uri failed
      // before, assets through AssetInfoLoader, and anything else through AudioMetadataTask. Each
      // task is recorded in trackInfoTaskRef so it can be cancelled.
      case 3:
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.source.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              trackInfoItem = item;
              ItemLoader metadataTask = new ItemLoader(new TrackLoadListener(this, item));
              trackInfoTaskRef = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            } else {
              // if the url was bad in a previous configuration,
              // skip the fetch and just show a default info
              TrackInfo2 audioInfo = TrackInfo2.empty();
              showTrackInfo(item, audioInfo);
            }
          } else {
            trackInfoItem = item;
            final TrackInfoListener callback = new TrackInfoLoadedListener(this, item);
            if (item.isAsset()) {
              AssetInfoLoader assetTask = new AssetInfoLoader(callback);
              trackInfoTaskRef = assetTask;
              try {
                String path = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths get the playlist folder as a prefix, so folder sounds and uri a.mp3
                // open sounds/a.mp3.
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTaskRef = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new ShowTrackInfoRunnable(this, item));
                }
              }
            } else {
              AudioMetadataTask remoteTask = new AudioMetadataTask(callback);
              trackInfoTaskRef = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        } else if (handler != null) {
          handler.post(new ToastErrorRunnable(this));
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio525169_activity_title);

    // The stub is replaced by the music_controls layout. With NO_ID, the inflated root keeps the
    // id from its own layout instead of taking the stub's id.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(ViewStub.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The list view is assumed to exist. Later code calls recyclerView.getAdapter() without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      appId = AdIdProvider.getDefaultId(this);
    }

    final boolean restoredState = (savedInstanceState != null);
    boolean trackInfoPending = false;
    // Restores the track info fields and flags. trackInfoPending is true when the info dialog was
    // showing or a fetch was in flight, which affects the age limit used below.
    if (restoredState) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      AudioItem trackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoPending = showingTrackInfo || (trackInfo != null);
      trackInfoItem = trackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent newIntent = getIntent();
    if (newIntent != null) {
      // A track index passed by the launching intent, or -1. It is played once the playlist and
      // service are both ready.
      autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
      newIntent.getBooleanExtra("fromNotification", false);
    }
    startPlaybackPending = false;
    // if currently performing an action with the playlist manager,
    // rely on the playlist managers broadcast
    if (!Audio525169_PlaylistManager.isLoadingOrExpanding(this)) {
      // An expandable playlist is loaded from its saved file, accepting a file up to a day old, or
      // no cached age at all when track info is showing or pending. Any other playlist is built
      // straight from the resource arrays, with the stored modes.
      final boolean expandable =
          Playlist.isExpandable(this, R.array.Audio525169_track_types, R.array.Audio525169_track_files);
      playlistExpandable = expandable;
      if (expandable) {
        needRefreshAction = true;
        long maxFileAge = 86400000L; // 1 day
        if (showingTrackInfo || trackInfoPending) {
          maxFileAge = 0;
        }
        loadPlaylist(maxFileAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio525169/playlist_3";
        expander = expander.withResources(
          this, R.array.Audio525169_track_files, R.array.Audio525169_track_titles, R.array.Audio525169_track_descriptions,
          R.array.Audio525169_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        playlist = expander.build();
        setupPlaylistView();
      }
    } else {
      // A fresh start still works out expandability while the manager is busy. A restored start
      // keeps the flags read from saved state.
      if (savedInstanceState == null) {
        final boolean expandable = needRefreshAction =
            Playlist.isExpandable(this, R.array.Audio525169_track_types, R.array.Audio525169_track_files);
        playlistExpandable = expandable;
      }
      if (Audio525169_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Colors are applied from the theme with -1 until onToolbarSwatchReady supplies real ones.
    applyToolbarColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // A fetch still running is cancelled, and the service reference is dropped so later callbacks
    // find no service.
    if (trackInfoTaskRef != null) {
      trackInfoTaskRef.cancel(true);
      trackInfoTaskRef = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists only: an EXPANDED status runs the expansion again, and a SAVED
    // status reloads the file with a one-day limit. Other statuses change nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio525169_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag records that the instance is being retained, and onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
    // the info dialog is showing; otherwise onCreate restores 0.
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Publishes a playlist built from the key and modes, without resource arrays, as the shared
   * playlist. It then asks the manager to expand from the resource arrays and save the result, and
   * shows the refresh progress. The reply arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio525169_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio525169/playlist_3";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Playlist playlist = expander.build();
    Audio525169_PlaylistManager.setSharedPlaylist(playlist);
    intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio525169_track_files);
    intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio525169_track_titles);
    intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio525169_track_descriptions);
    intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio525169_track_types);
    intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525169_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The playback service is bound with a START action only when it is neither bound nor binding.
    // The cache service is bound whenever it is not bound.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Intent intent = new Intent("com.mivorio.dev546104.app965903.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBinding = true;
      bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", null, this, AudioCacheService.class),
        cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and clears the field, so registrations stay paired across start and stop.
    if (audioServiceReceiver == null) {
      IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED");
      playbackFilter.addAction("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playbackFilter.addAction("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED");
      playbackFilter.addAction("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED");
      playbackFilter.addAction("com.mivorio.dev546104.app965903.broadcast.ERROR");
      playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter readyFilter =
          new IntentFilter("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET");
      readyFilter.addAction("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR");
      readyFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, readyFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter readyFilter = new IntentFilter(
          "com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.PLAYLIST_LOADED");
      readyFilter.addAction("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      readyFilter.addAction("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.PLAYLIST_SAVED");
      readyFilter.addAction("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      readyFilter.addAction("com.mivorio.dev546104.app965903.Audio525169.PlaylistManager.broadcast.ERROR");
      readyFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, readyFilter);
      }
    }
    // The controls are reset right away. Their live state follows when the service connects or a
    // broadcast arrives.
    updatePlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding it.
    if (playlistExpandable) {
      if (!Audio525169_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A connection is unbound even while its bind is still pending, and both flags are cleared so
    // the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
    // Cached views are dropped, so the next start looks them up again through findViewById.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }
}
