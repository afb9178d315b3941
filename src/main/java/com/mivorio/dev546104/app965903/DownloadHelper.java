package com.mivorio.dev546104.app965903;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one HTTP(S) resource to a file. The data goes to a ".part" file beside the target,
 * which takes the target's name only once the whole body has arrived, so a failed or cancelled
 * download leaves no file behind.
 */
public final class DownloadHelper {
    public interface Listener {
        /**
         * The Content-Length, or -1 when the server sends none.
         */
        void setTotalBytes(long length);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Bytes between two onProgress calls.
         */
        int getProgressInterval();
    }

    /**
     * Throws an IOException on a failed request, a response other than 2xx or a Content-Type in
     * unacceptableContentTypes. A cancel returns normally. acceptHeader and
     * unacceptableContentTypes may be null.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableContentTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableContentTypes != null
                    && unacceptableContentTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            long interval = listener.getProgressInterval();
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            return;
                        }
                    }
                }
            }
            if (listener.onProgress(bytes)) {
                return;
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
