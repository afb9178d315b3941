/*
 * An Android activity that lists a fixed set of audio tracks and controls their playback through a
 * bound audio service and a bound download cache service. The playlist comes from a playlist
 * manager service, which loads it from a saved JSON file or expands it from resource arrays, and
 * answers with local broadcasts that PlaylistManagerReceiver turns into list and service updates.
 * Playback state, position and title changes reach the screen through AudioServiceReceiver, and
 * progressUpdater polls the service once a second while a track plays. onStart binds both services
 * and registers the receivers, and onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters. Shuffle and repeat modes are kept in a named SharedPreferences file, and the row
 * context menu adds ringtone, share, track info and cache actions, with permission requests
 * chained through pendingRequestCode1 and pendingRequestCode2.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons and its own row click and row
 * context menu listener for PlaylistAdapter, which is why refreshList passes this twice to the
 * adapter.
 */
public class Audio525162 extends MivorioActivity
				    implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {

	/**
	 * Handles the audio service broadcasts registered in onStart. Every action is dropped unless
	 * the bound service is playing this activity's playlist, so another list's playback never
	 * moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingThisPlaylist also returns false while audioService is null, so broadcasts
			// that arrive before onServiceConnected are ignored and updateControls catches up once
			// the service is bound.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on null or
				// an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				// Each state sets the play and pause buttons and the blink of the elapsed time.
				// Paused starts the blink, and the other states stop it and restore the elapsed
				// time to visible.
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						// updateControls runs before the buttons are set so the seek bar gets the
						// new duration and progressUpdater is scheduled again, since it stops
						// rescheduling itself once the service is no longer playing.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// While a track prepares, the title comes from the service and the seek bar
					// and elapsed time go back to zero, because the new track has no position yet.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast arriving after a
						// restart looks the view up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is cleared only when it is not already the no_track text, so a
						// stopped player that never had a track keeps showing that placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows show per-track state, so every state change redraws the whole list.
				// recyclerView is set in onCreate and is assumed non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value drives both the seek bar and the elapsed-time text. A
				// missing extra counts as position 0.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev546104.app965903.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text shows the no_track string. A real title is
				// blanked instead when the service has stopped and the title area is not showing
				// no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing
			} else if ("com.mivorio.dev546104.app965903.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. A broadcast without a message leaves the
				// title as it is.
				String message = intent.getStringExtra("com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runs off the UI thread to bring the cache service's record of each playlist item in line
	 * with the files on disk and with what the audio service is playing. The activity field must
	 * be set before execute, as cacheServiceConnection does, and the Boolean result tells
	 * onPostExecute whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio525162 activity;

		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean hasChanges = false;
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// task returns false.
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both cache settings are read once per run, so a setting changed during the loop
				// takes effect on the next run.
				boolean cacheUsable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// playing is true only when the service holds this same playlist. Otherwise
					// currentItem is an empty placeholder, against which isCurrent is decided for
					// every row.
					boolean playing = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = currentPlaylist.size();
					// The loop checks isCancelled on each pass, so the cancel(true) issued in
					// onStop ends a long scan early.
					for (int ii = 0; ii < count && !isCancelled(); ++ii) {
						AudioItem item = currentPlaylist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A pinned item is only ever downgraded to incomplete here, when
								// caching is off or its file is gone. A pinned item whose file
								// exists is left alone.
								if (cacheItem.pinned) {
									boolean itemIsCached = cacheUsable && activity.isSongCached(cacheItem.filename);
									if (!itemIsCached) {
										activity.cacheService.setItemComplete(uri, false);
										hasChanges = true;
									}
								} else {
									// An unpinned DOWNLOADED item is marked complete again when
									// its file exists and reset to NONE when it does not. Both
									// paths set hasChanges even if nothing actually differed.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean itemIsCached = cacheUsable && activity.isSongCached(cacheItem.filename);
										if (itemIsCached) {
											activity.cacheService.setItemComplete(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										hasChanges = true;
									}
								}
								// The state is read from the cacheItem object fetched before the
								// updates above, and it decides whether a queued download starts
								// or a stale playing marker is cleared.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when CacheSettings
								// allows it now, and only for remote items that are not live
								// streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// An item still marked PLAYING or STREAMING that is not the
									// current item of the list the service is playing gets
									// STOPPED, so old markers do not linger after playback moves
									// on.
									if (!playing || !isCurrent) { // not playing or not current item
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										hasChanges = true;
									}
								}
							}
							// The current item of the playing list gets its live status even if
							// the cache service had no entry for it: STREAMING or PLAYING while
							// playing, PAUSED when paused, and no change otherwise.
							if (playing && isCurrent) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state = (activity.audioService.isStreaming())
													? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setItemStatus(uri, state);
									hasChanges = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									hasChanges = true;
								}
							}
						}
					}
				} else { // service not available
					int count = currentPlaylist.size();
					for (int ii = 0; ii < count && !isCancelled(); ++ii) {
						AudioItem item = currentPlaylist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									boolean itemIsCached = cacheUsable && activity.isSongCached(cacheItem.filename);
									if (!itemIsCached) {
										activity.cacheService.setItemComplete(uri, false);
										hasChanges = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean itemIsCached = cacheUsable && activity.isSongCached(cacheItem.filename);
										if (itemIsCached) {
											activity.cacheService.setItemComplete(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										hasChanges = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean is unboxed in onPostExecute, which runs on the UI thread.
			return Boolean.valueOf(hasChanges);
		}

		protected final void onCancelled() {
			;
		}

		/**
		 * The list is redrawn only when the task was not cancelled, something changed and the
		 * RecyclerView exists.
		 */
		protected final void onPostExecute(Object result) {
			Boolean hasChanges = (Boolean) result;
			if (!isCancelled() && hasChanges && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for cache status-change and error broadcasts. Its empty body takes no
	 * action on them, so cache changes reach the list only through CacheSyncTask and the other
	 * refresh points.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the results of load, expand, save and error broadcasts from the playlist manager
	 * service to the activity's playlist, the list view and the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is worked out before the playlist field is replaced, so it compares the
				// service's list with the old playlist. A service with no playlist at all also
				// counts as playing this one, so it gets the loaded list.
				boolean playing = audioService != null
									&& (audioService.getPlaylist() == null
									|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap, and getRepeatMode and getShuffleMode prefer
				// the stored preferences. The loaded playlist therefore takes on the user's saved
				// modes, not the ones stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the finished playlist over through static state, not through
				// the broadcast extras.
				Playlist loadedPlaylist = Audio525162_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// preparePlaylistForService runs before refreshList so the service already has
					// the new list, with its current index carried over, when the adapter redraws
					// and any autoplay starts.
					preparePlaylistForService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a loaded playlist is saved here. The expanded branch skips this because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					// A paused track of this playlist starts blinking again, since refreshing the
					// list and controls does not restore the blink by itself.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved playlist could not be loaded, for example when it is older than
				// the allowed age, the list is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null
									&& (audioService.getPlaylist() == null
									|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio525162_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					preparePlaylistForService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress is hidden even when the manager produced no playlist, so
				// the spinner never stays up after an expansion ends.
				hideRefreshItem();
			} else if ("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws on a status name that is not a PlaylistStatus constant.
					// Only ERROR_EXPANDING changes the screen, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts. Both branches
	 * are empty, so the outcome of setting a ringtone does not change the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Builds share text for an item as the title, then artist, album and year in parentheses, then
	 * the shareable URI. For example title "Song", artist "A", no album and year "1999", with no
	 * shareable URI, gives "Song (A, 1999)". Without a title the URI alone is used. The text is
	 * always wrapped in the listening_to string, even when it is empty.
	 */
	private String describeItem(AudioItem item) {

		String title = "";
		if (item != null) {
			String itemName = item.title;
			if (itemName != null && itemName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String description = itemName;
				// The parenthesis is opened only when at least one detail exists, and each detail
				// after the first is preceded by ", ", so a lone album gives "Song (Album)".
				if (hasArtist || hasAlbum || hasYear) {
					description = itemName + " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else {
						if (hasAlbum) {
							description += album;
							if (hasYear) {
								description += ", " + year;
							}
						} else {
							if (hasYear) {
								description += year;
							}
						}
					}
					description += ")";
				}
				// A shareable URI is appended after a space. description always holds at least the
				// title here, so the length check always adds the space.
				if (item.hasShareableUri()) {
					String uri = item.uri;
					if (description.length() > 0) {
						description += " ";
					}
					description += uri;
				}
				title = description;
			} else if ((itemName = item.uri) != null) {
				if (itemName.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, (Object) title);
	}

	/**
	 * Second step of the set-ringtone chain, after write-settings access. The action codes 1 to 3
	 * equal MENU_SET_RINGTONE, MENU_SET_NOTIFICATION and MENU_SET_ALARM, and are passed as the
	 * permission request code so onRequestPermissionsResult can tell which sound type to set. The
	 * pending fields hold the action and row across the dialog and the system prompt.
	 */
	private void handleStorageAction(int action, int position) {
		pendingRequestCode1 = action;
		pendingRequestCode2 = position;
		// With storage permission already granted, the matching ringtone type is set at once and
		// the pending fields are cleared, since no callback follows.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String title = getString(R.string.file_save_permission_request);
				// When the system says a rationale should be shown, the user confirms first. OK
				// requests the permission with the stored action as request code, and Cancel or
				// dismissing clears the pending action.
				showConfirmDialog(title,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio525162.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode1 = -1;
										pendingRequestCode2 = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode1 = -1;
								pendingRequestCode2 = -1;
							}
						}
				);
			} else {
				// With no rationale needed, the system prompt is shown directly, and its answer
				// arrives in onRequestPermissionsResult under the action code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
			}
		} else {
			switch (action) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode1 = -1;
			pendingRequestCode2 = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON if it is no older than the
	 * given age. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter triggers expandPlaylist. A max age of 0 is passed from onCreate when track info
	 * was showing or being fetched.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent startIntent = new Intent("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.action.LOAD",
												null, this, Audio525162_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525162_playlist.json");
		startIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(startIntent);
	}

	/**
	 * Result path of a track-info fetch, posted to the handler created with the activity so the
	 * dialog work runs on that thread. metadataTask and pendingItem are cleared first, so
	 * onSaveInstanceState no longer records a fetch in progress and a recreated activity does not
	 * start one again.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 audioInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			// update on UI thread
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String trackInfo;
					// With no info, or the shared empty info object, the dialog shows only the
					// item's title and description.
					if (audioInfo == null || audioInfo == TrackInfo2.empty()) {
						trackInfo = "";
						trackInfoTitle = item.title;
					} else {
						// Stream info becomes a multi-line block of online status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate. A
						// non-empty song title is shown below the item title after a blank line.
						String NL = System.getProperty("line.separator");
						trackInfoTitle = audioInfo.getSongTitle().length() > 0
										? item.title + NL + NL + audioInfo.getSongTitle()
										: item.title;
						trackInfo = getString(audioInfo.online != 0
											? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfo += NL;
						trackInfo += getString(R.string.metadata_current_listeners,
													Integer.valueOf(audioInfo.currentListeners),
													Integer.valueOf(audioInfo.uniqueListeners));
						trackInfo += NL;
						trackInfo += getString(R.string.metadata_peak_listeners,
													Integer.valueOf(audioInfo.peakListeners));
						trackInfo += NL;
						trackInfo += getString(R.string.metadata_max_listeners,
													Integer.valueOf(audioInfo.maxListeners));
						trackInfo += NL;
						trackInfo += getString(R.string.metadata_bitrate,
													Integer.valueOf(audioInfo.bitrate));
					}
					trackInfoShoutcast = trackInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// showingTrackInfo is set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Audio525162.this.isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when the caller reports playing and
	 * the service holds this playlist, so another list's playback leaves play visible. Button
	 * references are looked up lazily because onStop does not keep them current.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on is drawn with normalTint and shuffle off with activeTint. The sequential and
	 * default cases also reset the drawable to the shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int tint;
			switch (mode) {
				case SHUFFLE:
					tint = normalTint;
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = activeTint;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = activeTint;
					break;
			}
			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
	 * stored preference, then shows the optional message. Choosing SHUFFLE reshuffles the local
	 * order each time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is reshuffled only when it does not hold the same tracks as
				// the local playlist. When there is no local playlist it is always reshuffled.
				boolean useNewOrder = playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true;
				if (useNewOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored with commit, which writes synchronously, and
				// loadShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat-one gets its own icon. ALL_TRACKS and ONE_TRACK end with normalTint and OFF with
	 * activeTint, because the last setColorFilter call decides the tint in every case.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int tint;
			switch (mode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = normalTint;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = normalTint;
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = activeTint;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = activeTint;
					break;
			}
			indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat mode goes to the service directly, unlike shuffle, which is set on the service's
	 * playlist. It is also stored on the local playlist, shown on the indicator and saved under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPreferences2();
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

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back or
	 * tapping outside calls cancelListener instead, so both listeners must undo any pending state.
	 */
	private void showConfirmDialog(String message,
									DialogInterface.OnClickListener yesListener,
									DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesListener)
				.setNegativeButton(android.R.string.cancel, yesListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Returns false for a null or empty key or when no cache service is bound. Otherwise it checks
	 * for a file at the path the cache service gives. CacheSyncTask passes cacheItem.filename.
	 */
	private boolean isSongCached(String uri) {
		boolean isCached = cacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
		return isCached;
	}

	/**
	 * Returns true for any non-null value that differs from lastBadHtml. The live-stream branch of
	 * onPrepareDialog passes the item's URI and skips the network fetch when this returns false.
	 */
	private boolean isNewTrackInfo(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First step of the set-ringtone chain on devices that need write-settings access. OK opens
	 * the system screen for this package with REQUEST_CODE_SET_WRITE_SETTINGS, and
	 * onActivityResult resumes with handleStorageAction when access was granted. Cancelling clears
	 * the pending action.
	 */
	private void requestWriteSettings(int action, int position) {
		pendingRequestCode1 = action;
		pendingRequestCode2 = position;
		String title = getString(R.string.write_settings_permission_request);
		showConfirmDialog(title,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent requestPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								requestPermissionIntent.setData(Uri.parse("package:com.mivorio.dev546104.app965903"));
								startActivityForResult(requestPermissionIntent, REQUEST_CODE_SET_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode1 = -1;
								pendingRequestCode2 = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode1 = -1;
						pendingRequestCode2 = -1;
					}
				}
		);
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of the current one
	 * instead of queueing another toast. Null or empty messages are ignored.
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

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * A colour of -1 means "derive from the theme": the toolbar theme's toolbar colour becomes
	 * normalTint, and if no toolbar theme exists normalTint keeps its previous value. activeTint
	 * then becomes the theme's secondary text colour derived from normalTint. Transport buttons
	 * and time texts get normalTint, and the shuffle and repeat indicators get activeTint.
	 */
	private void applyToolbarColors(int bgColor) {
		if (bgColor == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				bgColor = ThemeUtils.getToolbarColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				normalTint = bgColor;
			}
		} else {
			normalTint = bgColor;
		}
		activeTint = normalTint;
		// activeTint starts equal to normalTint, so without a toolbar theme the indicators are
		// drawn in the same colour as the other controls.
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), normalTint);
		}
		ImageView ib = (ImageView) findViewById(R.id.play);
		if (ib != null) {
			ib.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView) findViewById(R.id.pause);
		if (ib != null) {
			ib.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(normalTint);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(normalTint);
		}
		ib = (ImageView) findViewById(R.id.prev);
		if (ib != null) {
			ib.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView) findViewById(R.id.next);
		if (ib != null) {
			ib.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(normalTint);
		}
	}

	/**
	 * Checks run in a fixed order: storage mounted, playlist present, valid row, not a live
	 * stream, and a phone for the ringtone type. Each failure shows a long toast naming the sound
	 * type. On success the copy is handed to SetRingtoneService with the item, the playlist folder
	 * and the type.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			String typeName = ringtoneTypeName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG)
					.show();
		} else {
			if (playlist != null) {
				// isValidIndex guards the lookup, so a stale row position from a context menu
				// gives the could-not-get-item toast instead of an exception.
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (item.source.isLiveStream()) {
						String typeName = ringtoneTypeName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG)
								.show();
					} else {
						// Only TYPE_RINGTONE needs telephony. Notification and alarm sounds can be
						// set on devices with no phone.
						if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Starts a row. The local index is set, the service gets this playlist with autoplay off, and
	 * a play intent carries the row index. The item is taken from the adapter, so nothing starts
	 * when the adapter or that row is missing, or the service is not bound yet.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = pa != null ? pa.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Clearing titleView makes updateControls treat the title as stale and reload it from
			// the service's now-playing text.
			titleView = null;

			// When the service is bound the controls refresh at once. Otherwise a bind is
			// requested with the same intent, and onServiceConnected refreshes the controls when
			// the connection completes.
			if (serviceBound) {
				updateControls();
			} else {
				bindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Always returns "audio_event", built by lower-casing "Audio" and adding a suffix.
	 */
	private static String analyticsEventName() {
		String s = "Audio";
		s = s.toLowerCase() + "_event";
		return s;
	}

	/**
	 * Maps the three RingtoneManager sound types to display names for error toasts. Any other
	 * value throws IllegalArgumentException, and the callers here pass only those three constants.
	 */
	private String ringtoneTypeName(int t) {
		String name;
		switch (t) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + t);
		}
		return name;
	}

	/**
	 * statusText mirrors whatever the title view shows. It is saved in the instance state and
	 * compared with the no_track string in several places to decide whether the title may be
	 * replaced.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from resources through the manager service. A playlist with this
	 * activity's key, source, current modes and class name as id is set as the manager's current
	 * playlist before the service starts, so the manager can fill it from the file, title,
	 * description and type arrays. SAVE_AFTER_EXPANDING makes the manager store the result, and
	 * PLAYLIST_EXPANDED follows.
	 */
	private void expandPlaylist() {

		Intent startIntent = new Intent("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.action.EXPAND",
													null, getApplicationContext(), Audio525162_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio525162/playlist_1";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Playlist p = expander.build();
		Audio525162_PlaylistManager.setCurrentPlaylist(p);
		startIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILES_RES_ID",
									R.array.Audio525162_track_files);
		startIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TITLES_RES_ID",
									R.array.Audio525162_track_titles);
		startIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									R.array.Audio525162_track_descriptions);
		startIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									R.array.Audio525162_track_types);
		startIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525162_playlist.json");
		startIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		// Shows the refresh spinner now, or marks it for onCreateOptionsMenu if the menu does not
		// exist yet.
		showRefreshItem();
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use and swapping its
	 * playlist later, then restores the saved scroll position. It then handles a pending autoplay
	 * if the service is bound.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this,
														this,
														playlist,
														R.layout.audio_list_row_audio525162));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist != null && audioService != null) {
			// A track index from the start intent takes precedence over autoPlayPending. It plays
			// only when the service is stopped, or paused on a different playlist, so a paused
			// track of this playlist is not restarted. The index is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
			} else {
				// With no autoplay request this returns before clearing autoPlayPending. When the
				// service is not bound at all, onServiceConnected handles autoplay instead.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands a new playlist object to the audio service while keeping the service's place in it.
	 * When the service is on the same logical playlist, the current index is copied from the
	 * service's list, or found again by item and then by URI if the positions disagree. Example:
	 * the service plays item X at index 3 of the old list, and the new list holds X at index 5, so
	 * the new list's current index becomes 5.
	 */
	private void preparePlaylistForService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.checkConsistency();
				// The comparison is with the activity's playlist field, which the receivers have
				// already set to newPlaylist before calling here.
				if (!playing.isEqualTo(playlist)) {
					if (!playing.isSamePlaylist(newPlaylist)) {
						// When the service is playing a different playlist, this returns without
						// calling setPlaylist, so the other list keeps playing undisturbed.
						return;
					}
					int pos = playing.getCurrentIndex();
					if (pos == -1 || !AudioItem.isSameTrack(playing.getItem(pos), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							pos = newPlaylist.indexOf(curItem);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(curItem.uri);
							}
						} else {
							pos = -1;
						}
					}
					// An index of -1, when the current item cannot be found, fails isValidIndex
					// and leaves the new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The new playlist takes the service's playback state, which saveListState later
				// stores under LAST_PLAYER_STATE.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Named preferences for shuffle and repeat modes. They are distinct from getPreferences(0),
	 * which is per activity and holds the list position and track state.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.mivorio.dev546104.app965903.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Because loadRepeatMode supplies OFF as the default, the playlist and service fallbacks apply
	 * only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			mode = playlist != null ? playlist.repeatMode
							: (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			mode = playlist != null ? playlist.shuffleMode
							: (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
	 * constant. A missing key gives OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPreferences2();
		Playlist.RepeatMode mode = prefs != null
											? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
																						Playlist.RepeatMode.OFF.name()))
											: null;
		return mode;
	}

	/**
	 * Same rules as loadRepeatMode, with SEQUENTIAL as the default for a missing key.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPreferences2();
		Playlist.ShuffleMode mode = prefs != null
											? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
																						Playlist.ShuffleMode.SEQUENTIAL.name()))
											: null;
		return mode;
	}

	/**
	 * Scrolls the list back to the position saved by saveListState, or to the top when none was
	 * saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs == null) {
			return;
		}
		int pos = prefs.getInt(LIST_POSITION, 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(pos);
		}
	}

	/**
	 * Stores the first fully visible row, falling back to 0 when no row is fully visible. It also
	 * stores the playlist's player state and current index when a playlist exists. Called from
	 * onPause and before a manual refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs == null) {
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_POSITION, first);
				if (playlist != null) {
					editor.putString(LAST_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when a service is bound, a local playlist exists and both refer to the same
	 * playlist as judged by isSamePlaylist, not necessarily the same object.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Write-settings access needs a runtime grant only from API 23 (M) on. Earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							? Settings.System.canWrite(this)
							: true;
	}

	/**
	 * A missing TelephonyManager counts as a phone being present. Only a reported PHONE_TYPE_NONE
	 * marks the device as having no phone.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The menu may not exist yet, for example during onCreate. progressWhenReady then records the
	 * request, and onCreateOptionsMenu shows the spinner once the refresh item is found.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		progressWhenReady = refreshItem == null;
	}

	/**
	 * Clears the deferred flag as well, so a menu created after the refresh has finished does not
	 * show a spinner.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. seekBar is looked
	 * up fresh every call because onStop clears it. When the service is not playing this playlist,
	 * every control is reset to its idle state.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when the title view
					// has not been found yet, no title is stored, or the title shows no_track. A
					// title set by a broadcast is kept.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String s;
					int pos = audioService.getPosition();
					// A position of -1 from the service means no position is known and shows as
					// 0:00. A duration of -1 likewise leaves the total at 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						s = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTime(s);
					s = "0:00";
					int tm = audioService.getDuration();
					if (tm != -1) {
						s = TimeFormatter.format(tm);
					}
					setTotalTime(s);
					if (audioService.isPlaying()) {
						// progressUpdater is scheduled only while playing and reschedules itself
						// every 1000 ms until playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on every refresh. Only changes made by the user,
				// where b is true, seek the service and update the elapsed time. Progress set in
				// code is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
								if (b && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(i);
									}
									setCurrentTime(TimeFormatter.format(i));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								;
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								;
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is put on the manager's static slot before the service starts, because the
	 * manager reads what to save from there.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.action.SAVE",
												null, this, Audio525162_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "Audio525162_playlist.json");
		Audio525162_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	/**
	 * The elapsed time is made visible again because the blink may have stopped on an invisible
	 * phase. Nothing happens until the time view has been looked up.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, which RecyclerView uses for a row with no position, are ignored. The
	 * analytics name and title are computed but not sent anywhere in this method.
	 */
	@Override
	public void onRowClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		String evtName = analyticsEventName();
		String evtTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action constant as its group id and the row position as its item id, and
	 * onContextItemSelected reads both back. Invalid rows get no menu entries at all.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone, matching the check in
			// setRingtone.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// The cache and player entries, each offered where its handler acts on this row.
			PlaylistAdapter.addCacheAndPlayerItems(menu, position, item, playlist, audioService, cacheService != null);
		}
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio525162_activity_title);
    }

    /**
     * Reachability of the parent screen is answered by the shared static checker for the
     * "material" variant.
     */
    protected boolean isParentReachable() {
    	return Audio525162.parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
    	return true;
    }

 	protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected String getActivityTypeForAnalytics() {

		String type = "Audio";
		return type;
	}

	/**
	 * Parent class names come from a string array resource.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Builds the screen and starts getting a playlist: the controls are inflated into a
        // ViewStub, button listeners and the list are set up, saved state is restored, and the
        // playlist is either loaded, expanded or built directly from resources. Service binding
        // and receiver registration wait for onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio525162_activity_title);

	    // With the inflated id set to -1 (View.NO_ID), the inflated root keeps the id from its own
	    // layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
	    ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
	    if (vs != null) {
	    	vs.setLayoutResource(R.layout.music_controls);
	    	vs.setInflatedId(-1);
		    View v = vs.inflate();
		    if (v == null) {
			    vs.setVisibility(View.GONE);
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
	    ImageButton btn = (ImageButton) findViewById(R.id.prev);
	    if (btn != null) {
		    btn.setOnClickListener(this);
	    }
	    btn = (ImageButton) findViewById(R.id.next);
	    if (btn != null) {
		    btn.setOnClickListener(this);
	    }
	    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (btn != null) {
		    btn.setOnClickListener(this);
	    }
	    btn = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (btn != null) {
		    btn.setOnClickListener(this);
	    }

        // recyclerView is used without null checks in many methods, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    // accentColor later goes to AdIdProvider.getAppName when building fallback share text.
	    if (accentColor == -1) {
		    accentColor = AdIdProvider.getDefaultId(this);
	    }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog fields, the last title and the refresh-action flags. A
        // saved pending item means a track-info fetch was under way, and gettingTrackInfo records
        // that for the load age below.
        if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
		    gettingTrackInfo = pendingItem != null;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    statusText = savedInstanceState.getString("StatusText");
		    if (statusText != null) {
			    setTrackTitle(statusText);
		    }
		    progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// AutoPlayTrack defaults to -1, meaning no row should start by itself, and refreshList or
		// onServiceConnected consumes it.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved JSON, accepted
		// if up to one day old. A track-info dialog that was showing or loading forces a max age
		// of 0. A playlist that cannot be expanded is built directly from the resource arrays and
		// shown at once.
		if (!Audio525162_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio525162_track_types, R.array.Audio525162_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio525162/playlist_1";
				expander = expander.withResources(this,
						R.array.Audio525162_track_files,
						R.array.Audio525162_track_titles,
						R.array.Audio525162_track_descriptions,
						R.array.Audio525162_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio525162_track_types,
						R.array.Audio525162_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio525162_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

	    // The volume keys adjust the music stream while this screen is showing, even when nothing
	    // is playing.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (d != null) {
		    mDisplayRotation = d.getRotation();
	    }

	    // -1 makes applyToolbarColors take its tints from the toolbar theme until a toolbar swatch
	    // arrives.
	    applyToolbarColors(-1);
    }

	/**
	 * A background colour of -1 leaves the controls' background alone. The text colour, which may
	 * also be -1, decides the control tints through applyToolbarColors.
	 */
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes. Any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleItem != null) {
		    SubMenu sm = shuffleItem.getSubMenu();
		    if (sm != null) {
			    Playlist.ShuffleMode shuffleMode = getShuffleMode();
			    MenuItem shuffleModeItem = sm.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			    if (shuffleModeItem != null) {
				    shuffleModeItem.setChecked(true);
			    }
		    }
	    }

	    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
	    if (repeatItem != null) {
		    SubMenu sm = repeatItem.getSubMenu();
		    if (sm != null) {
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    int resId = R.id.repeat_mode_off;
			    switch (repeatMode) {
				    case ONE_TRACK:
					    resId = R.id.repeat_mode_single;
					    break;
				    case ALL_TRACKS:
					    resId = R.id.repeat_mode_all;
					    break;
				    default:
					    break;
			    }
			    MenuItem repeatModeItem = sm.findItem(resId);
			    if (repeatModeItem != null) {
				    repeatModeItem.setChecked(true);
			    }
		    }
	    }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is forced into the toolbar with its icon when enabled, and removed
     * otherwise. The refresh action is kept only for expandable playlists, and a spinner requested
     * before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle entries leave handled false, so the base class also receives them after the mode
	 * is set. The repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				if (true) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, null);
				}
				break;
			case R.id.shuffle_mode_off:
				if (true) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			// The scroll position is saved before the playlist is rebuilt, so refreshList can
			// restore it when PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				String evtName = analyticsEventName();
				String evtTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Share text comes from the service's now-playing text and the current item's
			// shareable URI when the service has a track. Otherwise it comes from describeItem for
			// the local current item, and finally from the app name wrapped in listening_to.
			case R.id.share:
				String subject = "";
				if (audioService != null && audioService.hasTrack()) {
					String description = audioService.getNowPlayingText();
					if (description != null
									&& description.length() > 0
									&& !description.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, description);
					}
					AudioItem nowItem = audioService.getCurrentItem();
					if (nowItem != null && nowItem.hasShareableUri()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += nowItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = describeItem(playlist.getCurrentItem());
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AdIdProvider.getAppName(this, accentColor));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
		    	share.setType("text/plain");
		    	share.putExtra(android.content.Intent.EXTRA_TEXT, subject);
		   		startActivity(share);
		   		handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The item id carries the row position and the group id carries the action, as set in
	 * onCreateRowContextMenu. An item id of -1 belongs to some other menu and goes to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
		int groupId = item.getGroupId();
		switch (groupId) {
			// Ringtone, notification and alarm share one chain: write-settings access first,
			// through requestWriteSettings if missing, then storage permission in
			// handleStorageAction, then setRingtone.
			case MENU_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleStorageAction(MENU_SET_RINGTONE, position);
					} else {
						requestWriteSettings(MENU_SET_RINGTONE, position);
					}
				}
				break;
			case MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStorageAction(MENU_SET_NOTIFICATION, position);
					} else {
						requestWriteSettings(MENU_SET_NOTIFICATION, position);
					}
				}
				break;
			case MENU_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStorageAction(MENU_SET_ALARM, position);
					} else {
						requestWriteSettings(MENU_SET_ALARM, position);
					}
				}
				break;
			// Only pendingItem is set here. The progress dialog's onPrepareDialog starts the
			// actual fetch for it.
			case MENU_VIEW_TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						pendingItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_SHARE:
				Intent share = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String subject = describeItem(item2);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to,
									AdIdProvider.getAppName(this, accentColor));
							}
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;
			// Both play entries start the row through playTrack, which uses the service's default
			// play action. The analytics values are computed but not sent.
			case MENU_PLAY_STREAM:
			case MENU_PLAY_DOWNLOADED:
				playTrack(position);
				String evtName = analyticsEventName();
				String evtTitle = getActivityTitleForAnalytics();
				break;
			// Stop applies only when the row is the current item of the playlist the service is
			// playing. Any other row is left alone.
			case MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean stop = playing && playlist.isCurrentIndex(position);
					if (stop) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// For the current row the service seeks to 0 and the cached progress is cleared. For
			// any other row only the cached progress is cleared, which needs a bound cache
			// service.
			case MENU_RESET:
				if (audioService != null && playlist != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean reset = playing && playlist.isCurrentIndex(position);
					if (reset) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String cacheKey = playlist.getItemUri(position);
							cacheService.setItemProgress(cacheKey, 0);
						}
						reset = true;
					} else if (cacheService != null) {
						String cacheKey = playlist.getItemUri(position);
						cacheService.setItemProgress(cacheKey, 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Live streams and items that are not cacheable are never downloaded. Without a bound
			// cache service the download is requested by starting the service with the URI
			// instead.
			case MENU_DOWNLOAD_STREAM:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
						Intent svcIntent;
						if (cacheService == null) {
							svcIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item2.uri);
							svcIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", false);
							startService(svcIntent);
						} else {
							cacheService.download(item2.uri);
						}
					}
				}
				break;
			// Builds a PendingIntent that asks the audio service to play this row, with the
			// playlist id, the manager prefix, the title and a nested PendingIntent that reloads
			// the saved playlist JSON. The cache service receives it with autoplay on, either
			// bound or through a start intent. Two separate RequestCodes.next values keep the two
			// PendingIntents from matching each other.
			case MENU_DOWNLOAD_AND_PLAY_STREAM:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
						Intent svcIntent;
						int playIntentRequestCode = RequestCodes.next();
						Playlist p = playlist;
						String description = item2.title;
						Intent playIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_MANAGER_PREFIX",
								Audio525162_PlaylistManager.getPrefix());
						if (description != null && !description.isEmpty()){
							playIntent.putExtra("com.mivorio.dev546104.app965903.extra.TITLE", description);
						}
						Intent loadIntent = Audio525162_PlaylistManager.createLoadIntent(this, "Audio525162_playlist.json");
						playIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
																loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this,
														playIntentRequestCode,
														playIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService == null) {
								svcIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item2.uri);
								svcIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY", true);
								svcIntent.putExtra("com.mivorio.dev546104.app965903.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(svcIntent);
							} else {
								cacheService.downloadItem(item2.uri, false, true, playPendingIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Deletes the downloaded copy through the bound cache service, or by starting the
			// service with the URI when it is not bound.
			case MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (cacheService == null) {
							Intent svcIntent = new Intent("com.mivorio.dev546104.app965903.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.mivorio.dev546104.app965903.extra.FROM_URI", item2.uri);
							startService(svcIntent);
						} else {
							cacheService.deleteItem(item2.uri);
						}
					}
				}
				break;
			// Cancelling a download needs a bound cache service, and without one the selection
			// does nothing.
			case MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			// Like stop, pause applies only to the current row of the playlist the service is
			// playing.
			case MENU_PAUSE:
				if (audioService != null && playlist != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean pause = playing && playlist.isCurrentIndex(position);
					if (pause) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Managed dialogs are created once here, and onPrepareDialog fills them each time they are
	 * shown. Cancelling the progress dialog cancels the running fetch and removes the dialog, so
	 * it is built again on the next request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			// Closing the info dialog by OK or cancel clears showingTrackInfo, so
			// onSaveInstanceState stops recording it and onCreate no longer forces a fresh
			// playlist load.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
    }

    /**
     * For the info dialog, fills the title and shows each of the artist, album, year, stream and
     * description sections only when its text is non-empty. For the progress dialog, starts
     * fetching info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {

            // Nothing is filled unless the dialog is meant to be showing and its view was inflated
            // in onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // Dialog title
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String strValue = trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                tv.setText(strValue);
            }
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
	                    // The scroll is posted so it runs after the text has been laid out, which
	                    // restores the position saved in onSaveInstanceState after recreation.
	                    scrollview.post(new Runnable() {
		                    public void run() {
			                    scrollview.scrollTo(0, trackInfoScrollY);
		                    }
	                    });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch is chosen by item type, and the task is stored in metadataTask so
			// cancelling the progress dialog or onDestroy can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
                // Live streams use ItemLoader, assets are read through an asset file
                // descriptor, and other items use AudioMetadataTask.
                if (item.source.isLiveStream()) {
					boolean isNew = isNewTrackInfo(item.uri);
					if (isNew) {
                        pendingItem = item;
                        ItemLoader task = new ItemLoader(new Audio525162ItemLoadListener(this, item));
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
				} else {
					pendingItem = item;
					TrackInfoListener sink = new Audio525162TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoLoader task = new AssetInfoLoader(sink);
						metadataTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An asset path is the playlist folder joined to the item's URI with
							// "/", or the URI alone when there is no folder. For example folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio525162TrackInfoFallback(this, item));
							}
						}
					} else {
						AudioMetadataTask task = new AudioMetadataTask(sink);
						metadataTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// dismissed with an error toast.
				if (handler != null) {
					handler.post(new Audio525162TrackInfoErrorRunnable(this));
				}
			}
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * A running fetch is cancelled and its reference dropped. audioService is cleared so no
	 * callback runs against the service after destruction.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The scroll position and track state are saved each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		resumed = false;
	}

	/**
	 * For expandable playlists, the manager's last status decides the refresh: a playlist last
	 * EXPANDED is expanded again, and one last SAVED is reloaded with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
	        AdHelper.refresh();
	        PlaylistStatus status = Audio525162_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
		        expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
		        long maxAge = DateUtils.DAY_IN_MILLIS;
		        loadPlaylist(maxAge);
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

    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
		Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    /**
     * The info dialog's scroll offset is read from the live view at save time. The other fields
     * are saved as they stand, including nulls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	// Override in order to do nothing.
	protected void onUserLeaveHint() {
		;
	}

    /**
     * Binds the audio and cache services and registers the four local receivers. The bound and
     * requested flags stop a second bind, and the null checks stop a second registration. The
     * final updateControls usually shows the idle state, since binding completes later in
     * onServiceConnected.
     */
    public void onStart() {
        super.onStart();
	    playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
	        bindRequested = true;
	        Intent startIntent = new Intent("com.mivorio.dev546104.app965903.audio.action.START", null, this, AudioService.class);
	        startIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
	        bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev546104.app965903.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app965903.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app965903.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev546104.app965903.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app965903.Audio525162.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

		updateControls();
    }

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then stops the
	 * cache sync, unbinds both services, unregisters every receiver, stops the blink and drops the
	 * cached title and seek bar views, which updateControls and the receivers look up again after
	 * a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
        if (playlistExpandable && !Audio525162_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind that was requested but has not connected yet is also unbound, so the connection
		// is not left registered after the activity stops.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
            serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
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
		// The blink started for a paused track is restarted by onServiceConnected after onStart.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play hands this playlist to the service and starts its current index, or row 0 when there is
	 * no playlist. Prev and next go through the service when it is playing this playlist, and
	 * otherwise only move the local current index and redraw the list.
	 */
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int track = playlist != null ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("com.mivorio.dev546104.app965903.extra.TRACK_INDEX", track);
				startIntent.putExtra("com.mivorio.dev546104.app965903.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				String evtName = analyticsEventName();
				String evtTitle = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent startIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(startIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(startIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
			// mode, and shows a toast for the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				// turn shuffle on
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, message);
			} else {
				// turn shuffle off
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, message);
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					// repeat the current track
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					// repeat all tracks
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					// turn all repeat off
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
			}
		}
	}

	/**
	 * Back from the write-settings screen, the chain continues to the storage permission step only
	 * if access is now granted and both a pending action and a row are recorded. Otherwise the
	 * pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SET_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode1 != -1 && pendingRequestCode2 != -1) {
					handleStorageAction(pendingRequestCode1, pendingRequestCode2);
				}
			} else {
				pendingRequestCode1 = -1;
				pendingRequestCode2 = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request codes are the MENU_SET_* values passed by handleStorageAction, and the row comes
	 * from pendingRequestCode2. The pending action is cleared whatever the result, so a denied or
	 * empty grant ends the chain.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MENU_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestCode2, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestCode2, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestCode2, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode1 = -1;
		pendingRequestCode2 = -1;
	}

	/**
	 * Keys in the per-activity preferences used by saveListState and restoreListIndex.
	 */
	private static final String LIST_POSITION = "listIndex";

	private static final String LAST_PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Instance-state keys for the track-info dialog. onSaveInstanceState writes the same string as
	 * GETTING_TRACK_INFO in a literal.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * When the audio service connects, the controls are refreshed and a paused track of this
	 * playlist blinks again. The activity then shares the service's non-empty playlist if it is
	 * the same one, or gives the service its own list when the service has none. A pending
	 * autoplay is then started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder carrying a reference to the service. A
			// cleared reference leaves audioService null, and the null checks below skip the sync.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;
			updateControls();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// Adopting the service's object makes index and shuffle changes made by the
					// service and by this activity act on one shared playlist.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

    /**
     * When the cache service connects, its cache file is selected and this activity's older cache
     * file is merged into it before CacheSyncTask starts, so the sync sees the merged entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio525162_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio525162.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
	        serviceSession = null;
        }
    };

    /**
     * Each tick flips the elapsed time between visible and invisible to mark a paused track.
     * stopBlink and onStop restore it to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no pending action. pendingRequestCode1 holds a MENU_SET_* code and
	 * pendingRequestCode2 the row it applies to, kept across the permission and settings round
	 * trips.
	 */
	private int pendingRequestCode1 = -1;
	private int pendingRequestCode2 = -1;

	/**
	 * The activity's playlist. It may be replaced by the manager's loaded or expanded list, or by
	 * the service's own object in onServiceConnected.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private PendingTrackHolder serviceSession;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Whether the playlist can be rebuilt from resources through the manager. This decides loading
	 * in onCreate, refreshing in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set when the refresh spinner was requested before the menu existed, and acted on in
	 * onCreateOptionsMenu.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Toast toast = null;

	private MenuItem refreshItem;
	private int normalTint = 0xdfffffff;
	private int activeTint = 0xdfffffff;

	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	private int toolbarColor;
	int accentColor = -1;

	private boolean resumed;
	private int mDisplayRotation = -1;
	/**
	 * Row to start on its own from the start intent, or -1 for none. It is consumed by refreshList
	 * or onServiceConnected, whichever runs first with a bound service.
	 */
	private int autoPlayTrack = -1;

	private Audio525162.CacheSyncTask cacheTask;

	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted from background callbacks run on the thread
	 * that created the activity.
	 */
	private final Handler handler = new Handler();

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private static boolean debugEnabled = true;

	// Track info stuff

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	boolean showingTrackInfo;
	int trackInfoScrollY;

	InfoTask metadataTask;
	AudioItem pendingItem;
	private String statusText;
	private View trackInfoView;

	/**
	 * Declared volatile, so a write from any thread is visible to later reads on other threads. It
	 * is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * These values serve as context menu group ids, and the first three also serve as permission
	 * request codes in handleStorageAction and onRequestPermissionsResult.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_VIEW_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY_STREAM = 11;
	private static final int MENU_DOWNLOAD_STREAM = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_STREAM = 14;
	private static final int MENU_PLAY_DOWNLOADED = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	private static final int REQUEST_CODE_SET_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Polls the service once a second while it plays, updating the seek bar and elapsed time. A -1
	 * position shows 0:00. The loop ends once playback stops, the service is gone, or onStop has
	 * cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
}
