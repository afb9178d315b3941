package com.mivorio.dev546104.app965903;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream's server: the SHOUTcast status page /7.html on the stream's
 * host, "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
public class ItemLoader extends InfoTask<String, TrackInfo2> {
	/** Told of the result on the main thread; after a failure onLoaded gets TrackInfo2.empty(). */
	public interface LoadListener {
		void onLoaded(TrackInfo2 info);

		/** html is the stream address whose status could not be had; code -1 and -3 mean a bad page. */
		default void onLoadFailed(String html, int code) {
		}
	}

	static final int ERROR_BAD_PAGE = -1;
	static final int ERROR_UNREACHABLE = -2;
	static final int ERROR_TOO_FEW_FIELDS = -3;

	private final LoadListener listener;
	private String url;
	private int error;

	public ItemLoader(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The status page answers browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, n);
				}
			} finally {
				connection.disconnect();
			}
			String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				error = ERROR_TOO_FEW_FIELDS;
				return null;
			}
			TrackInfo2 info = new TrackInfo2(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			error = ERROR_BAD_PAGE;
		} catch (IOException e) {
			error = ERROR_UNREACHABLE;
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (null == info) {
			listener.onLoadFailed(url, error);
			info = TrackInfo2.empty();
		}
		listener.onLoaded(info);
	}
}
