package com.mivorio.dev546104.app965903;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. One instance
 * may be shared by a screen and the AudioService.
 */
public class Playlist {
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	/** Why the playlist moves on: the user asked, or the track played to its end. */
	public enum AdvanceReason {MANUAL, COMPLETED}

	public enum PlaylistSource {AUTOMATIC}

	public String id;
	public String key;
	public String title;
	/** The sub-folder of assets/ that asset tracks are read from; may be null or "". */
	public String folder;
	public PlaylistSource source;
	public String description;
	public String artist;
	public String album;
	public String genre;
	public String imageUrl;
	public String author;
	public String link;
	/** The raw entries the tracks were made from, kept so that the list can be expanded again. */
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** When the tracks were made (epoch ms); a save keeps it, so the file's age is the list's age. */
	long lastModified = System.currentTimeMillis();

	private final List<AudioItem> items = new ArrayList<>();
	/** The play order: positions into items, shuffled in SHUFFLE mode. */
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;
	/** Whether order has been drawn since the tracks were set. */
	private boolean shuffled;

	private void setItems(List<AudioItem> tracks) {
		items.clear();
		items.addAll(tracks);
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		shuffled = false;
	}

	public int size() {
		return items.size();
	}

	/** The item at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The index of the current track, -1 for none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes index the current track; an invalid index is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return null != item ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (null != uri && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical list: both have the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return null != other && null != id && id.equals(other.id);
	}

	/** The very same object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		if (null == other || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Draws a new random play order; the rows keep their order. */
	public void shuffle() {
		Collections.shuffle(order);
		shuffled = true;
	}

	/** The current track's place in play order; a list in SHUFFLE mode draws its order first if it has none. */
	private int position() {
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
			shuffle();
		}
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/** Steps back in play order; from the first track only ALL_TRACKS wraps to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = position() - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		setCurrentIndex(trackAt(Math.max(position, 0)));
	}

	/**
	 * Steps forward in play order. A completed track plays again under ONE_TRACK, and after the
	 * last one the list ends (current index -1) under OFF; otherwise it wraps to the first.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty() || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)) {
			return;
		}
		int position = position() + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
	}

	/** Whether the resource track list holds entries (playlist addresses) to expand in the background. */
	public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
		for (String type : context.getResources().getStringArray(trackTypesArrayRes)) {
			if (AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Called before a service list is compared with a new one; the lists need no preparation. */
	public static void checkConsistency() {
	}

	private static String[] concat(String[] a, String[] b) {
		if (null == a) {
			return b;
		}
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Makes a Playlist: on the screen's side from its resource arrays (or as an empty seed that
	 * carries only its id, key, source and modes), on the manager's side by expanding the entries.
	 */
	public static class PlaylistExpander {
		public String key;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Becomes the playlist's id. */
		public String playlistId;
		public String title;
		public String folder;
		public String description;
		public String artist;
		public String album;
		public String genre;
		public String imageUrl;
		public String author;
		public String link;
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;

		private List<AudioItem> expanded;
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			files = res.getStringArray(filesRes);
			titles = res.getStringArray(titlesRes);
			descriptions = res.getStringArray(descriptionsRes);
			trackTypes = res.getStringArray(typesRes);
			return this;
		}

		/**
		 * Adds the entries to the seeded ones and turns each into tracks; a playlist entry is
		 * fetched and becomes one track per address in it (an entry that cannot be fetched is left
		 * out). Runs on a worker thread; cancel() stops it.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			this.files = concat(this.files, files);
			this.titles = concat(this.titles, titles);
			this.descriptions = concat(this.descriptions, descriptions);
			this.trackTypes = concat(this.trackTypes, trackTypes);
			expanded = new ArrayList<>();
			for (int i = 0; i < this.files.length && !cancelled; i++) {
				AudioItem item = entry(i);
				if (item.source != AudioItem.TrackType.PLAYLIST) {
					expanded.add(item);
					continue;
				}
				try {
					expanded.addAll(readM3u(item));
				} catch (IOException e) {
					Log.w("Playlist", "left out " + item.uri, e);
				}
			}
			running = false;
			done = true;
			return this;
		}

		private AudioItem entry(int i) {
			return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i]));
		}

		/** The addresses listed in an M3U file, titled by its #EXTINF lines. */
		private static List<AudioItem> readM3u(AudioItem entry) throws IOException {
			URL base = new URL(entry.uri);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			List<AudioItem> tracks = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String title = null;
				for (String line; null != (line = reader.readLine()); ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						tracks.add(new AudioItem(new URL(base, line).toString(), null != title ? title : line,
								entry.description, AudioItem.TrackType.FILE));
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			return tracks;
		}

		public Playlist build() {
			Playlist p = new Playlist();
			p.id = playlistId;
			p.key = key;
			p.title = title;
			// A key such as "Audio525160/playlist_0" names the screen's asset folder.
			p.folder = null == folder && null != key && key.contains("/") ? key.substring(0, key.indexOf('/')) : folder;
			p.source = source;
			p.description = description;
			p.artist = artist;
			p.album = album;
			p.genre = genre;
			p.imageUrl = imageUrl;
			p.author = author;
			p.link = link;
			p.files = files;
			p.titles = titles;
			p.descriptions = descriptions;
			p.trackTypes = trackTypes;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			if (null != expanded) {
				p.setItems(expanded);
			} else if (null != files) {
				List<AudioItem> tracks = new ArrayList<>();
				for (int i = 0; i < files.length; i++) {
					tracks.add(entry(i));
				}
				p.setItems(tracks);
			}
			return p;
		}

		public boolean isPending() {
			return !running && !done;
		}

		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/** Writes a playlist to, and reads it from, a JSON file in the app's private storage. */
	public static class PlaylistLoader {
		public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

		public volatile State state = State.PENDING;
		/** When the loaded playlist's tracks were made (epoch ms). */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, IOException when it is unreadable. */
		public void load(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					text.write(buffer, 0, n);
				}
				playlist = fromJson(new JSONObject(text.toString("UTF-8")));
				lastModified = playlist.lastModified;
				finish(State.FINISHED);
			} catch (IOException | JSONException | IllegalArgumentException e) {
				finish(State.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist read(Context context) {
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
				finish(State.FINISHED);
			} catch (IOException | JSONException e) {
				finish(State.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		private void finish(State end) {
			if (state != State.CANCELLED) {
				state = end;
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasError() {
			return state == State.FAILED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject()
					.put("id", p.id).put("key", p.key).put("title", p.title).put("folder", p.folder)
					.put("source", null != p.source ? p.source.name() : null)
					.put("description", p.description).put("artist", p.artist).put("album", p.album)
					.put("genre", p.genre).put("imageUrl", p.imageUrl).put("author", p.author).put("link", p.link)
					.put("files", array(p.files)).put("titles", array(p.titles))
					.put("descriptions", array(p.descriptions)).put("trackTypes", array(p.trackTypes))
					.put("currentIndex", p.currentIndex).put("playerState", p.playerState.name())
					.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
					.put("lastModified", p.lastModified);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("artist", item.artist).put("album", item.album).put("year", item.year)
						.put("uri", item.uri).put("source", item.source.name()));
			}
			return json.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = text(json, "id");
			p.key = text(json, "key");
			p.title = text(json, "title");
			p.folder = text(json, "folder");
			p.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
			p.description = text(json, "description");
			p.artist = text(json, "artist");
			p.album = text(json, "album");
			p.genre = text(json, "genre");
			p.imageUrl = text(json, "imageUrl");
			p.author = text(json, "author");
			p.link = text(json, "link");
			p.files = strings(json, "files");
			p.titles = strings(json, "titles");
			p.descriptions = strings(json, "descriptions");
			p.trackTypes = strings(json, "trackTypes");
			p.playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", "Stopped"));
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
			p.lastModified = json.getLong("lastModified");
			List<AudioItem> tracks = new ArrayList<>();
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
						AudioItem.TrackType.valueOf(o.getString("source")));
				item.artist = text(o, "artist");
				item.album = text(o, "album");
				item.year = text(o, "year");
				tracks.add(item);
			}
			p.setItems(tracks);
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}

		private static String text(JSONObject json, String name) {
			return json.isNull(name) ? null : json.optString(name);
		}

		private static JSONArray array(String[] values) {
			return null == values ? null : new JSONArray(java.util.Arrays.asList(values));
		}

		private static String[] strings(JSONObject json, String name) throws JSONException {
			if (json.isNull(name)) {
				return null;
			}
			JSONArray a = json.getJSONArray(name);
			String[] values = new String[a.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = a.getString(i);
			}
			return values;
		}
	}
}
