/*
 * Reads a track's tags from an asset file descriptor and hands them to the listener.
 * doInBackground points a MediaMetadataRetriever at the descriptor's slice, lets
 * AudioMetadataTask.tags build the TrackInfo, and returns null on any IO or runtime failure.
 * onPostExecute then delivers that result, null included.
 */
package com.mivorio.dev546104.app965903;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class AssetInfoLoader extends InfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoLoader(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only fds[0] is read; try-with-resources closes it on every path, so the caller gives up
		// ownership of the descriptor.
		try (AssetFileDescriptor fd = fds[0]) {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return AudioMetadataTask.tags(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing more to free
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfoLoaded(info);
	}
}
