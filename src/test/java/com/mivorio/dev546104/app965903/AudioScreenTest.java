/*
 * Runs every test once for each screen class in screens(), so each screen needs the string arrays
 * named after its simple class name that array() reads. setUp starts a local server on a free
 * port. It answers .mp3 paths with AUDIO, .m3u paths with a two-track playlist counted in
 * playlistRequests, /7.html with statusPage, and anything else with 404. It then builds an
 * AudioHost. open() sets up a screen and lets the host deliver the service work it triggers; tests
 * act through clicks, menu items or context items and call host.run() before checking the
 * services, views, dialogs, toasts or started activities.
 */
package com.mivorio.dev546104.app965903;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the audio screens, run on each screen in the build. The screens' example addresses
 * reach a local HTTP server through the http.proxyHost setting; it serves the playlist file of the
 * expandable entry and the stream server's status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Group ids of the screens' row context menu items; contextItem passes them straight to
	 * onContextItemSelected, so they must equal the screens' own values.
	 */
	private static final int GROUP_SET_AS_RINGTONE = 1;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_VIEW_METADATA = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_DELETE_TRACK = 19;
	/**
	 * Served for every .mp3 path and compared byte for byte with downloaded files.
	 */
	private static final byte[] AUDIO = "ID3 audio".getBytes(StandardCharsets.UTF_8);

	/**
	 * The name "{0}" puts the screen class into each test's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][]{{Audio525160.class}, {Audio525162.class}, {Audio525167.class},
				{Audio525169.class}, {Audio525170.class}, {Audio525171.class}, {Audio525172.class},
				{Audio525173.class}, {Audio525174.class}, {Audio525175.class}});
	}

	private final Class<? extends MivorioActivity> screen;
	private HttpServer server;
	/**
	 * Comma-separated numbers ending in the song title; the status test looks for a listeners line
	 * built from 5 and 4 and a title ending in "Song Title". One test swaps in a page with no
	 * numbers.
	 */
	private String statusPage = "<html><body>5,1,9,100,4,128,Song Title</body></html>";
	/**
	 * Counts .m3u fetches only; a screen that reloads its saved playlist must not fetch it again.
	 */
	private int playlistRequests;
	private AudioHost host;
	/**
	 * Every screen set up by open(), so tearDown can take each one down.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	public AudioScreenTest(Class<? extends MivorioActivity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith(".mp3")) {
				exchange.sendResponseHeaders(200, AUDIO.length);
				exchange.getResponseBody().write(AUDIO);
				exchange.close();
				return;
			}
			// The playlist has two entries, of 120 s and 90 s, whose titles Track A and Track B
			// replace each expandable row.
			String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:120,Track A\na.mp3\n#EXTINF:90,Track B\nb.mp3\n"
					: path.equals("/7.html") ? statusPage : null;
			// Counted before the response is sent, so the count is up to date by the time the
			// screen has the playlist.
			playlistRequests += path.endsWith(".m3u") ? 1 : 0;
			byte[] bytes = null != body ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A 404 goes out with -1 and no body; every 200 body here is non-empty.
			exchange.sendResponseHeaders(null != body ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// These JVM properties route every plain-http connection through the local server, so the
		// screens' example hosts need no network.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Built after the proxy is set, so the host's services use it from the start.
		host = new AudioHost();
	}

	@After
	public void tearDown() {
		// The local broadcast manager outlives a test: no screen may stay registered with it.
		for (ActivityController<?> controller : opened) {
			// Pause, stop and destroy run in the same order as under the system.
			controller.pause().stop().destroy();
		}
		host.cache.onDestroy();
		// Cleared so later tests connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private MivorioActivity open() throws Exception {
		// setup runs the screen through create, start, resume and showing.
		ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screen).setup();
		opened.add(controller);
		// Delivers the started services and idles the main looper, so bindings and playlist
		// loading finish before the test reads the screen.
		host.run();
		return controller.get();
	}

	/** Closes the screen last opened and opens it again. */
	private MivorioActivity restart() throws Exception {
		// Removes the controller from opened so that tearDown does not destroy it a second time.
		opened.remove(opened.size() - 1).pause().stop().destroy();
		// Runs what the destroy set off before the new instance binds.
		host.run();
		return open();
	}

	private String[] array(String name) {
		// Looks up, for example, "Audio525160_track_titles" for the titles of Audio525160.
		return host.app.getResources().getStringArray(host.app.getResources()
				.getIdentifier(screen.getSimpleName() + "_track_" + name, "array", host.app.getPackageName()));
	}

	private static List<String> rowTitles(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		// Reads each title from the adapter's items, not from the views, so rows that are not laid
		// out count too.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
		}
		return titles;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private MivorioActivity playing(int row) throws Exception {
		MivorioActivity activity = open();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Measuring and laying out creates the view holders; without this,
		// findViewHolderForAdapterPosition returns null for the row.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.run();
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void contextItem(Activity activity, int group, int row) throws Exception {
		// The row index goes in as the menu item's id, with order 0.
		activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, "item"));
		host.run();
	}

	private static Dialog trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must be the one on screen.
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void listComesFromTheArraysWithTheExpandableEntryExpanded() throws Exception {
		Activity activity = open();
		List<String> expected = new ArrayList<>();
		String[] types = array("types");
		String[] titles = array("titles");
		// A PLAYLIST entry is replaced by the two served tracks, and any other entry keeps its
		// title; types {FILE, PLAYLIST, STREAM} give [title 0, Track A, Track B, title 2].
		for (int i = 0; i < titles.length; i++) {
			if (types[i].equals("PLAYLIST")) {
				expected.addAll(Arrays.asList("Track A", "Track B"));
			} else {
				expected.add(titles[i]);
			}
		}
		assertEquals(expected, rowTitles(activity));
	}

	@Test
	public void leavingBeforeTheServicesAnswerKeepsNoBinding() throws Exception {
		// The screen is created and started, but host.run is never called, so no bind callback
		// arrives before the stop.
		ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screen).create().start();
		controller.stop();
		// After stop, no connection to any service may remain.
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		controller.destroy();
	}

	@Test
	public void playlistIsSavedAndLoadedAgain() throws Exception {
		List<String> rows = rowTitles(open());
		assertTrue(new File(host.app.getFilesDir(), screen.getSimpleName() + "_playlist.json").exists());
		// The restarted screen must show the same rows, read from the saved file rather than
		// fetched again.
		assertEquals(rows, rowTitles(restart()));
		assertEquals(1, playlistRequests);
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		Activity activity = open();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.run();
		assertEquals(2, playlistRequests);
		// The status is kept by name under STATUS in a preference file named after the screen.
		assertEquals(PlaylistStatus.SAVED, PlaylistStatus.valueOf(host.app.getSharedPreferences(
				"com.mivorio.dev546104.app965903." + screen.getSimpleName() + ".PlaylistManager", 0).getString("STATUS", null)));
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		Activity activity = playing(0);
		assertTrue(host.audio.isPlaying());
		assertEquals(array("titles")[0], text(activity, R.id.track_title));
		// While playing, pause is shown and play is gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pausePausesPlayback() throws Exception {
		Activity activity = playing(0);
		click(activity, R.id.pause);
		host.run();
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// 600 ms of main-looper time is enough for the paused time to blink off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("the paused time blinks", View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void playResumesWherePaused() throws Exception {
		Activity activity = playing(0);
		// Seeks on the service directly, 1 s into the 2 s track, so the resume position can be
		// checked.
		host.audio.seekTo(1000);
		click(activity, R.id.pause);
		host.run();
		click(activity, R.id.play);
		host.run();
		assertTrue(host.audio.isPlaying());
		assertTrue(host.audio.getPosition() >= 1000);
	}

	@Test
	public void stopStopsPlayback() throws Exception {
		Activity activity = playing(0);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertTrue(host.audio.isStopped());
		// A stopped service shows no_track as its now-playing text.
		assertEquals(host.app.getString(R.string.no_track), host.audio.getNowPlayingText());
	}

	@Test
	public void nextPlaysTheFollowingTrack() throws Exception {
		Activity activity = playing(0);
		click(activity, R.id.next);
		host.run();
		assertTrue(host.audio.isPlaying());
		assertEquals(array("titles")[1], text(activity, R.id.track_title));
	}

	@Test
	public void previousPlaysTheTrackBefore() throws Exception {
		// Starts on row 1, so that prev has a track to go back to.
		Activity activity = playing(1);
		click(activity, R.id.prev);
		host.run();
		assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
		assertEquals(array("titles")[0], text(activity, R.id.track_title));
	}

	@Test
	public void seekBarSeeks() throws Exception {
		Activity activity = playing(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser is true, as it would be for a drag to 1500 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.run();
		assertTrue(host.audio.getPosition() >= 1500);
		// 1500 ms is one whole second, shown as "0:01".
		assertEquals("0:01", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatSurviveARestart() throws Exception {
		Activity activity = open();
		click(activity, R.id.indicator_shuffle);
		click(activity, R.id.indicator_repeat);
		// One tap on repeat must give ONE_TRACK, announced by this toast.
		assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// A drawn order can match the rows' by chance: each reopening draws anew, and one shuffled walk is enough.
		boolean shuffled = false;
		// Allows up to 6 reopenings; each one must keep both modes.
		for (int tries = 0; !shuffled && tries < 6; tries++) {
			// Playback is stopped before each restart.
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
			host.run();
			activity = restart();
			Playlist playlist = host.audio.getPlaylist();
			assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
			assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
			// Takes size steps with next; shuffled is set once a step does not land on (index + 1)
			// % size. For example, with 4 rows and index 3, the in-order step would be 0.
			for (int step = 0, index = playlist.getCurrentIndex(); step < playlist.size(); step++) {
				click(activity, R.id.next);
				host.run();
				shuffled |= playlist.getCurrentIndex() != (index + 1) % playlist.size();
				index = playlist.getCurrentIndex();
			}
		}
		assertTrue("Next walks the rows in order", shuffled);
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		// Every source opened from a file descriptor maps to the key "asset", so the metadata
		// below applies to any asset track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		// Only the artist and year are set, so the album view is expected to be hidden.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Activity activity = open();
		contextItem(activity, GROUP_VIEW_METADATA, 0);
		Dialog dialog = trackInfo();
		assertEquals("Mivorio", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
	}

	private int streamRow() {
		// The first STREAM row of the arrays.
		return Arrays.asList(array("types")).indexOf("STREAM");
	}

	@Test
	public void trackInfoShowsTheStreamServerStatus() throws Exception {
		Activity activity = open();
		contextItem(activity, GROUP_VIEW_METADATA, streamRow());
		Dialog dialog = trackInfo();
		String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		// The status must include the listeners line formatted from 5 and 4.
		assertTrue(status, status.contains(host.app.getString(R.string.metadata_current_listeners, 5, 4)));
		assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Song Title"));
	}

	@Test
	public void trackInfoOfAStreamWhoseServerGivesNoStatusShowsTheTrackAlone() throws Exception {
		statusPage = "<html><body>not a status page</body></html>";
		Activity activity = open();
		contextItem(activity, GROUP_VIEW_METADATA, streamRow());
		Dialog dialog = trackInfo();
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		// Without a status, the dialog shows the row's own description.
		assertEquals(array("descriptions")[streamRow()],
				((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void shareSendsTheTracksText() throws Exception {
		Activity activity = open();
		contextItem(activity, GROUP_SHARE, 0);
		// The share intent is the next activity the screen started.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(host.app.getString(R.string.listening_to, array("titles")[0]), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private void setCanWriteSettings(int mode) {
		// Changes whether the app counts as allowed to write system settings.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void setAsRingtoneAsksForWriteSettingsThenSetsTheSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage is mounted and granted, but settings writes are denied, so the screen must ask
		// first.
		setCanWriteSettings(AppOpsManager.MODE_ERRORED);
		Activity activity = open();
		contextItem(activity, GROUP_SET_AS_RINGTONE, 0);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirms the screen's question, which must send the user to the settings screen.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The permission is granted first, then the result is delivered as if the user came back,
		// so the screen can go on to set the sound.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.run();
		// Both the system setting and RingtoneManager must now hold the new sound.
		assertNotNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void goToCurrentTrackTellsThereIsNone() throws Exception {
		Activity activity = open();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// Right after opening, nothing has played, so the screen answers with this toast.
		assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** The first remote file of the list. */
	private int remoteFileRow() {
		String[] files = array("files");
		// There is no bound; a screen without a remote FILE row makes the arrays overrun and the
		// test fail.
		for (int i = 0; ; i++) {
			if (array("types")[i].equals("FILE") && files[i].startsWith("http")) {
				return i;
			}
		}
	}

	/** Picks the item of group from the row's context menu as the screen builds it. */
	private void offeredItem(MivorioActivity activity, int group, int row) throws Exception {
		// A real context menu, so the screen's own onCreateRowContextMenu decides which items
		// exist.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((PlaylistAdapter.RowContextMenuListener) activity).onCreateRowContextMenu(menu, row);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			// When a group holds several items, the last one wins.
			item = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : item;
		}
		// Fails, naming the group, when the screen does not offer it for this row.
		assertNotNull("menu group " + group, item);
		activity.onContextItemSelected(item);
		host.run();
	}

	/** Opens the screen on a device with storage and picks group for its first remote file. */
	private MivorioActivity pickForRemoteFile(int group) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MivorioActivity activity = open();
		offeredItem(activity, group, remoteFileRow());
		return activity;
	}

	@Test
	public void downloadSavesTheFileAndTheRowThenPlaysFromTheCache() throws Exception {
		MivorioActivity activity = pickForRemoteFile(GROUP_DOWNLOAD);
		String uri = array("files")[remoteFileRow()];
		// host.run has already finished the download, so the state is DOWNLOADED and the bytes are
		// AUDIO.
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getCacheItem(uri).state);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(host.cache.getItemPath(uri)).toPath()));

		offeredItem(activity, GROUP_PLAY_TRACK, remoteFileRow());
		assertTrue(host.audio.isPlaying());
		// The track must play from the cached file, not as a stream.
		assertFalse(host.audio.isStreaming());
	}

	@Test
	public void downloadAndPlayStartsPlaybackWhenTheFileIsIn() throws Exception {
		pickForRemoteFile(GROUP_DOWNLOAD_AND_PLAY);
		assertTrue(host.audio.isPlaying());
		// The row that started playing must be the downloaded one.
		assertEquals(remoteFileRow(), host.audio.getPlaylist().getCurrentIndex());
		assertFalse(host.audio.isStreaming());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		MivorioActivity activity = pickForRemoteFile(GROUP_DOWNLOAD);
		File file = new File(host.cache.getItemPath(array("files")[remoteFileRow()]));
		assertTrue(file.exists());
		offeredItem(activity, GROUP_DELETE_TRACK, remoteFileRow());
		// The delete is finished by the time host.run returns.
		assertFalse(file.exists());
	}
}
