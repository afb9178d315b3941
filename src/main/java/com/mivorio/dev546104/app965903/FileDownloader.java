/*
 * An IntentService that downloads one URI per queued intent to a local file and reports each stage
 * through local broadcasts that carry the request's extras. onHandleIntent reads the request, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and calls DownloadHelper.download with
 * a ProgressListener that sends progress broadcasts. Cancel intents are handled in onStartCommand
 * on the main thread, which sets the volatile cancelled flags on the service and the current
 * listener while the worker thread downloads; onDestroy sets them too. After the download returns,
 * the service flag decides between a cancelled and a downloaded broadcast.
 */
package com.mivorio.dev546104.app965903;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /* command to cancel the current download */
    public static final String ACTION_CANCEL = "com.mivorio.dev546104.app965903.FileDownloader.action.CANCEL";

    /* download file from this URI */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app965903.extra.FROM_URI";
    /* download file to this local path */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev546104.app965903.extra.TO_PATH";
    /* expect this type of data */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev546104.app965903.extra.ACCEPT_HEADER";
    /* reject these types of data */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app965903.extra.UNACCEPTABLE_MIME_TYPES";
    /* overwrite existing file */
    public static final String EXTRA_OVERWRITE  = "com.mivorio.dev546104.app965903.extra.OVERWRITE";
    /* currently downloaded (progress) bytes */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev546104.app965903.extra.PROGRESS_BYTES";
    /* total bytes to download, if known */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev546104.app965903.extra.TOTAL_BYTES";
    /**
     * Carries either the IOException message or a resource string on BROADCAST_ERROR.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app965903.extra.ERROR_MESSAGE";

    /**
     * Read from a download request as the current download's stamp and from a cancel intent for
     * matching; 0 means absent and matches anything.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev546104.app965903.extra.TIMESTAMP";


    /* download is now in progress */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.DOWNLOADING";
    /* progress extras:  EXTRA_FROM_URI, EXTRA_PROGRESS_BYTES, EXTRA_TOTAL_BYTES  */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.PROGRESS";
    /* download is complete: EXTRA_FROM_URI, EXTRA_TO_PATH */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.DOWNLOADED";
    /* download was cancelled: EXTRA_FROM_URI */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.CANCELLED";
    /* download resulted in an error: EXTRA_FROM_URI, EXTRA_ERROR_MESSAGE */
    public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app965903.FileDownloader.broadcast.ERROR";

    /**
     * Created fresh for each download, so a cancel set on one listener never carries over to the
     * next transfer.
     */
    final class ProgressListener implements DownloadHelper.Listener {
        private long totalBytes;
        /**
         * Volatile because onStartCommand and onDestroy set it while the worker thread reads it in
         * onProgress.
         */
        volatile boolean cancelled;

        private String fromUri;
        private Intent sourceIntent;


        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long length) {
            totalBytes = length;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if(!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        /**
         * For a 100 MB total, 104857600 * .05 = 5242880 exceeds 2097152, giving 5 MB; for 10 MB,
         * 524288 is smaller, giving 2 MB.
         */
        @Override
        public final int getProgressInterval() {
            // 5% of the total size, at least 2 MB
            return (int)Math.max(totalBytes * .05, 2048 * 1024);
        }
    }

    /**
     * Reset for each request in onHandleIntent; fromUri and timestamp identify the running
     * download so onStartCommand can match cancels against it.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;


    /**
     * Kept so a cancel arriving on the main thread can reach the transfer in progress.
     */
    volatile ProgressListener listener;
    /**
     * Set in onCreate, before any intent is handled; every broadcast goes through it, so they stay
     * inside the app.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * The name given to super is used for the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }


    /**
     * Returns the target file after a download or when it already exists and overwrite is false;
     * returns null on null arguments or after broadcasting an IOException, and throws if no
     * filename can be derived.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent sourceIntent) {
        if(fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        if(toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // An existing file without overwrite is returned untouched, with no downloading broadcast,
        // and onHandleIntent still reports it as downloaded.
        if(overwrite || !toFile.exists()) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try{
                if(lock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // many times it was acquired.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, toFile.getAbsolutePath(), sourceIntent);
                listener = new ProgressListener(fromUri, new Intent(sourceIntent));
                // A cancel that arrived after onHandleIntent reset the flag but before this
                // listener existed would otherwise be lost.
                if(cancelled) {
                    listener.cancelled = true;
                }
                // Runs on the worker thread, and the file is returned even if the transfer ended
                // because of a cancel; onHandleIntent checks the flag first.
                DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableContentTypes, listener);
                return toFile;
            } catch(IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
            } finally {
                if(lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        } else {
            return toFile;
        }
        return null;
    }


    /**
     * Sends the resolved absolute path, which differs from the requested EXTRA_TO_PATH when that
     * named a directory.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast copies the request's extras first, then overwrites the keys it sets, so
        // receivers also get any extras the caller added.
        if(sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Called from ProgressListener on the worker thread, at the interval DownloadHelper uses.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running transfer sees the cancel at its next onProgress call through the listener
        // flag.
        cancelled = true;

    	/* cancel this download if in-operation */
        if(listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }


    /**
     * Runs on the single worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel reaches the queue too; it was handled in onStartCommand.
        if(ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Clears a cancel left over from an earlier request so it does not abort this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if(fromUri == null || toPath == null) {
            // fromUri may be null in this broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // Checked before the result, so a transfer that failed after a cancel sends both an error
        // and a cancelled broadcast.
        if(cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result means an error broadcast was already sent, so nothing more is reported.
        if(result != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    /**
     * Runs on the main thread before the intent is queued, which lets a cancel take effect while
     * the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel stamped 200 matches a download stamped 150, one stamped 100 does not,
                // and a 0 on either side always matches.
                boolean matched = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel with no URI stops whatever is running, an empty URI stops nothing, and
                // otherwise both the URI and the stamp must match.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matched)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                }
            }
        }

        // The cancel intent is queued as well and dropped at the start of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
