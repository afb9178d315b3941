package com.mivorio.dev546104.app965903;

/** The status of a stream's server, as its status page reports it. */
public class TrackInfo2 {
	private static final TrackInfo2 EMPTY = new TrackInfo2("");

	/** Non-zero while the server is streaming. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	TrackInfo2(String songTitle) {
		this.songTitle = songTitle;
	}

	/** The instance that stands for "nothing fetched"; compare with ==. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	/** The song now playing, never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
