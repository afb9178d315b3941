package com.mivorio.dev546104.app965903;

/** Receives the tags of a file on the main thread; info is null when there are none. */
public interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo info);
}
