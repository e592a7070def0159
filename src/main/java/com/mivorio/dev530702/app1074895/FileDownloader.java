/*
 * Downloads one file per start request on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING before the transfer, PROGRESS while it runs, then
 * DOWNLOADED, ERROR or CANCELLED. Cancel requests are intercepted in onStartCommand on the main
 * thread, so they take effect at once instead of waiting in the queue behind the running download.
 * The two threads share the volatile cancelled flag, the current fromUri and timestamp, and the
 * current ProgressListener, whose own flag onProgress hands back on every progress step. Every
 * broadcast copies the extras of the request that caused it, so receivers can tell downloads
 * apart.
 */
package com.mivorio.dev530702.app1074895;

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

/**
 * A service that downloads a specified file to specified path.
 */
public class FileDownloader extends IntentService {
    public static final String BASE_NAME = "com.mivorio.dev530702.app1074895.FileDownloader";
    /**
     * Broadcasts go through LocalBroadcastManager, so they are delivered only to receivers inside
     * this app's process.
     */
    public static final String ACTION_DOWNLOADING = BASE_NAME + ".broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = BASE_NAME + ".broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = BASE_NAME + ".broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = BASE_NAME + ".broadcast.ERROR";
    public static final String ACTION_CANCELLED = BASE_NAME + ".broadcast.CANCELLED";
    public static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev530702.app1074895.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev530702.app1074895.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev530702.app1074895.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev530702.app1074895.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev530702.app1074895.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev530702.app1074895.extra.TIMESTAMP";

    /**
     * These are extras the service adds to its outgoing broadcasts, as opposed to the request
     * extras above.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev530702.app1074895.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev530702.app1074895.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev530702.app1074895.extra.ERROR_MESSAGE";

    /**
     * This is set in onCreate, so it is ready before any start command or worker call uses it.
     */
    LocalBroadcastManager broadcastManager;
    volatile ProgressListener progressListener;
    /**
     * It is written on the main thread by onStartCommand and onDestroy and read on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * onHandleIntent sets this for the download in progress, so an incoming cancel can be matched
     * against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
                long intentStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel counts as fresh when either side has no stamp (0) or the cancel is no
                // older than the download. A cancel stamped 1000 against a download stamped 2000
                // is ignored, while 2000 against 1000 goes through.
                boolean isFresh = intentStamp == 0 || timestamp == 0 || intentStamp >= timestamp;
                // a-ok if not looking for particular download OR known download matches AND isn't from dated intent
                if (downloadUri == null || (downloadUri.length() > 0 && downloadUri.equals(fromUri) && isFresh)) {
                    cancelled = true;
                    if (progressListener != null) {
                        // The listener's flag is set as well, because the transfer sees
                        // cancellation only through onProgress, which reads the listener's flag
                        // rather than the service's.
                        progressListener.cancelled = true;
                    }
                    sendCancelled(fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets both flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy has nothing to do here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These are stored in fields rather than locals so onStartCommand can compare an incoming
        // cancel with the download now running.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, overwrite defaults to true.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the success path so a cancelled transfer never broadcasts DOWNLOADED,
            // even when a file was returned. onStartCommand has broadcast CANCELLED already.
            if (cancelled) {
                return;
            }
            // toFile is null after a transfer that threw. When overwrite was off and the file
            // already existed, it is that existing file, which is reported as DOWNLOADED without
            // any transfer.
            if (toFile != null) {
                String filePath = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                // The copied extras are overridden so that TO_PATH holds the resolved file, which
                // differs from the request when the request named a directory.
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // This branch runs when the source uri or the target path extra is missing, so the
            // broadcast's FROM_URI may be null.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // path is directory, so derive filename from url
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    toFile = new File(toFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off and the file present, nothing is transferred and the existing
            // file becomes the result.
            if (overwrite || !toFile.exists()) {

                // try to lock wifi while downloading
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {

                    if (wifiLock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it no matter how acquire went.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // download without the lock if it cannot be acquired
                            e.printStackTrace();
                        }
                    }

                    String filePath = toFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
                    // DOWNLOADING is sent before the listener exists, so receivers see it ahead of
                    // any PROGRESS.
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The listener gets its own copy of the request and attaches that copy's
                    // extras to every PROGRESS broadcast. It is kept in the field so
                    // onStartCommand and onDestroy can flag it.
                    progressListener = new ProgressListener(fromUri, new Intent(intent));
                    DownloadManager.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    // This is set only when download returns without throwing, and onHandleIntent
                    // still checks cancelled before reporting it.
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A transfer that fails after its cancel was reported is not an error.
                    if (!cancelled) {
                        sendError(fromUri, e.getMessage(), intent);
                    }
                } finally {
                    // isHeld covers the case where acquire threw and nothing is held.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }

            } else {
                result = toFile;
            }
        }
        return result;
    }

    /**
     * Turns transfer callbacks into broadcasts: it sizes progress steps from the total given to
     * setTotalBytes and sends PROGRESS on each onProgress call until cancelled.
     */
    final class ProgressListener implements DownloadManager.Listener {
        /**
         * It is set from the main thread by onStartCommand or onDestroy while the worker reads it,
         * hence volatile.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * The total stays zero until setTotalBytes is called.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total with a floor of 2097152. A total of 104857600 gives
            // 5242880, a total of 20971520 gives 1048576 so the floor wins, and a total still at 0
            // gives 2097152.
            return Math.max((int) (0.05 * totalBytes), 2097152); // 5% of the total, at least 2MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The flag is returned even when no broadcast is sent, so once cancelled every call
            // reports true to its caller.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    public void onDestroy() {
        // Destroying the service, including through stopSelf after a cancel, flags the running
        // transfer so it sees the cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * fromUri is the service's field at cancel time, which is null if no download has started in
     * this instance.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // A cancel-all intent may carry no extras at all.
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This runs for missing parameters and for a transfer that threw. In the second case the
     * message is the exception's, which may be null.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
