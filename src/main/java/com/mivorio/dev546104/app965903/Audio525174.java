/*
 * Runs the screen that lists one fixed set of audio tracks, drives playback through a bound
 * AudioService and keeps per-track download state through a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or, when the tracks are expandable,
 * asks Audio525174_PlaylistManager to load or expand it, with the result arriving later as a local
 * broadcast. onStart binds both services and registers four local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so every start is paired with one stop. The service
 * connection and the playlist receiver reconcile the activity's playlist with the one the service
 * already holds, and the service receiver keeps the seek bar, title and play/pause buttons in
 * step. Row context-menu actions reach the ringtone, share, cache and player paths, and the
 * ringtone path carries its choice through the write-settings and storage permission prompts in
 * pendingRequestCode and pendingRequestValue.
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
 * Listens to the control-bar buttons itself and serves as both the row-click and row-context-menu
 * listener for the PlaylistAdapter that refreshList installs.
 */
public class Audio525174 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static ParentReachability parentResolver = new ParentReachability();

	/**
	 * -1 means not yet chosen: onCreate replaces it with AdIdProvider.getDefaultId, and the share
	 * paths pass it to AdIdProvider.getAppName when they fall back to a generic "listening to"
	 * text.
	 */
	int accentColor = -1;
	private int toolbarColor;

	/**
	 * Set from the binder's serviceRef when playerConnection connects and cleared in onDestroy;
	 * every use checks it for null, because clicks and broadcasts can arrive before the bind
	 * completes.
	 */
	private AudioService audioService;

	private AudioCacheService cacheService;
	/**
	 * cacheBound and cacheBinding together stop onStart from binding twice and tell onStop whether
	 * unbindService must run, which it also does while the bind is still pending.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * True when the track resources are expandable; the playlist then comes from the playlist
	 * manager's broadcasts, not from the inline build in onCreate. It is saved in the instance
	 * state so a recreated activity keeps the same mode.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * onCreate always clears this; when set, refreshList or the service connection starts track 0,
	 * and each clears it so the start happens once.
	 */
	private boolean autoPlayPending;

	private boolean retainingConfig;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The refresh menu item whose action view shows progress; null whenever the menu was built
	 * without it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed, so
	 * onCreateOptionsMenu can honour it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefresh;

	private TextView titleView;
	/**
	 * The text last given to setTrackTitleText, kept even when the title view is missing, saved
	 * across recreation and compared with the no_track string to decide when the title may be
	 * blanked or rewritten.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the row position, held
	 * across the permission dialog, the system settings screen and the permission result; -1 in
	 * either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Flag and contents of the track-info dialog (id 2); onPrepareDialog fills the dialog from
	 * these fields and they are all saved in the instance state, so the dialog shows the same text
	 * and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Starting colors for the control icons until applyThemeColors replaces both from the toolbar
	 * theme or the toolbar swatch.
	 */
	private int normalIconColor = -536870913;
	private int activeIconColor = -536870913;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted by the track-info path
	 * run on the UI thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * pendingItem is the track whose info is being looked up and pendingTask the loader doing it;
	 * the progress dialog's cancel and onDestroy cancel the task through this field.
	 */
	AudioItem pendingItem;
	InfoTask pendingTask;
	/**
	 * Volatile so a value written on another thread is seen by the UI thread; isNewBadHtml
	 * compares a live stream's uri with it before fetching info again.
	 */
	volatile String lastBadHtml;

	private AdLoader pendingInfoLoader;

	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 for none; the service connection or
	 * refreshList plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;


	/**
	 * On connect, takes the service, refreshes the controls, restarts blinking if this playlist is
	 * paused, reconciles playlists and then runs any pending auto-play; the reconcile must come
	 * first so playTrack hands the service the right playlist instance.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			updateControls();
			// A paused track on this playlist is signalled by blinking the current-time text.
			if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is simply given ours, with
				// auto-play off so nothing starts by itself.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null) adapter.setPlaylist(svcPlaylist);
				}

				// An explicit track from the launching intent wins over the generic auto-play of
				// track 0; both flags are cleared so a later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are refreshed after the bind, because the modes may now come from the
			// service's playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to "audio_cache.dat", merges in and deletes the older
	 * activity-specific cache file, then starts a CacheSyncTask; the task runs after the merge so
	 * it sees the merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio525174_cache.dat");

			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio525174.this;
			cacheTask.execute();
		}

		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropping the loader here keeps a disconnected cache service from being used through
			// it.
			pendingInfoLoader = null;
		}
	};

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time text between visible and invisible; stopBlinking and onStop
	 * make it visible again so it is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Re-posts itself on the seek bar every 1000 ms only while the service is playing, so it stops
	 * by itself on pause or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;

	@Override
	protected boolean isParentReachable() {
		// The reachability check is delegated to the shared resolver with the fixed key
		// "material".
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio525174_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities treated as parents come from the activity_000_classes string
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Overridden without calling super, so the base class does nothing when the user leaves the
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio525174_activity_title);

		// The controls come from a ViewStub; an inflated id of -1 lets the inflated layout keep
		// its own id, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// The fields may already hold the buttons, so they are looked up only when still null.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		trackList = (RecyclerView)findViewById(R.id.recycler);

		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Only the first onCreate picks a default accent color; a value other than -1 is kept.
		if (accentColor == -1) accentColor = AdIdProvider.getDefaultId(this);

		boolean restoredInfoState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored lookup item means the info dialog flow was interrupted, which later
			// forces a fresh playlist load.
			if (pendingItem != null) restoredInfoState = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title shown before recreation is restored at once, before the service
			// reconnects.
			if (statusText != null) setTrackTitleText(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made here.
		if (!Audio525174_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio525174_track_types, R.array.Audio525174_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// Maximum age is 0 while track info is shown or being looked up, forcing a fresh
				// load, and otherwise 86400000 ms, which is 24 hours.
				long maxAge = showingTrackInfo || restoredInfoState ? 0L : 86400000L;
				loadPlaylistIfStale(maxAge);
			}
			else {
				// Non-expandable tracks are built synchronously from the four resource arrays,
				// with the saved shuffle and repeat modes and the class name as playlist id, then
				// shown straight away.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio525174/playlist_8";

				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio525174_track_files, R.array.Audio525174_track_titles,
						R.array.Audio525174_track_descriptions, R.array.Audio525174_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else {
			// Only a fresh start computes the flags; after recreation they came from the saved
			// state.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this, R.array.Audio525174_track_types, R.array.Audio525174_track_files);
				playlistExpandable = needRefresh;
			}

			// A running expansion shows refresh progress, or records it for when the menu is
			// built.
			if (Audio525174_PlaylistManager.isExpanding(this)) showRefreshItem();
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Given -1, reads the normal icon color from the toolbar theme, if one is set; otherwise uses
	 * the given color. The active color is the theme's secondary text color based on the normal
	 * one, falling back to the normal color. Shuffle and repeat indicators get the active color
	 * and the other controls the normal color.
	 */
	private void applyThemeColors(int fgColor) {

		if (fgColor == -1) {
			int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tt != 0) {
				normalIconColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, tt));
			}
		}
		else {
			normalIconColor = fgColor;
		}
		activeIconColor = normalIconColor;
		int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tt != 0) {
			activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, tt), normalIconColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) title.setTextColor(normalIconColor);

		TextView curTime = (TextView)findViewById(R.id.time_current);
		if (curTime != null) curTime.setTextColor(normalIconColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) next.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleInd = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleInd != null) shuffleInd.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatInd = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatInd != null) repeatInd.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(normalIconColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and a player type of 0.
			Intent intent = new Intent("com.mivorio.dev546104.app965903.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Service broadcasts for state, now-playing text, position, track change and error all
			// go to one AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app965903.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (playlistReceiver == null) {
			// Every playlist-manager result (loaded, not loaded, saved, expanded, error) reaches
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio525174_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio525174_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding while the bind is still in progress is allowed, because bindService already
		// registered the connection.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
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
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The title view and seek bar are dropped so the next updateControls or setTrackTitleText
		// looks them up again.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept through a configuration change; onPause clears the
		// mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onClick(View view) {

		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildEventName();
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
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS, then back to OFF, each with a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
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
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!shareActionEnabled) {
			menu.removeItem(R.id.share);
		}
		else {

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) showRefreshItem();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The scroll position is saved before expanding so refreshList can restore it when the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.share:
				// Shares "listening to" with the service's now-playing text plus the shareable uri
				// of its current item; without a track it uses the playlist's current item, and
				// with no text at all the app name.
				String infoText = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						infoText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri()) {
						if (infoText.length() > 0) infoText = infoText + " ";
						infoText = infoText + item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					infoText = getTrackLabel(playlist.getCurrentItem());
				}
				if (infoText.length() == 0) {
					infoText = getString(R.string.listening_to, AdIdProvider.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, infoText);
				startActivity(sendIntent);

				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			default:
				handled = false;
				break;
		}
		if (!handled) return super.onOptionsItemSelected(item);

		return true;
	}

	private String getTrackLabel(AudioItem item1) {

		String fullName = "";

		if (item1 != null) {
			String title = item1.title;
			if (title != null && title.length() > 0) {
				String artist = item1.artist;
				String album = item1.album;
				String year = item1.year;
				boolean hasArtist = ((artist != null && artist.length() > 0) ? true : false);
				boolean hasAlbum = ((album != null && album.length() > 0) ? true : false);
				boolean hasYear = ((year != null && year.length() > 0) ? true : false);
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item1.hasShareableUri()) {
					if (title.length() > 0) title = title + " ";
					title = title + item1.uri;
				}
				fullName = title;
			}
			else {
				String url = item1.uri;
				if (url != null && url.length() > 0) {
					fullName = item1.uri;
				}
			}
		}
		return getString(R.string.listening_to, fullName);
	}

	@Override
	public void onRowClick(int adapterPosition) {

		if (adapterPosition < 0) return;

		playTrack(adapterPosition);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	private void trackScrollReset() {

		trackInfoScrollY = 0;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		android.support.v7.app.AlertDialog.Builder builder;
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				View layout = inflater.inflate(R.layout.audio_track_info, null);
				trackInfoView = layout;
				builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {

						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog pDialog = new ProgressDialog(this);

				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog cancels the lookup and removes dialog 3, so
					// the next showDialog(3) builds it again.
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = pDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!this.showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			// An empty or null title shows the track_has_no_title string.
			if (titleText != null) titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The scroll is restored in a posted runnable, after layout, when the content
					// height is known.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) scrollView.post(new Runnable() {
						public final void run() {

							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
			else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == 3) {
			// Live streams are looked up with ItemLoader, but only when their uri differs from
			// lastBadHtml; otherwise empty info is shown at once. Assets and other files go
			// through the metadata loaders further down.
			if (pendingItem != null) {
				final AudioItem lookupItem = pendingItem;
				if (lookupItem.source.isLiveStream()) {
					if (isNewBadHtml(lookupItem.uri)) {
						pendingItem = lookupItem;
						ItemLoader itemLoader = new ItemLoader(new Audio525174ItemLoadListener(this, lookupItem));
						pendingTask = itemLoader;
						itemLoader.execute(lookupItem.uri);
					}
					else {
						showTrackInfo(lookupItem, TrackInfo2.empty());
					}
					return;
				}

				pendingItem = lookupItem;
				// Shows the tags read from the file itself (asset or remote track).
				final TrackInfoListener metadataListener = new Audio525174TrackInfoLoadedListener(this, lookupItem);

				// Assets are opened as file descriptors, with the playlist folder prefixed when it
				// is set. For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
				if (lookupItem.isAsset()) {
					AssetInfoLoader assetLoader = new AssetInfoLoader(metadataListener);
					pendingTask = assetLoader;
					try {
						String fileName = lookupItem.uri;

						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;

						AssetFileDescriptor afd = getAssets().openFd(fileName);
						assetLoader.execute(afd);
					}
					catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						// When the asset cannot be opened, the fallback is posted instead of run
						// here, so it runs after the current dialog preparation finishes.
						if (handler != null) handler.post(new Audio525174TrackInfoFallback(this, lookupItem));
					}
					return;
				}

				AudioMetadataTask metadataTask = new AudioMetadataTask(metadataListener);
				pendingTask = metadataTask;
				metadataTask.execute(lookupItem.uri);
				return;
			}

			// With no pending item there is nothing to look up, so the error runnable is posted.
			if (handler != null)
				handler.post(new Audio525174TrackInfoErrorRunnable(this));
		}
	}

	private boolean isNewBadHtml(String html) {

		boolean isNew = false;
		if (html != null && !html.equals(lastBadHtml)) isNew = true;

		return isNew;
	}

	void showTrackInfo(final AudioItem item2, final TrackInfo2 trackInfo) {

		pendingTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			public final void run() {
				String title;
				String info;
				Audio525174.this.removeDialog(3);

				// TrackInfo2.empty() is compared by reference, so only that shared value takes the
				// plain-title path.
				if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
					String lineSeparator = System.getProperty("line.separator");
					// A non-empty song title is added below the item title after two line
					// separators, for example "Station", a blank line, then "Song".
					if (trackInfo.getSongTitle().length() > 0)
						title = item2.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
					else
						title = item2.title;
					// The info text has five lines: online or offline status, current and unique
					// listeners, peak listeners, maximum listeners and bitrate.
					info = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator +
							getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator +
							getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
				}
				else {
					title = item2.title;
					info = "";
				}
				Audio525174.this.trackInfoTitle = title;
				Audio525174.this.trackInfoShoutcast = info;
				// Artist, album and year are blanked so their sections are hidden, and the scroll
				// offset resets to the top.
				Audio525174.this.trackInfoArtist = "";
				Audio525174.this.trackInfoAlbum = "";
				Audio525174.this.trackInfoYear = "";
				Audio525174.this.trackInfoDescription = item2.description;
				Audio525174.this.trackScrollReset();
				Audio525174.this.showingTrackInfo = true;
				Audio525174.this.showDialog(2);

				isNewBadHtml(item2.uri);
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem item2 = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null) item2.setChecked(true);
			}
		}

		MenuItem item3 = menu.findItem(R.id.repeat_mode);
		if (item3 != null) {
			SubMenu submenu = item3.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem item4 = submenu.findItem(id);
				if (item4 != null) item4.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {

		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item1 = playlist.getItem(position);
		if (item1 != null) {
			menu.setHeaderTitle(item1.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// The cache and player entries, each offered where its handler acts on this row.
		PlaylistAdapter.addCacheAndPlayerItems(menu, position, item1, playlist, audioService, cacheService != null);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 first need the write-settings permission; once it is granted they go
			// on to the storage permission and then set the sound.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, pos);
					}
					else {
						requestWriteSettingsPermission(1, pos);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, pos);
					}
					else {
						requestWriteSettingsPermission(2, pos);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, pos);
					}
					else {
						requestWriteSettingsPermission(3, pos);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					String infoText = "";
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(pos);
						if (item2 != null)
						{
							infoText = getTrackLabel(item2);
							if (infoText.length() == 0)
							  infoText = getString(R.string.listening_to, AdIdProvider.getAppName(this, accentColor));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, infoText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
				playTrack(pos);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(pos);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop (group 17) act only when the service holds this playlist and the
				// row is its current index.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Group 18 restarts the row's progress: the current track is also seeked to 0, and
				// the saved progress is set to 0 in the cache when it is bound. The list is
				// redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean doSetStatus = true;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setItemProgress(playlist.getItemUri(pos), 0);
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(pos), 0);
					}
					else {
						doSetStatus = false;
					}
					if (doSetStatus) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 6:
				// Group 6 stores the row's item and opens the progress dialog, whose preparation
				// starts the info lookup.
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(pos);
					if (item3 != null) {
						pendingItem = item3;
						showDialog(3);
					}
				}

				break;
			case 11:
				// Group 11 downloads the row's track and then plays it. Only cacheable, non-live
				// items qualify.
				if (playlist != null) {
					AudioItem item4 = playlist.getItem(pos);

					if (item4 != null && item4.isCacheable() && !item4.source.isLiveStream()) {
						// Two request codes from RequestCodes.next keep the play PendingIntent and
						// the nested load PendingIntent apart.
						int playRequestCode = RequestCodes.next();
						final Playlist playlistCopy = playlist;
						// The item's title is sent as the TITLE extra only when non-empty.
						final String title = item4.title;

						// The play intent names the track index, playlist id and manager prefix,
						// and carries a PendingIntent that reloads the saved playlist JSON.
						Intent onClickIntentLocal = new Intent("com.mivorio.dev546104.app965903.audio.action.PLAY", null, this, AudioService.class);
						onClickIntentLocal.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", pos);
						onClickIntentLocal.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null) onClickIntentLocal.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_ID", playlistCopy.id);
						onClickIntentLocal.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX", Audio525174_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) onClickIntentLocal.putExtra("com.mivorio.dev546104.app965903.extra.TITLE", title);

						Intent loadIntent = Audio525174_PlaylistManager.createLoadIntent(this, "Audio525174_playlist.json");
						onClickIntentLocal.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent onClickIntent = PendingIntent.getService(this, playRequestCode, onClickIntentLocal, 0);
						if (onClickIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY set carries the play PendingIntent.
							if (cacheService != null) {
								cacheService.downloadItem(item4.uri, false, true, onClickIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item4.uri);
								cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", true);

								cacheIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", onClickIntent);

								startService(cacheIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Group 12 downloads without playing, through the bound service or a DOWNLOAD
				// intent with AUTOPLAY false.
				if (playlist != null) {
					AudioItem item4 = playlist.getItem(pos);

					if (item4 != null && item4.isCacheable() && !item4.source.isLiveStream()) if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item4.uri);
						intent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", false);

						startService(intent);
					} else {
						cacheService.download(item4.uri);
					}
				}
				break;
			case 13:
				// Group 13 cancels a download, and only while the cache service is bound.
				if (playlist != null && cacheService != null) {
					AudioItem item5 = playlist.getItem(pos);
					if (item5 != null) cacheService.cancelDownload(item5.uri);
				}
				break;
			case 19:
				// Group 19 deletes the cached file, through the bound service or a DELETE intent.
				if (playlist != null) {
					AudioItem item6 = playlist.getItem(pos);
					if (item6 != null) if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item6.uri);

						startService(intent);
					} else {
						cacheService.deleteItem(item6.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void showRefreshItem() {

		MenuItem item = refreshItem;
		if (item != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(item);
			progressPending = false;
		}
		else {

			progressPending = true;
		}
	}

	private void hideRefreshItem() {

		MenuItem item = refreshItem;
		if (item != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
		progressPending = false;
	}

	private void playTrack(int trackIndex) {

		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		final AudioItem playItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (playItem == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView lets updateControls rewrite the title for the new track.
			titleView = null;
			// A lost binding is made again with the same intent; when bound, the controls are
			// refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	private void refreshList() {

		if (trackList == null) return;
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525174));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play runs only when the service is stopped, or paused on another playlist. A
				// service paused on this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				// The auto-play request is used up here whether or not the track was started.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void updateControls() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The now-playing text is applied when the title view was dropped, nothing was
				// shown yet, or the title still shows no_track.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String posText;
				if (pos != -1) {
					seekBar.setProgress(pos);
					posText = TimeFormatter.format(pos);
				}
				else {
					seekBar.setProgress(0);
					posText = "0:00";
				}
				setCurrentTimeText(posText);
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				// Posting the updater only while playing keeps it from running against a stopped
				// player.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// A user drag seeks only when the service still holds this playlist,
						// though the time text follows the drag either way.
						if (isPlayingThisPlaylist()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				public final void onStartTrackingTouch(SeekBar bar) {
				}

				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitleText(getString(R.string.no_track));
		stopBlinking();
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	private void stopBlinking() {

		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {

		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameTracks(playlist) : true)) svcPlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private SharedPreferences getSettingsPreferences() {

		return getSharedPreferences("com.mivorio.dev546104.app965903.AudioActivity", MODE_PRIVATE);
	}

	private void saveListPosition() {

		if (layoutManager == null) return;
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == -1) {
			pos = 0;
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", pos);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());

					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListPosition() {

		SharedPreferences prefs = getPreferences(0);
		if (prefs == null) return;
		int pos = prefs.getInt("listIndex", 0);
		if (layoutManager != null) layoutManager.scrollToPosition(pos);
	}

	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private void loadPlaylistIfStale(long maxAgeMillis) {

		Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.action.LOAD", null, this, Audio525174_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525174_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.action.SAVE", null, this, Audio525174_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525174_playlist.json");
		Audio525174_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525174_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio525174/playlist_8";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio525174_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525174_track_files);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525174_track_titles);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525174_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525174_track_types);
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525174_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	private void setTrackTitleText(String title) {

		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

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

	private void updatePlayPauseButtons(boolean paused) {

		boolean isPlayingThis = paused && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isExternalStorageMounted() {

		return "mounted".equals(Environment.getExternalStorageState());
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String intentAction = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED".equals(intentAction)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					// Stopped resets progress and clears the title, unless it already shows
					// no_track.
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitleText("");
						break;
					// Preparing shows the new track's text and the pause button, and resets the
					// time to 0:00 before playback starts.
					case Preparing:
						if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Each state change redraws the rows, whose look depends on the playback state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			}
			else if ("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text received while stopped blanks
				// the title instead, unless it shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitleText(nowPlayingText);
			}
			else if (!"com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED".equals(intentAction)) {
				if ("com.mivorio.dev546104.app965903.broadcast.ERROR".equals(intentAction)) {
					String errMessage = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE");
					if (errMessage != null) setTrackTitleText(errMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Results of the ringtone service need no handling here.
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's playlist with the saved modes, merge it
		 * with the service and redraw; LOADED also saves it back and refreshes the controls, and
		 * EXPANDED hides the refresh progress. NOT_LOADED triggers an expansion, and of the errors
		 * only ERROR_EXPANDING is acted on.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if ("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before the playlist is replaced, so it compares against the playlist
				// the service was given earlier; a service with no playlist counts as current.
				boolean isCurrent = (audioService != null) &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio525174_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The merged playlist is saved straight back, so the file holds its current
					// index and modes.
					savePlaylist();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean isCurrent = (audioService != null) &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio525174_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeLoadedPlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The expand request already asked for a save, so only the service hand-off is
					// done here.
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
			}
			else {
				if ("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
					return;
				}
				if ("com.mivorio.dev546104.app965903.Audio525174.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
					String statusName = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
							case ERROR_EXPANDING:
								hideRefreshItem();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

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

	private static String buildEventName() {

		return "Audio".toLowerCase() + "_event";
	}

	private boolean isPlayingThisPlaylist() {

		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony() {

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != 0) {
			return true;
		}
		return false;
	}

	private void requestRingtonePermission(int type, int pos) {

		pendingRequestCode = type;
		pendingRequestValue = pos;

		boolean needExplanation = false;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				needExplanation = true;
			}
			else {

				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);

				return;
			}
		}
		else {
			switch (type) {
				case 1:
					setTrackAsSound(pos, 1);
					break;
				case 2:
					setTrackAsSound(pos, 2);
					break;
				case 3:
					setTrackAsSound(pos, 4);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestValue = -1;

			return;
		}
		if (needExplanation) {
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						// -1 is the positive button, which repeats the request; -2, the negative
						// button, and a cancel drop the pending choice.
						case -1:

							ActivityCompat.requestPermissions(Audio525174.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							break;
						case -2:

							pendingRequestCode = -1;
							pendingRequestValue = -1;
							break;
						default:

							pendingRequestCode = -1;
							pendingRequestValue = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {

					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
			});
		}
	}

	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int type, int pos) {

		pendingRequestCode = type;
		pendingRequestValue = pos;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:

						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
						startActivityForResult(intent, 50);
						break;
					case -2:

						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
					default:

						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {

				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestValue, 1);
				}
				break;
			case 2:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestValue, 2);
				}
				break;
			case 3:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestValue, 4);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {

				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					requestRingtonePermission(pendingRequestCode, pendingRequestValue);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setTrackAsSound(int trackPosn, int soundType) {

		int errorID;

		if (!isExternalStorageMounted()) {
			errorID = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(errorID, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			errorID = R.string.error_no_playlist;
			Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item1 = playlist.isValidIndex(trackPosn) ? playlist.getItem(trackPosn) : null;
		if (item1 == null) {
			errorID = R.string.error_could_not_get_selected_item;
			Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
			return;
		}
		if (item1.source.isLiveStream()) {
			errorID = R.string.unable_to_set_live_stream;
			Toast.makeText(this, getString(errorID, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && soundType == 1) {
			errorID = R.string.unable_to_set_ringtone_on_wifi;
			Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM", item1);
		intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private String getSoundTypeName(int soundType) {

		String typeName;
		switch (soundType) {
			case 1:
				typeName = getString(R.string.ringtone);
				break;
			case 2:
				typeName = getString(R.string.notification_sound);
				break;
			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {

		if (audioService == null || loadedPlaylist == null) return;
		Playlist svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			Playlist.checkConsistency();
			if (!svcPlaylist.isEqualTo((Object)playlist)) {
				// A service playing another playlist keeps it; nothing is handed over.
				if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) {
					return;
				}
				int trackIndex = svcPlaylist.getCurrentIndex();
				// The service's own index is trusted only when its item is the one actually
				// playing.
				if (trackIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem playingTrack = audioService.getCurrentItem();
					if (playingTrack != null) {
						trackIndex = loadedPlaylist.indexOf(playingTrack);
						if (trackIndex == -1) {
							trackIndex = loadedPlaylist.indexOfUri(playingTrack.uri);
						}
					}
					else {
						trackIndex = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(trackIndex)) {
					loadedPlaylist.setCurrentIndex(trackIndex);
				}
			}
			loadedPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.startIndex = 0;
	}

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the background work reads the activity's playlist
		 * and services through it.
		 */
		Audio525174 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean cacheUpdated = false;
			Playlist currentPlaylist = this.activity.playlist;

			if (currentPlaylist != null && this.activity.cacheService != null) {
				boolean enableCache = CacheSettings.isCacheEnabled();
				boolean enableQueue = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isPlayingThis = currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// With the service on another playlist, AudioItem.empty() stands for the
					// playing item, so no row counts as current.
					AudioItem playingItem = isPlayingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					// The loop checks isCancelled on every row, so onStop's cancel ends it early.
					for (int trackPosn = 0; trackPosn < size && !isCancelled(); trackPosn++) {
						AudioItem currentItem = currentPlaylist.getItem(trackPosn);
						if (currentItem == null) continue;

						String url = currentItem.uri;
						boolean isCurrentItem = currentItem.matches(playingItem);
						if (this.activity.cacheService.containsItem(url)) {
							CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
							if (cacheItem.pinned) {
								boolean cachePathAvailable = enableCache && Audio525174.isCachedFile(this.activity, cacheItem.filename);
								if (!cachePathAvailable) {
									this.activity.cacheService.setItemComplete(url, false);
									cacheUpdated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cachePathAvailable = enableCache && Audio525174.isCachedFile(this.activity, cacheItem.filename);
								if (cachePathAvailable) {
									this.activity.cacheService.setItemComplete(url, true);
								} else {
									this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								cacheUpdated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (enableQueue && state == CacheItem.CacheState.QUEUED) {
								if (currentItem.isCacheable() && !currentItem.source.isLiveStream()) {
									this.activity.cacheService.download(currentItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThis || !isCurrentItem)) {
								this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								cacheUpdated = true;
							}
						}
						if (isPlayingThis && isCurrentItem) {
							if (this.activity.audioService.isPlaying()) {
								this.activity.cacheService.setItemStatus(url, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								cacheUpdated = true;
							} else if (this.activity.audioService.isPaused()) {
								this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								cacheUpdated = true;
							}
						}
					}
				} else {
					int size = currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) continue;

						String cacheItemUrl = item.uri;
						if (this.activity.cacheService.containsItem(cacheItemUrl)) {
							CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(cacheItemUrl);
							if (cacheItem2.pinned) {
								boolean cachedFileExists = enableCache && Audio525174.isCachedFile(this.activity, cacheItem2.filename);
								if (cachedFileExists) continue;
								this.activity.cacheService.setItemComplete(cacheItemUrl, false);
							} else {
								if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) continue;
								boolean cachedFileExists2 = enableCache && Audio525174.isCachedFile(this.activity, cacheItem2.filename);
								if (cachedFileExists2) {
									this.activity.cacheService.setItemComplete(cacheItemUrl, true);
								} else {
									this.activity.cacheService.setItemStatus(cacheItemUrl, CacheItem.CacheState.NONE);
								}
							}
							cacheUpdated = true;
						}
					}
				}
			}
			return Boolean.valueOf(cacheUpdated);
		}

		@Override
		protected final void onPostExecute(Object result) {

			boolean cacheUpdated = false;
			if (result instanceof Boolean) {

				cacheUpdated = ((Boolean)result).booleanValue();
			}

			if (!isCancelled() && cacheUpdated) {

				if (this.activity.trackList != null) {
					RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private static boolean isCachedFile(Audio525174 act, String path) {

		return (act.cacheService != null &&
				path != null &&
				path.length() > 0) && (new File(act.cacheService.getItemPath(path))).exists();
	}
}
