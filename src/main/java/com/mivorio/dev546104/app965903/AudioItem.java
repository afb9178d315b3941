package com.mivorio.dev546104.app965903;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a file under the playlist's asset folder, a remote file or a live stream. */
public class AudioItem implements Parcelable {
	/** The kinds of entry named in the R.array.*_track_types arrays. */
	public enum TrackType {
		/** A file: an asset, or a remote address. */
		FILE,
		/** A live stream. */
		STREAM,
		/** The address of an M3U playlist, expanded into its tracks by the playlist manager. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public TrackType source = TrackType.FILE;

	AudioItem() {
	}

	AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** A blank item that matches no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	private boolean isHttp() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A file under the playlist's asset folder. */
	public boolean isAsset() {
		return uri != null && !uri.isEmpty() && !uri.contains(":");
	}

	/** A remote file that can be downloaded into the cache. */
	public boolean isCacheable() {
		return isHttp() && !source.isLiveStream();
	}

	/** The uri is an address worth adding to share text. */
	public boolean hasShareableUri() {
		return isHttp();
	}

	public boolean matches(AudioItem other) {
		return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[]{title, artist, album, year, uri, description, source.name()});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] v = in.createStringArray();
			AudioItem item = new AudioItem(v[4], v[0], v[5], TrackType.valueOf(v[6]));
			item.artist = v[1];
			item.album = v[2];
			item.year = v[3];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
