package com.mivorio.dev546104.app965903;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist: assets under the playlist's folder, remote files and live
 * streams. Screens bind to it, hand it their playlist and send it the PLAY, PAUSE, STOP, PREV and
 * NEXT actions; it reports back through local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {Stopped, Preparing, Playing, Paused}

	private static final String PREFIX = "com.mivorio.dev546104.app965903.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String CHANNEL_ID = "audio";
	private static final int NOTIFICATION_ID = 1;
	/** The running service, set and read on the main thread only. */
	private static AudioService instance;

	/** The track PLAY starts with when neither the intent nor the playlist names one. */
	public int startIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/** A PLAY that waits for its playlist to be loaded again. */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex;
	private LocalBroadcastManager broadcaster;
	/** The current track comes from the network: not an asset, and not downloaded to the cache. */
	private boolean streaming;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		release();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null != intent ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action) && isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
			stopForeground(false);
		} else if (ACTION_STOP.equals(action)) {
			stop();
			// Bound screens keep it alive; otherwise nothing is left for it to do.
			stopSelf();
		} else if (ACTION_PREV.equals(action) && null != playlist) {
			playlist.previous();
			playTrack(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && null != playlist) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			playTrack(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	private void play(Intent intent) {
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		if (null != id && null != load && (null == playlist || !id.equals(playlist.id))) {
			// Not the list in hand: have its manager load it, and play once onPlaylistLoaded has it.
			autoPlay = true;
			pendingPlaylistId = id;
			pendingIndex = index;
			try {
				load.send();
			} catch (PendingIntent.CanceledException e) {
				autoPlay = false;
				sendError(e.toString());
			}
			return;
		}
		if (null == playlist) {
			return;
		}
		if (index < 0) {
			index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : startIndex;
		}
		if (isPaused() && index == playlist.getCurrentIndex()) {
			player.start();
			setState(PlaybackState.Playing);
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			playTrack(index);
		}
	}

	/** The path under assets/ of an asset track. */
	static String assetPath(String folder, String uri) {
		return null != folder && !folder.isEmpty() ? folder + "/" + uri : uri;
	}

	/** The downloaded copy of a remote track in the cache the screens share, else its uri. */
	private static String cachedOrRemote(String uri) {
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		String path = null != cache && cache.isDownloaded(uri) ? cache.getPath(uri) : "";
		return new File(path).isFile() ? path : uri;
	}

	private void playTrack(int index) {
		if (null == playlist || !playlist.isValidIndex(index)) {
			return;
		}
		release();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		String source = item.isAsset() ? null : cachedOrRemote(item.uri);
		streaming = null != source && source.equals(item.uri);
		try {
			if (item.isAsset()) {
				try (AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, item.uri))) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(source);
			}
			setState(PlaybackState.Preparing);
			broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			stop();
			sendError(getString(R.string.audio_error_playing, getNowPlayingText(item)));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		if (playlist.getCurrentIndex() >= 0) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = getCurrentItem();
		stop();
		sendError(getString(R.string.audio_error_playing, getNowPlayingText(item)));
		return true;
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	private void release() {
		if (null != player) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (null != playlist) {
			playlist.playerState = newState;
		}
		broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
		broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void sendError(String message) {
		broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		if (null != playlist.id) {
			// A screen's playlist id is its class name, so the notification opens that screen.
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	/** A loaded playlist arrives (from a manager's worker thread); it serves a PLAY that waits for it. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (null != service && service.autoPlay && null != loaded && null != loaded.id
						&& loaded.id.equals(service.pendingPlaylistId)) {
					service.autoPlay = false;
					service.setPlaylist(loaded);
					service.playTrack(service.pendingIndex >= 0 ? service.pendingIndex : service.startIndex);
				}
			}
		});
	}

	/**
	 * A playlist has been expanded; the argument is the seed it was made from. The screens hand
	 * the expanded list to the service themselves, so nothing is replaced here.
	 */
	public static void onPlaylistExpanded(Playlist seed) {
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; it does not start playing by itself. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a PLAY waiting for its playlist to load may start once it is loaded. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** A track is prepared: its duration and position are known. */
	public boolean hasTrack() {
		return isPlaying() || isPaused();
	}

	/** The current track comes from the network. */
	public boolean isStreaming() {
		return null != player && streaming;
	}

	/** The track's length in ms, -1 when unknown. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** The position in ms, -1 when unknown. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (hasTrack()) {
			player.seekTo(millis);
			broadcaster.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
					.putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}

	public AudioItem getCurrentItem() {
		return null != playlist ? playlist.getCurrentItem() : null;
	}

	/** The title of the track in hand, or the no_track text when idle. */
	public String getNowPlayingText() {
		return isStopped() ? getString(R.string.no_track) : getNowPlayingText(getCurrentItem());
	}

	private String getNowPlayingText(AudioItem item) {
		if (null == item) {
			return getString(R.string.no_track);
		}
		return null != item.title && !item.title.isEmpty() ? item.title : item.uri;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return null != playlist ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
