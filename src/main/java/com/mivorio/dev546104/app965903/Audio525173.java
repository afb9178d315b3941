/*
 * Shows one playlist of audio tracks in a list with a player control bar, and drives playback by
 * starting and binding the AudioService while download state lives in the AudioCacheService. The
 * playlist is either built at once from resource arrays or, when those arrays make it expandable,
 * loaded, expanded and saved by Audio525173_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. The fields playlist, audioService and audioCacheService
 * are shared by every handler, and each of them may be null until its load or its service
 * connection completes. onStart binds both services and registers four receivers, and onStop saves
 * the playlist, unbinds and unregisters, so every service call checks for null first. Row context
 * menus encode the action in the group id and the row index in the item id, and
 * onContextItemSelected decodes the pair. Track details go through two dialogs: dialog 3 shows
 * progress while a loader runs, then showTrackInfo swaps it for dialog 2.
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
 * The activity is its own click listener for the control bar and its own row click and row context
 * menu listener for the PlaylistAdapter, so one instance handles every user action on the screen.
 */
public class Audio525173 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
   private static boolean defaultEnabled = true;
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable asks
    * it with the fixed key "material".
    */
   private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

   /**
    * Holds the toolbar swatch colour once onToolbarSwatchReady gets a value other than -1, and
    * paints the music controls background with it.
    */
   private int toolbarColor;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * True when the options menu must keep its refresh item, which is the case for an expandable
    * playlist; it is kept in the saved instance state so a recreated activity builds the same
    * menu.
    */
   private boolean needRefreshAction;
   /**
    * Points at the refresh item of the menu currently inflated; it is null when the menu has no
    * refresh item or has not been built yet.
    */
   private MenuItem refreshMenuItem;

   /**
    * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand the
    * refresh item later; it is cleared by hideRefreshAction.
    */
   private boolean startProgressWhenReady;
   private boolean retainingInstance;

   /**
    * bindRequested is set before bindService and serviceBound once the connection arrives; onStop
    * unbinds when either is set and clears both, and onStart binds only when both are false.
    */
   private boolean bindRequested = false;
   private boolean serviceBound = false;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Same two-flag scheme as the playback service, applied to the cache service connection.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private AudioCacheService audioCacheService;
   private CacheListener cacheListener;
   private CacheSyncTask cacheSyncTask;
   private AudioCacheServiceReceiver cacheReceiver;

   /**
    * Pending ringtone request: the request code 1, 2 or 3 (ringtone, notification or alarm) and,
    * in pendingRingtoneType, the playlist row index passed as itemIndex; -1 in either field means
    * nothing is pending.
    */
   private int permissionRequestCode = -1;
   private int pendingRingtoneType = -1;

   /**
    * The playlist shown in the list; null until it is built in onCreate or delivered by the
    * playlist manager, and it may become the very object the AudioService holds when
    * onServiceConnected finds both are the same playlist.
    */
   private Playlist playlist;
   /**
    * True when the resource arrays describe an expandable playlist, which routes loading and
    * saving through the playlist manager; kept across recreation.
    */
   private boolean playlistExpandable;
   /**
    * Requests playing row 0 once the playlist and the service are both ready; onCreate sets it to
    * false and it is cleared whenever it is consumed.
    */
   private boolean playFirstTrack;
   private LocalBroadcastManager localBroadcast;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * True while the track info dialog (id 2) is on screen; both of its close paths clear it, and
    * while it is true onCreate asks the manager for a fresh playlist by passing an expiry of zero.
    */
   boolean showingTrackInfo;
   /**
    * The text last put in the title view, kept so it survives recreation and so later updates can
    * compare it with the no-track string.
    */
   private String statusText;

   /**
    * Content view of dialog 2, created in onCreateDialog and filled in onPrepareDialog;
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Text shown by dialog 2, written by showTrackInfo, read by onPrepareDialog and saved and
    * restored with the instance state, along with the scroll offset of its scroll view.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * One reused Toast, so showToast replaces the message of the toast already made instead of
    * creating a new one on each call.
    */
   private Toast toast = null;
   /**
    * Non-null while a track info request is in progress; it is saved as "GettingTrackInfo" so a
    * recreated activity knows a request was running.
    */
   AudioItem trackInfoItem;
   /**
    * The loader currently fetching track info; cancelled in onDestroy and when the progress dialog
    * is cancelled.
    */
   InfoTask infoTask;
   /**
    * Compared against a live stream's uri by isDifferentFromLastBad: a matching uri skips loading
    * and shows empty info at once; saved and restored under "LastBad7Html".
    */
   volatile String lastBadHtml;

   /**
    * Tint colours for the control bar; applyThemeColors overwrites them from the theme or the
    * toolbar swatch, and the initial value stays only while the theme gives no toolbar style.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;

   /**
    * Intent actions and extra keys shared with AudioService and the playlist manager; an intent
    * carries these exact strings as its action or extra keys.
    */
   private static final String ACTION_PLAY = "com.mivorio.dev546104.app965903.audio.action.PLAY";
   private static final String ACTION_START = "com.mivorio.dev546104.app965903.audio.action.START";
   private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev546104.app965903.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev546104.app965903.extra.PLAYER_TYPE";
   private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev546104.app965903.extra.SEEK_POSITION";
   private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT";
   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app965903.extra.PLAYLIST_ID";
   private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX";
   private static final String EXTRA_TITLE = "com.mivorio.dev546104.app965903.extra.TITLE";
   private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE";
   /**
    * The receivers registered in onStart filter on these action strings, so a broadcast is
    * delivered here only when its action equals one of them exactly.
    */
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.PLAYLIST_SAVED";

   private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app965903.broadcast.ERROR";
   private static final String BROADCAST_EXTRA_STATE = "com.mivorio.dev546104.app965903.extra.STATE";

   private static final String SET_RINGTONE_ACTION = "com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET";
   private static final String SET_RINGTONE_ERROR = "com.mivorio.dev546104.app965903.SetRingtoneService.ERROR";

   private static final String BROADCAST_PLAYLIST_MANAGER_LOADED = "com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_MANAGER_NOT_LOADED = "com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS";

   /**
    * Icon resource id fetched from AdIdProvider in onCreate when it is still -1; the share
    * fallback passes it to AdIdProvider.getAppName to get the app name.
    */
   int defaultIconRes = -1;
   /**
    * Switches for the ringtone, notification, alarm and share entries; the row context menu offers
    * an entry only when its switch is true, and onContextItemSelected checks the switch again.
    */
   private boolean enableRingtone = true;
   private boolean enableNotification = true;
   private boolean enableAlarm = true;
   private boolean enableShare = true;
   /**
    * When true the share item is pinned to the action bar; when false it is removed from the menu.
    */
   private boolean showShareAction = true;
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Created with the activity, so the runnables posted to it run on the thread that built the
    * activity; the track info callbacks use it to change dialogs there.
    */
   private final Handler handler = new Handler();

   private SeekBar seekBar;
   private TextView titleView;
   private TextView totalTimeView;
   private TextView currentTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Each blink tick shows the current time view if blinkVisible is true and hides it otherwise,
    * then flips the flag, so the time flashes while playback is paused; stopBlinking makes it
    * visible again.
    */
   private boolean blinkVisible = false;
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Row index taken from the "AutoPlayTrack" extra of the launching intent, with -1 meaning none;
    * it is consumed once, either when the service connects or when the playlist view refreshes,
    * and then set back to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Reads the service position, moves the seek bar and time text, and posts itself again after
    * 1000 ms only while the service is still playing, so the loop stops by itself on pause or
    * stop; a position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null && seekBar != null) {
            String timeString;
            int position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               timeString = TimeFormatter.format(position);
            }
            else {
               seekBar.setProgress(position);
               timeString = "0:00";
            }
            setCurrentTimeText(timeString);
            if (audioService.isPlaying()) {
               seekBar.postDelayed(Audio525173.this.progressUpdater, 1000);
            }
         }
      }
   };

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Names of the parent activity classes, read from a string array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio525173_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Private preferences file that holds the shuffle and repeat modes, apart from the per-activity
    * preferences saveListPosition writes.
    */
   private SharedPreferences getPlayerPrefs() {
      return getSharedPreferences("com.mivorio.dev546104.app965903.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Returns the stored shuffle mode name turned back into the enum, SEQUENTIAL when nothing is
    * stored; Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
    * name, and null is returned only when no preferences object is available.
    */
   private Playlist.ShuffleMode loadShuffleModePref() {
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         return Playlist.ShuffleMode.valueOf(mode);
      }
      return null;
   }

   /**
    * Stored preference first, then the local playlist, then the service, then SEQUENTIAL; since
    * loadShuffleModePref yields a value whenever prefs exist, the fallbacks run only when it
    * returns null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffle = loadShuffleModePref();
      if (shuffle == null) {
         if (playlist != null) {
            shuffle = playlist.shuffleMode;
         }
         else {
            if (audioService != null) {
               // We don't have a playlist, so get the current mode from the AudioService
               shuffle = audioService.getShuffleMode();
            }
            else {
               // We don't have a playlist or a connection to the AudioService
               shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return shuffle;
   }

   /**
    * Same as the shuffle loader, for the repeat mode stored under "REPEAT_MODE" with OFF as the
    * default.
    */
   private Playlist.RepeatMode loadRepeatModePref() {
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         return Playlist.RepeatMode.valueOf(mode);
      }
      return null;
   }

   /**
    * Same precedence as getShuffleMode: preference, local playlist, service, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeat = loadRepeatModePref();
      if (repeat == null) {
         if (playlist != null) {
            repeat = playlist.repeatMode;
         }
         else {
            if (audioService != null) {
               // We don't have a playlist, so get the current mode from the AudioService
               repeat = audioService.getRepeatMode();
            }
            else {
               // We don't have a playlist or a connection to the AudioService
               repeat = Playlist.RepeatMode.OFF;
            }
         }
      }
      return repeat;
   }

   /**
    * Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * With -1 the active colour comes from the toolbar theme; any other value is used as given. The
    * inactive colour is then the theme's secondary text colour derived from the active one, or
    * equals the active one when the theme has no toolbar style.
    */
   private void applyThemeColors(int primaryColor) {
      if (primaryColor == -1) {
         int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarStyle != 0) {
            activeColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, toolbarStyle));
         }
      }
      else {
         activeColor = primaryColor;
      }
      // Start from the active colour so the inactive tint is defined even when the theme lookup
      // below finds no toolbar style.
      inactiveColor = activeColor;
      int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0) {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarStyle), activeColor);
      }

      ImageView iv = (ImageView)findViewById(R.id.play);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.pause);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }

      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }

      iv = (ImageView)findViewById(R.id.prev);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.next);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // The shuffle and repeat indicators start with the inactive tint; updateShuffleIcon and
      // updateRepeatIcon switch them to the active tint when a mode is on.
      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if (iv != null) {
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null) {
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView)findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
   }

   /**
    * Applies the mode to the service and to the local playlist, updates the indicator, stores the
    * name under "REPEAT_MODE" with a synchronous commit so a later read sees it, and shows the
    * toast only when a message is given.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      // Save the new mode to preferences
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
    * with the active tint, ALL_TRACKS the plain drawable with the active tint; the default branch
    * sets its own drawable and tint and returns before the shared tint below.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null) {
         int color = inactiveColor;
         switch (mode) {
         case OFF:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveColor;
            break;

         case ONE_TRACK:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeColor;
            break;

         case ALL_TRACKS:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = activeColor;
            break;

         default:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the mode on the local playlist and on the service's playlist; SHUFFLE reshuffles the
    * local one, and the service's one only when it holds different tracks or there is no local
    * playlist, so a playing order shared with the list is not reshuffled twice. The mode is then
    * stored under "PLAYLIST_MODE".
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;

         // Only reshuffle the service's playlist when it doesn't share the local playlist's order.
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            boolean regenerate = false;
            if (playlist != null) {
               if (!servicePlaylist.hasSameTracks(playlist)) {
                  regenerate = true;
               }
            }
            else {
               regenerate = true;
            }
            if (regenerate) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      // Save the new mode to preferences
      SharedPreferences prefs = getPlayerPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * SEQUENTIAL resets the shuffle drawable and tints it inactive; SHUFFLE keeps the current
    * drawable and only switches to the active tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageView iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if (iv != null) {
         int color;
         switch (mode) {
         case SEQUENTIAL:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveColor;
            break;

         case SHUFFLE:
            color = activeColor;
            break;

         default:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }
         iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; the cancel
    * listener covers dismissal by back press or touch outside.
    */
   private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * False for a null uri, so such an item takes the empty-info path in onPrepareDialog instead of
    * starting a loader.
    */
   private boolean isDifferentFromLastBad(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * True only when the cache service is bound, the name is non-empty and the file at the cache
    * service's path for that name exists on disk.
    */
   private boolean cachedFileExists(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(audioCacheService.getItemPath(fileName)).exists();
   }

   private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * A device reports no telephony only when TelephonyManager says PHONE_TYPE_NONE; if the manager
    * is unavailable the device is treated as having telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telMan != null) {
         int phoneType = telMan.getPhoneType();
         if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
         }
      }
      return true;
   }

   /**
    * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
    * for anything else, including TYPE_ALL.
    */
   private String getRingtoneTypeLabel(int type) {
      int resId;
      switch (type) {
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
         throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
      return getString(resId);
   }

   /**
    * Checks in order: external storage mounted, playlist present, index valid, item not a live
    * stream; telephony is required only for TYPE_RINGTONE, so a notification or alarm sound on a
    * device without a phone still goes ahead. Passing all checks starts SetRingtoneService with
    * the item, the playlist folder and the type; each failure shows a toast instead.
    */
   private void startSetRingtoneService(int index, int ringtoneType) {
      if (Audio525173.isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
               audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
               if (audioItem.source.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                  Intent setRingtone = new Intent(this, SetRingtoneService.class);
                  setRingtone.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM", audioItem);
                  setRingtone.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  setRingtone.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(setRingtone);
               }
               else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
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
    * First stage of setting a sound on devices that need the write-settings permission: the
    * pending request is recorded, and OK opens the system write-settings screen for this package
    * with request code 50, which onActivityResult handles. Cancel, the negative button or
    * dismissal clear the pending request.
    */
   private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
      permissionRequestCode = requestCode;
      pendingRingtoneType = ringtoneType;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case Dialog.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
                  Audio525173.this.startActivityForResult(intent, 50);
               }
               break;

            case Dialog.BUTTON_NEGATIVE:
               permissionRequestCode = -1;
               pendingRingtoneType = -1;
               break;

            default:
               permissionRequestCode = -1;
               pendingRingtoneType = -1;
               break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
         }
      };
      showChoiceDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   /**
    * Below Android M no runtime check exists, so the answer is true there.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   /**
    * True only when the service is bound, a local playlist exists and the service is playing the
    * same playlist; controls and broadcasts act on the service only when this holds.
    */
   private boolean isCurrentPlaylist() {
      return audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Second stage: needs WRITE_EXTERNAL_STORAGE. If it is already granted the service starts at
    * once with the type the request code names (1 ringtone, 2 notification, 3 alarm) and the
    * pending state is cleared. Otherwise the permission is requested, with a rationale dialog
    * first when the platform asks for one, and onRequestPermissionsResult finishes the job using
    * pendingRingtoneType as the row index.
    */
   private void setRingtoneWithPermission(int requestCode, int itemIndex) {
      permissionRequestCode = requestCode;
      pendingRingtoneType = itemIndex;

      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Show an explanation, then request the permission if the user agrees.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                     // Uses the stored request code so the result comes back with the same 1, 2 or
                     // 3 that onRequestPermissionsResult maps to a sound type.
                     ActivityCompat.requestPermissions(Audio525173.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                     break;

                  case Dialog.BUTTON_NEGATIVE:
                     permissionRequestCode = -1;
                     pendingRingtoneType = -1;
                     break;

                  default:
                     permissionRequestCode = -1;
                     pendingRingtoneType = -1;
                     break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            };
            showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
         }
      }
      else {
         switch (requestCode) {
         case 1:
            // Permission was previously granted
            startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
         }
         permissionRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   /**
    * The item id is the row index and the group id the action, both set by onCreateRowContextMenu
    * or PlaylistAdapter.addCacheAndPlayerItems. Groups 1 to 4 and 6 are the entries added here, 11
    * to 19 the cache and player entries. An id of -1 or an unknown group goes to super; every
    * handled group returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id != -1) {
         int groupId = item.getGroupId();
         switch (groupId) {
         case 12:
            // Download selected
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                  // With the cache service bound the download is requested directly; otherwise a
                  // started-service intent asks the cache service to download without auto-play.
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.uri);
                  }
                  else {
                     Intent bgIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     bgIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", audioItem.uri);
                     bgIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", false);
                     startService(bgIntent);
                  }
               }
            }
            break;

         case 11:
            // Download & play
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                  // Separate request codes from RequestCodes keep the play PendingIntent and the
                  // playlist load PendingIntent apart. PendingIntents that differ only in their
                  // extras would otherwise count as the same one.
                  int piid = RequestCodes.next();
                  Intent playIntent = new Intent(Audio525173.ACTION_PLAY, null, this, AudioService.class);
                  playIntent.putExtra(Audio525173.EXTRA_TRACK_INDEX, id);
                  playIntent.putExtra(Audio525173.EXTRA_PLAYER_TYPE, 0);
                  if (playlist != null) {
                     playIntent.putExtra(Audio525173.EXTRA_PLAYLIST_ID, playlist.id);
                  }
                  playIntent.putExtra(Audio525173.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio525173_PlaylistManager.getActionPrefix());
                  String title = audioItem.title;
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra(Audio525173.EXTRA_TITLE, title);
                  }
                  // The play intent also carries a PendingIntent that loads
                  // Audio525173_playlist.json through the playlist manager, under its own request
                  // code.
                  Intent playlistLoadIntent = Audio525173_PlaylistManager.createLoadIntent(this, "Audio525173_playlist.json");
                  PendingIntent plpi = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                  playIntent.putExtra(Audio525173.EXTRA_PLAYLIST_LOAD_INTENT, plpi);
                  PendingIntent pi = PendingIntent.getService(this, piid, playIntent, 0);
                  if (pi != null) {
                     if (audioCacheService != null) {
                        // The cache service gets the play PendingIntent to fire after the
                        // download, either through the bound service or, when unbound, as the
                        // AUTOPLAY_INTENT extra of a started-service request.
                        audioCacheService.downloadItem(audioItem.uri, false, true, pi);
                     }
                     else {
                        Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", pi);
                        startService(cacheIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case 13:
            // Cancel download
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         case 14:
            // Play
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 15:
            // Play
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         // Pause and stop act only when the service is playing this playlist and the row is its
         // current track; startIndex is reset and auto-play turned off before the service action
         // is sent.
         case 16:
            // Pause
            if (audioService != null && playlist != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         case 17:
            // Stop
            if (audioService != null && playlist != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         // Resets the stored playback offset of the row to 0. If the row is the service's current
         // track the service also seeks to 0; the list is redrawn only when something was changed.
         case 18:
            // Stop & clear offset
            if (audioService != null && playlist != null) {
               boolean dirty = false;
               Playlist servicePlaylist = audioService.getPlaylist();
               if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id)) {
                  dirty = true;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                  }
               }
               else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                  dirty = true;
               }
               if (dirty) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case 19:
            // Delete download
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteItem(audioItem.uri);
                  }
                  else {
                     Intent bgIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     bgIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", audioItem.uri);
                     startService(bgIntent);
                  }
               }
            }
            break;

         // Setting a sound chains two permissions: write settings first when the platform requires
         // it, then external storage, and each stage continues with the same request code and row
         // index.
         case 1:
            // Set as ringtone
            if (enableRingtone) {
               if (canWriteSettings()) {
                  // We're allowed to write the ringtone directly.
                  setRingtoneWithPermission(1, id);
               }
               else {
                  // We don't have write permission, so we have to request it first.
                  requestWriteSettingsPermission(1, id);
               }
            }
            break;

         case 2:
            // Set as notification sound
            if (enableNotification) {
               if (canWriteSettings()) {
                  // We're allowed to write the notification sound directly.
                  setRingtoneWithPermission(2, id);
               }
               else {
                  // We don't have write permission, so we have to request it first.
                  requestWriteSettingsPermission(2, id);
               }
            }
            break;

         case 3:
            // Set as alarm sound
            if (enableAlarm) {
               if (canWriteSettings()) {
                  // We're allowed to write the alarm sound directly.
                  setRingtoneWithPermission(3, id);
               }
               else {
                  // We don't have write permission, so we have to request it first.
                  requestWriteSettingsPermission(3, id);
               }
            }
            break;

         // Shares the row's now-playing text as plain text, falling back to a listening-to message
         // built from the app name when the text is empty; a missing playlist or item shows an
         // error toast instead.
         case 4:
            // Share
            if (enableShare) {
               Intent intent = null;
               int messageId = -1;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null) {
                     String shareText = buildNowPlayingText(audioItem);
                     if (shareText.length() == 0) {
                        String resName = AdIdProvider.getAppName(this, defaultIconRes);
                        shareText = getString(R.string.listening_to, resName);
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else {
                     messageId = R.string.error_could_not_get_selected_item;
                  }
               }
               else {
                  messageId = R.string.error_no_playlist;
               }
               if (intent != null) {
                  startActivity(intent);
               }
               else if (messageId != -1) {
                  Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
               }
            }
            break;

         // Only records the item and shows the progress dialog; onPrepareDialog for dialog 3
         // starts the actual loader.
         case 6:
            // Track info
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null) {
                  trackInfoItem = audioItem;
                  showDialog(3);
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
         }
      }
      else {
         return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Play hands the local playlist to the service and plays its current index, or 0 with no
    * playlist. Prev and next send service actions only when the service is playing this playlist;
    * otherwise they move the local cursor and redraw the list without starting playback.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackId = (playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra(Audio525173.EXTRA_TRACK_INDEX, trackId);
               intent.putExtra(Audio525173.EXTRA_PLAYER_TYPE, 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each change shown with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else {
            if (id == R.id.indicator_repeat) {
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
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; the
    * permission is checked again instead of trusting resultCode, and if granted the pending
    * request continues with the storage permission stage, otherwise it is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
               setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
            }
         }
         else {
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Codes 1, 2 and 3 map to ringtone, notification and alarm; an empty grantResults, as when the
    * request is interrupted, counts as denied. Other codes go to super. The pending request is
    * cleared in every case, since it has either been used or refused.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      int ringtoneType = RingtoneManager.TYPE_ALL;
      switch (requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ringtoneType = RingtoneManager.TYPE_RINGTONE;
            startSetRingtoneService(pendingRingtoneType, ringtoneType);
         }
         break;

      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            startSetRingtoneService(pendingRingtoneType, ringtoneType);
         }
         break;

      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ringtoneType = RingtoneManager.TYPE_ALARM;
            startSetRingtoneService(pendingRingtoneType, ringtoneType);
         }
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }
      permissionRequestCode = -1;
      pendingRingtoneType = -1;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Order matters: the content view must exist before the control bar is inflated and the
    * listeners are attached, and the recycler view must exist before any playlist is built,
    * because refreshPlaylistView installs the adapter on it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcast = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio525173_activity_title);

      // Load the audio player controls
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(View.NO_ID);
         View controls = viewStub.inflate();
         if (controls == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Hook up the click listeners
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

      View clickView = findViewById(R.id.prev);
      if (clickView != null) {
         clickView.setOnClickListener(this);
      }

      clickView = findViewById(R.id.next);
      if (clickView != null) {
         clickView.setOnClickListener(this);
      }

      clickView = findViewById(R.id.indicator_shuffle);
      if (clickView != null) {
         clickView.setOnClickListener(this);
      }

      clickView = findViewById(R.id.indicator_repeat);
      if (clickView != null) {
         clickView.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The list is looked up without a null check, so the audio_main layout has to contain
      // R.id.recycler.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultIconRes == -1) {
         defaultIconRes = AdIdProvider.getDefaultId(this);
      }

      // Records whether a track info request was running when the previous instance was destroyed,
      // so the playlist reload below can skip the one-day cache.
      boolean restoredShowingTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A non-null item means a track info request was in progress.
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            restoredShowingTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Restores the title text as it was before recreation, before any service data arrives.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         // A launcher such as a notification may name a row to start; it is consumed once the
         // service and the playlist are both ready.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      playFirstTrack = false;
      // True while the playlist manager is already loading or expanding, for example after a
      // rotation; the broadcast from that work will deliver the playlist, so nothing is requested
      // again here.
      boolean hadSavedPlaylist = Audio525173_PlaylistManager.isLoadingOrExpanding(this);
      // While the manager is idle, an expandable playlist is requested from it, and its LOADED or
      // NOT_LOADED broadcast finishes the job. A non-expandable playlist is built
      // here from the resource arrays.
      if (!hadSavedPlaylist) {
         // Try to read the playlist from the resource arrays
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio525173_track_types, R.array.Audio525173_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;

            // Don't get it from the PlaylistManager more than once a day
            long expireTime = 1000 * 60 * 60 * 24;
            if (showingTrackInfo || restoredShowingTrackInfo) {
               // Reload everything while track info is being shown or requested
               expireTime = 0;
            }
            loadPlaylist(expireTime);
         }
         else {
            // Not an expandable playlist -- build it
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            pe.key = "Audio525173/playlist_7";
            pe = pe.withResources(this, R.array.Audio525173_track_files,
                                R.array.Audio525173_track_titles,
                                R.array.Audio525173_track_descriptions,
                                R.array.Audio525173_track_types);
            pe.source = Playlist.PlaylistSource.AUTOMATIC;
            pe.shuffleMode = getShuffleMode();
            pe.repeatMode = getRepeatMode();
            pe.playlistId = getClass().getName();
            playlist = pe.build();

            refreshPlaylistView();
         }
      }
      else {
         // A fresh launch computes the expandable flag again; after recreation the restored values
         // are kept.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525173_track_types, R.array.Audio525173_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Shows the refresh spinner again if the manager is still expanding, since its completion
         // broadcast will hide it.
         if (Audio525173_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Make the device volume buttons control the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // Stores the current rotation of the default display in lastRotation.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // Tints the controls from the theme now; onToolbarSwatchReady tints them again when a swatch
      // colour arrives.
      applyThemeColors(-1);
   }

   /**
    * Enables the seek bar only when the service plays this playlist. With a track loaded, the seek
    * bar max is the service duration, position and duration are shown as text with -1 shown as
    * "0:00", the title is taken from the service only when none or the no-track text is showing,
    * and the one-second progress loop starts if playing. Otherwise every control is reset to the
    * idle state.
    */
   private void updatePlaybackUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               String s;
               if (position != -1) {
                  seekBar.setProgress(position);
                  s = TimeFormatter.format(position);
               }
               else {
                  seekBar.setProgress(0);
                  s = "0:00";
               }
               setCurrentTimeText(s);

               int duration = audioService.getDuration();
               if (duration != -1) {
                  s = TimeFormatter.format(duration);
               }
               else {
                  s = "0:00";
               }
               setTotalTimeText(s);

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // Registered again on every call, which replaces the previous listener.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only while the service plays this playlist; the time
                  // text follows the thumb either way.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
         }
         else {
            // Idle state: disabled seek bar, play button shown, zero times, no-track title, no
            // blinking and a redrawn list so no row shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Exactly one of play and pause is visible: pause only when the service is playing this
    * playlist, play otherwise.
    */
   private void updatePlayPauseButtons(boolean playerIsPlaying) {
      boolean playing = (playerIsPlaying && isCurrentPlaylist());

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Resets the blink timer and makes the current time view visible again.
    */
   private void stopBlinking() {
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Also stores the text in statusText, which other methods compare with the no-track string and
    * which is saved across recreation.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * The view is looked up lazily; onStop clears titleView and seekBar but keeps this reference.
    */
   private void setCurrentTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTimeText(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * The menu is rebuilt for each activity instance, so refreshMenuItem is reassigned here every
    * time; a refresh requested before the menu existed is applied now through
    * startProgressWhenReady.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refreshMenuItem must point to the refresh item of this activity instance.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshAction();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
    * opens, so the menu reflects changes made with the indicator buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu sm = item.getSubMenu();
         if (sm != null) {
            MenuItem subItem = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu sm = item.getSubMenu();
         if (sm != null) {
            MenuItem subItem;
            Playlist.RepeatMode mode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (mode) {
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;

            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;

            default:
               break;
            }
            subItem = sm.findItem(itemId);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The shuffle entries leave handled false, so those items are also passed to super; the repeat
    * entries count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;

      case R.id.refresh:
         // The list position is saved first because the expanded playlist replaces the adapter
         // data and restoreListPosition scrolls back to it.
         saveListPosition();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
         break;

      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;

      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;

      case R.id.repeat_mode_off:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;

      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;

      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;

      // When the service has a track, the text is the service's now-playing title plus the item
      // uri when shareable; otherwise the local current item is described. Either way an empty
      // result falls back to a message built from the app name.
      case R.id.share:
         {
            String shareText = "";
            if (audioService == null || !audioService.hasTrack()) {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  AudioItem audioItem = playlist.getCurrentItem();
                  shareText = buildNowPlayingText(audioItem);
               }
            }
            else {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasShareableUri()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += audioItem.uri;
               }
            }
            if (shareText.length() == 0) {
               String resName = AdIdProvider.getAppName(this, defaultIconRes);
               shareText = getString(R.string.listening_to, resName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
         }
         handled = true;
         break;

      case R.id.stop:
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         handled = true;
         break;
      }
      return (handled ||
            super.onOptionsItemSelected(item));
   }

   /**
    * With title "T", artist "A", no album and year "Y" this gives "T (A, Y)", followed by a space
    * and the uri when the item has a shareable uri; with no title the uri alone is used. The
    * result is always passed through the listening_to string.
    */
   private String buildNowPlayingText(AudioItem audioItem) {
      String nowPlaying = "";
      if (audioItem != null) {
         String trackTitle = audioItem.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            if (haveArtist || haveAlbum || haveYear) {
               nowPlaying = trackTitle + " (";
               if (haveArtist) {
                  nowPlaying += artist;
                  if (haveAlbum) {
                     nowPlaying += ", " + album;
                  }
                  if (haveYear) {
                     nowPlaying += ", " + year;
                  }
               } else if (haveAlbum) {
                  nowPlaying += album;
                  if (haveYear) {
                     nowPlaying += ", " + year;
                  }
               } else if (haveYear) {
                  nowPlaying += year;
               }
               nowPlaying += ")";

            } else {
               nowPlaying = trackTitle;
            }
            if (audioItem.hasShareableUri()) {
               String trackUri = audioItem.uri;
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }
               nowPlaying += trackUri;
            }
         } else {
            String trackUri = audioItem.uri;
            if (trackUri != null && trackUri.length() > 0) {
               nowPlaying = audioItem.uri;
            }
         }
      }
      nowPlaying = getString(R.string.listening_to, nowPlaying);
      return nowPlaying;
   }

   /**
    * Negative indices are ignored; any other row starts playing.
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
    * Group ids here must match the cases in onContextItemSelected, and the item id is the row
    * index read back there. The ringtone entry needs telephony as well as its switch.
    */
   @Override
   public final void onCreateRowContextMenu(ContextMenu menu, int id) {
      if (playlist != null && playlist.isValidIndex(id)) {
         AudioItem audioItem = playlist.getItem(id);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (enableRingtone && hasTelephony()) {
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
         }
         if (enableNotification) {
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
         }
         if (enableAlarm) {
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (enableShare) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
         }
         // The cache and player entries, each offered where its handler acts on this row
         PlaylistAdapter.addCacheAndPlayerItems(menu, id, audioItem, playlist, audioService, audioCacheService != null);
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * The loader is cancelled so its callbacks do not reach a destroyed activity, and the service
    * reference is dropped.
    */
   @Override
   public void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Binding and receiver registration are each guarded, so a second onStart without an onStop
    * registers nothing twice. updatePlaybackUi runs before the service has connected, so it shows
    * the idle state until onServiceConnected calls it again.
    */
   @Override
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         // The bind intent carries ACTION_START and player type 0.
         Intent intent = new Intent(Audio525173.ACTION_START, null, this, AudioService.class);
         intent.putExtra(Audio525173.EXTRA_PLAYER_TYPE, 0);
         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound && !cacheBindRequested) {
         cacheBindRequested = true;
         bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", null, this, AudioCacheService.class),
                 cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter(Audio525173.BROADCAST_STATE_CHANGED);
         filter.addAction(Audio525173.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
         filter.addAction(Audio525173.BROADCAST_POSITION_CHANGED);
         filter.addAction(Audio525173.BROADCAST_TRACK_CHANGED);
         filter.addAction(Audio525173.BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcast.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter setRingtoneFilter = new IntentFilter(Audio525173.SET_RINGTONE_ACTION);
         setRingtoneFilter.addAction(Audio525173.SET_RINGTONE_ERROR);
         setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcast.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
         }
      }

      if (cacheReceiver == null) {
         IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
         cacheFilter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
         cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

         cacheReceiver = new AudioCacheServiceReceiver();
         localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
      }

      if (playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter(Audio525173.BROADCAST_PLAYLIST_MANAGER_LOADED);
         playlistFilter.addAction(Audio525173.BROADCAST_PLAYLIST_MANAGER_NOT_LOADED);
         playlistFilter.addAction(Audio525173.BROADCAST_PLAYLIST_SAVED);
         playlistFilter.addAction(Audio525173.BROADCAST_PLAYLIST_EXPANDED);
         playlistFilter.addAction(Audio525173.BROADCAST_PLAYLIST_MANAGER_ERROR);
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcast.registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }

      updatePlaybackUi();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * For an expandable playlist, a manager status of EXPANDED triggers another expand, and SAVED
    * triggers a load that accepts a saved file up to one day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus expandStatus = Audio525173_PlaylistManager.getStatus(this);
         if (expandStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (expandStatus == PlaylistStatus.SAVED) {
            // Don't get it from the PlaylistManager more than once a day
            long expireTime = 1000 * 60 * 60 * 24;
            loadPlaylist(expireTime);
         }
      }
   }

   /**
    * The playlist is saved only when the manager is neither saving nor expanding, so this save
    * does not overlap with one already in progress. The cache sync task is cancelled, both
    * services are unbound, all four receivers are unregistered, the seek bar and title references
    * are cleared so they are looked up again, and the blinking is stopped with the time left
    * visible.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio525173_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || bindRequested) {
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound || cacheBindRequested) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcast.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcast.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcast.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      if (cacheReceiver != null) {
         localBroadcast.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      titleView = null;
      seekBar = null;

      hideRefreshAction();
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
      if (currentTimeView != null) {
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The scroll position of the track info dialog is captured only while it is showing, because
    * the view may not exist otherwise.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null) {
         // A track info request is in progress
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
         View scroller = trackInfoView.findViewById(R.id.scrollview);
         if (scroller != null) {
            trackInfoScrollY = scroller.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Saves the list position each time the activity pauses.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Records that the activity is being retained across a configuration change; onPause sets the
    * flag back to false.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Stores the first fully visible row, 0 when none is fully visible, and when a playlist exists
    * its player state and current track, all in this activity's own preferences.
    */
   private void saveListPosition() {
      // Save the position of the first completely visible view
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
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
    * Scrolls back to the row saved by saveListPosition, or to the top when none is saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Dialog 3 is the indeterminate progress shown while track info loads; cancelling it cancels
    * the loader, clears the request and removes the dialog so it is built fresh next time. Dialog
    * 2 shows the collected track info, and both of its close paths clear showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
      case 3:
         {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
         }
         break;

      case 2:
         LayoutInflater inflater = LayoutInflater.from(this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

         dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id)
                           {
                              showingTrackInfo = false;
                           }
                        }
                  ).setOnCancelListener(new DialogInterface.OnCancelListener() {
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

   /**
    * Dialog 2 is filled from the trackInfo fields: the title falls back to a no-title string, and
    * each of the artist, album, year, stream and description sections is hidden with its heading
    * and divider when its text is empty. Dialog 3 starts the loader that matches the item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
      case 2:
         if (showingTrackInfo && trackInfoView != null) {
                  TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                  if (tv != null) {
                     tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                  }

                  View heading = trackInfoView.findViewById(R.id.artist_heading);
                  View line = trackInfoView.findViewById(R.id.artist_line);
                  tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null) {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null) {
                        line.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  }

                  heading = trackInfoView.findViewById(R.id.album_heading);
                  line = trackInfoView.findViewById(R.id.album_line);
                  tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null) {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null) {
                        line.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  }

                  heading = trackInfoView.findViewById(R.id.year_heading);
                  line = trackInfoView.findViewById(R.id.year_line);
                  tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null) {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null) {
                        line.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  }

                  heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                  line = trackInfoView.findViewById(R.id.shoutcast_line);
                  tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null) {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null) {
                        line.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  }

                  heading = trackInfoView.findViewById(R.id.description_heading);
                  line = trackInfoView.findViewById(R.id.description_line);
                  tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                     if (heading != null) {
                        heading.setVisibility(
                                View.VISIBLE);
                     }
                     if (line != null) {
                        line.setVisibility(View.VISIBLE);
                     }
                     if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would have no height to scroll into.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                           sv.post(new Runnable() {
                              @Override
                              public void run() {
                                 sv.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  } else {
                     if (heading != null) {
                        heading.setVisibility(View.GONE);
                     }
                     if (line != null) {
                        line.setVisibility(View.GONE);
                     }
                     if (tv != null) {
                        tv.setVisibility(View.GONE);
                     }
                  }
            }
         break;

      case 3:
         final AudioItem audioItem = trackInfoItem;
         if (audioItem != null) {
            // Live streams are queried over the network with ItemLoader unless their uri matches
            // lastBadHtml, in which case empty info is shown at once.
            if (audioItem.source.isLiveStream()) {
               if (isDifferentFromLastBad(audioItem.uri)) {
                  trackInfoItem = audioItem;
                  ItemLoader loader = new ItemLoader(new Audio525173ItemLoadListener(this, audioItem));
                  infoTask = loader;
                  loader.execute(new String[]{audioItem.uri});
               }
               else {
                  showTrackInfo(audioItem, TrackInfo2.empty());
               }
            }
            else {
               trackInfoItem = audioItem;
               TrackInfoListener callbacks = new Audio525173TrackInfoLoadedListener(this, audioItem);
               // Assets are read through an AssetFileDescriptor and everything else by uri with
               // AudioMetadataTask, both reporting to the same listener.
               if (audioItem.isAsset()) {
                  AssetInfoLoader loader = new AssetInfoLoader(callbacks);
                  infoTask = loader;
                  try {
                     String assetPath = audioItem.uri;
                     // Asset paths are relative to the playlist folder: folder "f" and uri "a.mp3"
                     // give "f/a.mp3".
                     String folderName = playlist != null ? playlist.folder : null;
                     if (folderName != null && !"".equals(folderName)) {
                        assetPath = folderName + "/" + assetPath;
                     }
                     loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                  } catch (IOException e) {
                     // When the asset cannot be opened the request is cleared and the fallback
                     // shows whatever the item itself holds.
                     e.printStackTrace();
                     infoTask = null;
                     trackInfoItem = null;
                     // The no-info fallback is posted instead of being done inside onPrepareDialog
                     // while the dialog is being shown.
                     if (handler != null) {
                        handler.post(new Audio525173TrackInfoFallback(this, audioItem));
                     }
                  }
               }
               else {
                  AudioMetadataTask loader = new AudioMetadataTask(callbacks);
                  infoTask = loader;
                  loader.execute(new String[]{audioItem.uri});
               }
            }
         }
         else {
            // Without an item there is nothing to load, so an error runnable is posted instead.
            if (handler != null) {
               handler.post(new Audio525173TrackInfoErrorRunnable(this));
            }
         }
         break;
      }
   }

   /**
    * Clears the request, then on the handler removes the progress dialog, builds the dialog 2 text
    * from the item and the loaded info, and shows dialog 2. Artist, album and year are cleared
    * here, so only the title, stream status and item description appear.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      infoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String shoutcasterInfo = "";
               // Compared by identity with the shared empty value; only real info adds the song
               // title and the stream status lines.
               if (info != null && info != TrackInfo2.empty()) {
                  String eol = System.getProperty("line.separator");
                  String songTitle = info.getSongTitle();
                  if (songTitle.length() > 0) {
                     trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // Five lines joined by the platform line separator: online or offline, current
                  // and unique listeners, peak listeners, maximum listeners and bitrate.
                  shoutcasterInfo = (
                          (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                                  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                  getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                  getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                  getString(R.string.metadata_bitrate, info.bitrate));
               }
               else {
                  trackInfoTitle = item.title;
               }
               trackInfoShoutcast = shoutcasterInfo;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isDifferentFromLastBad(item.uri);
            }
         });
      }
   }

   /**
    * A colour of -1 leaves the controls background unchanged, but the tints are always recomputed
    * from the highlight colour.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int primaryHighlight) {
      if (color != -1) {
         toolbarColor = color;

         LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
         if (ll != null) {
            ll.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(primaryHighlight);
   }

   /**
    * The local current index is set first so the list highlight follows. Playback starts only when
    * the adapter has an item at that index and the service is bound; the playlist is handed to the
    * service, then the play action is sent with the index.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
      if (audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra(Audio525173.EXTRA_TRACK_INDEX, index);
         startService(intent);
         // Cleared so the title view is looked up again the next time a title is set.
         titleView = null;
         // If the connection has dropped, the same intent is used to bind again and
         // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updatePlaybackUi();
         }
      }
   }

   /**
    * Returns "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Seeds the manager with a playlist that has this activity's key, modes and id, passes the
    * resource arrays and file name, and asks it to save after expanding; the spinner stays until
    * the EXPANDED or ERROR broadcast arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525173_PlaylistManager.class);
      Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
      pe.key = "Audio525173/playlist_7";
      pe.source = Playlist.PlaylistSource.AUTOMATIC;
      pe.shuffleMode = getShuffleMode();
      pe.repeatMode = getRepeatMode();
      pe.playlistId = getClass().getName();
      Audio525173_PlaylistManager.setPlaylist(pe.build());
      intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525173_track_files);
      intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525173_track_titles);
      intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525173_track_descriptions);
      intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525173_track_types);
      intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525173_playlist.json");
      intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   /**
    * The playlist is handed over through the manager's static setter before the service is
    * started, so the SAVE action finds it.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.action.SAVE", null, this, Audio525173_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525173_playlist.json");
      Audio525173_PlaylistManager.setPlaylist(playlist);
      startService(intent);
   }

   /**
    * The manager answers with LOADED, or with NOT_LOADED when the file is missing or older than
    * expireTime; NOT_LOADED leads to expandPlaylist. An expireTime of 0 accepts no saved file.
    */
   private void loadPlaylist(long expireTime) {
      Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525173.PlaylistManager.action.LOAD", null, this, Audio525173_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525173_playlist.json");
      intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
      startService(intent);
   }

   /**
    * Creates the adapter the first time and later only swaps its playlist, then restores the
    * scroll position. A pending auto-play row, or row 0 when playFirstTrack is set, starts only
    * when the service is stopped, or paused on another playlist, so a paused session of this
    * playlist is not restarted; the pending request is dropped either way.
    */
   private void refreshPlaylistView() {
      View rv = recyclerView;
      if (rv == null) {
         return;
      }

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                 R.layout.audio_list_row_audio525173));
      }
      else {
         PlaylistAdapter audioAdapter = (PlaylistAdapter)adapter;
         if (audioAdapter != null) {
            audioAdapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            Playlist sp = audioService.getPlaylist();
            boolean ps = playlist.isSamePlaylist(sp);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !ps)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playFirstTrack = false;
         }
         else if (playFirstTrack) {
            Playlist sp = audioService.getPlaylist();
            boolean ps = playlist.isSamePlaylist(sp);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !ps)) {
               playTrack(0);
            }
            playFirstTrack = false;
         }
      }
   }

   /**
    * Hands the given playlist to the AudioService, keeping the service's current
    * track selected when the service is already playing an equivalent playlist.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist sp = audioService.getPlaylist();
         if (sp != null) {
            Playlist.checkConsistency();
            // When the service holds a different playlist that is not even the same playlist as
            // the new one, the service is left alone.
            if (!sp.isEqualTo(playlist)) {
               if (!sp.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's own index is kept only while it still points at the item the
               // service is playing; otherwise the new playlist is searched for that item, first
               // by item and then by uri. Example: the service plays item B at index 2 and the new
               // list has B at index 5, so the new list's current index becomes 5.
               int index = sp.getCurrentIndex();
               if (index == -1 ||
                       !AudioItem.isSameTrack(sp.getItem(index), audioService.getCurrentItem())) {
                  AudioItem ptt = audioService.getCurrentItem();
                  if (ptt != null) {
                     index = newPlaylist.indexOf(ptt);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(ptt.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist takes over the service's current playback state before it replaces
            // the service's playlist.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * With the refresh item present the spinner shows now; without it the request is kept in
    * startProgressWhenReady for onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      boolean needsStart = true;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         needsStart = false;
      }
      startProgressWhenReady = needsStart;
   }

   /**
    * Also clears any deferred request so a later menu build does not show the spinner.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Registered in onStart for the ringtone service's result and error actions.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio525173.SET_RINGTONE_ACTION.equals(action)) {
            Audio525173.SET_RINGTONE_ERROR.equals(action);
         }
      }
   }

   /**
    * Handles playlist manager results. ps is computed before the playlist field is replaced, so it
    * tells whether the service held no playlist or the old local one; only then is the service
    * switched to the new object. LOADED and EXPANDED both apply the stored modes, sync the
    * service, refresh the list and the indicators.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio525173.BROADCAST_PLAYLIST_MANAGER_LOADED.equals(action)) {
            Playlist sp = audioService != null ? audioService.getPlaylist() : null;
            boolean ps = audioService != null && (sp == null || sp.isSamePlaylist(playlist));
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist fullPlaylist = Audio525173_PlaylistManager.getPlaylist();
            if (fullPlaylist != null) {
               playlist = fullPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               syncServicePlaylist(playlist);

               // This "refreshes" the data in the adapter
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // A loaded playlist is saved again, and the playback UI and pause blinking are
               // brought in line with the service.
               savePlaylist();

               if (ps) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updatePlaybackUi();
               if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         }
         else if (Audio525173.BROADCAST_PLAYLIST_MANAGER_NOT_LOADED.equals(action)) {
            // No usable saved file, so the playlist is built from scratch by expanding it.
            expandPlaylist();
         }
         else if (Audio525173.BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
            String statusText = intent.getStringExtra(Audio525173.BROADCAST_PLAYLIST_MANAGER_EXTRA_STATUS);
            if (statusText != null) {
               // Enum.valueOf throws on an unknown status string; only ERROR_EXPANDING changes
               // anything, by hiding the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
               case ERROR_EXPANDING:
                  hideRefreshAction();
                  break;

               default:
                  break;
               }
            }
         }
         else if (Audio525173.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
            Playlist sp = audioService != null ? audioService.getPlaylist() : null;
            boolean ps = audioService != null && (sp == null || sp.isSamePlaylist(playlist));
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist fullPlaylist = Audio525173_PlaylistManager.getPlaylist();
            if (fullPlaylist != null) {
               playlist = fullPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               syncServicePlaylist(playlist);

               // This "refreshes" the data in the adapter
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (ps) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner is hidden even when the manager returns no playlist.
            hideRefreshAction();
         }
         else if (Audio525173.BROADCAST_PLAYLIST_SAVED.equals(action)) {
         }
      }
   }

   /**
    * Reconciles the cache service's records for every track of the playlist with the files on disk
    * and with the player state, off the main thread. The activity field has to be set before
    * execute, as cacheConnection does. The loop stops early on cancellation, and the result tells
    * onPostExecute whether the list needs redrawing.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
      Audio525173 activity;

      @Override
      protected Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null) {
            final boolean useCache = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another playlist, the empty item is used as the comparison
               // item.
               AudioItem audioItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
               int t = currentPlaylist.size();
               for (int i = 0; i < t && !isCancelled(); ++i) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     boolean isCurrentAudioItem = item.matches(audioItem);
                     if (activity.audioCacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        // A pinned item whose file is gone, or whose cache is disabled, is marked
                        // incomplete; an unpinned DOWNLOADED item is marked complete again if its
                        // file exists and otherwise reset to NONE.
                        if (cacheItem.pinned) {
                           if (!(useCache && activity.cachedFileExists(cacheItem.filename))) {
                              // The cached file is unusable, so the item is no longer complete
                              activity.audioCacheService.setItemComplete(fromUri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (useCache && activity.cachedFileExists(cacheItem.filename)) {
                              // Mark the item as complete again
                              activity.audioCacheService.setItemComplete(fromUri, true);
                           } else {
                              // Or completely reset it if it isn't
                              activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are downloaded when auto-download is on; items still marked
                        // PLAYING or STREAMING that the service is not playing now are set to
                        // STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.source.isLiveStream()) {
                              activity.audioCacheService.download(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentAudioItem)) {
                           activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The item the service is playing gets STREAMING, PLAYING or PAUSED to match
                     // the service; any other service state leaves it untouched.
                     if (isCurrentPlaylist && isCurrentAudioItem) {
                        // Match the cache item status to the AudioService state
                        CacheItem.CacheState status = CacheItem.CacheState.NONE;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              status = CacheItem.CacheState.STREAMING;
                           } else {
                              status = CacheItem.CacheState.PLAYING;
                           }
                        } else if (activity.audioService.isPaused()) {
                           status = CacheItem.CacheState.PAUSED;
                        } else {
                           continue;
                        }
                        activity.audioCacheService.setItemStatus(fromUri, status);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the playback service only the file checks run; items that need no change
               // are skipped by continue.
               int t = currentPlaylist.size();
               for (int i = 0; i < t && !isCancelled(); ++i) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     if (activity.audioCacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.pinned) {
                           if (useCache && activity.cachedFileExists(cacheItem.filename)) {
                              continue;
                           }
                           activity.audioCacheService.setItemComplete(fromUri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (useCache && activity.cachedFileExists(cacheItem.filename)) {
                              // Mark the item as complete again
                              activity.audioCacheService.setItemComplete(fromUri, true);
                           } else {
                              // Or completely reset it if it isn't
                              activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return changed;
      }

      @Override
      protected void onPostExecute(Object result) {
         // Redraws the list only when the task was not cancelled and at least one record changed.
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   /**
    * Gets the service from the binder's reference and refreshes the UI, starting the pause blink
    * if this playlist is paused. An empty service is given the local playlist; a service already
    * holding the same playlist has its instance adopted here and by the adapter, so both share one
    * object. Then any pending auto-play runs and the indicators are updated.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;
         updatePlaybackUi();
         if (audioService != null && isCurrentPlaylist() &&
                 audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp == null || sp.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(sp)) {
               playlist = sp;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(sp);
               }
            }
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstTrack = false;
            }
            else if (playFirstTrack) {
               playTrack(0);
               playFirstTrack = false;
            }
         }
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Selects the shared cache file, merges this activity's own cache file into it, then starts a
    * sync task; a new task starts on each connection.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audio525173_cache.dat");

         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio525173.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheListener = null;
      }
   };

   /**
    * Ignores every broadcast unless the service is playing this playlist. The state extra must
    * name a PlaybackState constant, since Enum.valueOf throws on anything else. After any state
    * change the list is redrawn so the row icons match.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isCurrentPlaylist()) {
            return;
         }

         if (BROADCAST_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(BROADCAST_EXTRA_STATE);
            intent.getIntExtra(Audio525173.EXTRA_PLAYER_TYPE, 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows pause, resets position and time and takes the title from the
            // service.
            case Preparing:
               if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               updatePlayPauseButtons(true);
               stopBlinking();
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTimeText("0:00");
               break;

            case Playing:
               updatePlaybackUi();
               updatePlayPauseButtons(true);
               stopBlinking();
               break;

            case Paused:
               updatePlayPauseButtons(false);
               if (blinkTimer != null) {
                  blinkTimer.start();
               }
               break;

            // Stopped resets the seek bar and time and blanks the title unless it already shows
            // the no-track text.
            case Stopped:
               if (seekBar == null) {
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
               }
               if (seekBar != null) {
                  seekBar.setProgress(0);
               }
               setCurrentTimeText("0:00");
               updatePlayPauseButtons(false);
               stopBlinking();

               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;

            default:
               break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               // Update the displayed media icons
               adapter.notifyDataSetChanged();
            }
         }
         else if (Audio525173.BROADCAST_POSITION_CHANGED.equals(action)) {
            // The position extra defaults to 0 when it is absent.
            if (seekBar != null) {
               int pos = intent.getIntExtra(Audio525173.EXTRA_SEEK_POSITION, 0);
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.format(pos));
            }
         }
         else if (Audio525173.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            String nowPlaying = intent.getStringExtra(Audio525173.BROADCAST_EXTRA_NOW_PLAYING_TEXT);
            // An empty text shows the no-track string; while the service is stopped and a title is
            // showing, the title is blanked instead.
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
               nowPlaying = "";
            }
            setTrackTitle(nowPlaying);
         }
         else if (Audio525173.BROADCAST_TRACK_CHANGED.equals(action)) {
         }
         else if (Audio525173.BROADCAST_ERROR.equals(action)) {
            // The error message replaces the title when present.
            String nowPlaying = intent.getStringExtra(Audio525173.EXTRA_ERROR_MESSAGE);
            if (nowPlaying != null) {
               setTrackTitle(nowPlaying);
            }
         }
      }
   }

   /**
    * Registered in onStart for the cache service's status change and error broadcasts.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
}
