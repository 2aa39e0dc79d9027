/*
 * Downloads one URL per queued intent to a file on the service's worker thread and reports each
 * stage to in-process receivers as local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR
 * or CANCELLED. onHandleIntent reads the request extras and calls downloadFile, which resolves the
 * target file, holds a Wi-Fi lock and passes the connection and a BroadcastProgressListener to
 * HttpDownloads. Cancel intents act at once in onStartCommand on the main thread by raising the
 * volatile cancelled flags, which the running download sees through onProgress. Each broadcast
 * repeats the request's own extras so a receiver can match it to its request.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast helper needs it to be non-null.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * fromUri and timestamp describe the request now in onHandleIntent; onStartCommand reads them
     * from the main thread to decide whether a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy read it to mark the
     * running download as cancelled.
     */
    BroadcastProgressListener progressListener;

    /**
     * Turns HttpDownloads callbacks into PROGRESS broadcasts and hands cancellation back to the
     * caller through the value onProgress returns.
     */
    private final class BroadcastProgressListener implements HttpDownloads.DownloadListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Written from other threads on cancel; once it is true, no further PROGRESS broadcasts
         * are sent.
         */
        boolean cancelled;

        BroadcastProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2 MB: a 100 MB file gives 5 MB, while a
            // 10 MB file gives 0.5 MB, so 2 MB is used; before setTotalBytes runs, totalBytes is 0
            // and the result is 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 2MB
        }

        @Override
        public final void setTotalBytes(long value) {
            totalBytes = value;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            // True tells HttpDownloads that this download has been cancelled.
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that an active download sees the cancel on its next onProgress
        // call.
        cancelled = true;
        BroadcastProgressListener listener = progressListener;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev381207.app648057.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return; // handled in onStartCommand; queued only so the start ids stay in order
        // Reset for each request, so a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.mivorio.dev381207.app648057.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.OVERWRITE", true);

        // If the source URI or the target path is missing, nothing is downloaded and an ERROR
        // carrying the invalid-parameters message is broadcast.
        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel takes priority over a returned file; a null file means downloadFile has
            // already broadcast the error.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
            else if (toFile != null)
                broadcastResponse(fromUri, toFile.getAbsolutePath(), intent);
        } else
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev381207.app648057.FileDownloader.action.CANCEL")) {
                String croppedUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it.
                boolean notStale = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A cancel without FROM_URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the current fromUri and not be stale. For example, with a
                // current timestamp of 500, a cancel stamped 400 is ignored, while 0 on either
                // side always passes.
                if (croppedUri == null || croppedUri.length() > 0 && croppedUri.equals(fromUri) && notStale) {
                    cancelled = true;
                    BroadcastProgressListener listener = progressListener;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // The service keeps running so that queued requests are still handled.
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the target file, or the existing file when overwrite is false and it exists, or null
     * after an IOException, in which case ERROR has already been broadcast.
     */
    private File downloadFile(String spec, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File toFile = null;
        if (spec != null && toPath != null) {
            toFile = new File(toPath);
            // A directory target gets a filename guessed from the URL, so a URL ending in
            // report.pdf is saved as report.pdf inside that directory.
            if(toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(spec, null, null);
                if(filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, filename);
            }
            // The existing file is kept without any network access, and onHandleIntent then
            // broadcasts DOWNLOADED for it.
            if (!overwrite && toFile.exists())
                return toFile;
            WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
            if (lock != null) {
                // Because the lock is not reference counted, the single release in finally frees
                // it.
                lock.setReferenceCounted(false);
                // If acquiring throws UnsupportedOperationException, the download goes ahead
                // without the lock.
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                String absPath = toFile.getAbsolutePath();
                broadcastDownloading(spec, absPath, requestIntent);
                // A new listener is created per download with a copy of the request intent, and it
                // is stored in the field so the cancel paths can reach it.
                progressListener = new BroadcastProgressListener(spec, new Intent(requestIntent));
                if (spec == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection connection = HttpDownloads.openConnection(spec, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A rejected content type is raised as a FileNotFoundException, an
                    // IOException, so it takes the same error path as network failures.
                    if (unacceptableMimeTypes != null
                            && HttpDownloads.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");
                    HttpDownloads.downloadToFile(connection, toFile, progressListener);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Null tells onHandleIntent not to broadcast DOWNLOADED.
                toFile = null;
                broadcastError(spec, e.getMessage(), requestIntent);
            } finally {
                // Released only if held, since acquiring may have failed.
                if (lock != null && lock.isHeld())
                    lock.release();
            }
        }
        return toFile;
    }

    /**
     * Each helper starts from the request's extras and then writes FROM_URI and its own keys over
     * them, so a receiver gets the request data plus the outcome.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TO_PATH is the resolved absolute path, which differs from the requested one when that was a
     * directory.
     */
    private void broadcastResponse(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the download thread via onProgress; TOTAL_BYTES is whatever setTotalBytes last
     * stored, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage is null when the exception carried no message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For one download this can be sent twice: once from onStartCommand and again from
     * onHandleIntent when the download returns.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

}
