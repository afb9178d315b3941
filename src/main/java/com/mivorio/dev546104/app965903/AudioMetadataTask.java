/*
 * Reads the title, artist, album and year tags of a URL off the main thread and hands the
 * TrackInfo to the listener once the task finishes. tags is static so other callers that hold a
 * retriever can reuse it.
 */
package com.mivorio.dev546104.app965903;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
public class AudioMetadataTask extends InfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public AudioMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Any RuntimeException thrown while opening or reading the source becomes a null
			// result.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return tags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released in finally, whether or not tags were read.
			AssetInfoLoader.release(retriever);
		}
	}

	/** The tags the retriever found, or null when it found none. */
	static TrackInfo tags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Null only when all four tags are absent; a file with only an artist tag still yields an
		// info.
		return null == info.title && null == info.artist && null == info.album && null == info.year ? null : info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// The listener gets null both for a failed read and for a file with no tags.
		listener.onTrackInfoLoaded(info);
	}
}
