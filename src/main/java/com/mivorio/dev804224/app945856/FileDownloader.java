/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. A start intent carries the source uri, target path and options.
 * onHandleIntent stores the uri and timestamp in shared volatile fields, and downloadFile resolves
 * the target file, holds a WiFi lock, announces DOWNLOADING and hands the transfer to
 * ChunkedDownloader with a BroadcastProgressListener that sends PROGRESS events. Cancel intents
 * are handled on the main thread in onStartCommand, which sets the shared cancel flags when the
 * uri and timestamp match the current download. Each broadcast copies the extras of the intent
 * behind it, then sets the uri and event fields on top.
 */
package com.mivorio.dev804224.app945856;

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

	// Broadcasted notifications
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev804224.app945856.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev804224.app945856.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev804224.app945856.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev804224.app945856.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev804224.app945856.FileDownloader.broadcast.PROGRESS";

    // Actions
    private static final String ACTION_CANCEL = "com.mivorio.dev804224.app945856.FileDownloader.action.CANCEL";

    // Extras names
    public static final String EXTRA_FROM_URI = "com.mivorio.dev804224.app945856.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev804224.app945856.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev804224.app945856.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev804224.app945856.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev804224.app945856.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev804224.app945856.extra.ERROR_MESSAGE";
    /**
     * Callers set this on start and cancel intents, and a value of 0 on either side turns off the
     * age check in onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev804224.app945856.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev804224.app945856.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev804224.app945856.extra.TOTAL_BYTES";

    /**
     * This is written on the worker thread by onHandleIntent and on the main thread by
     * onStartCommand and onDestroy, which is why these fields are volatile.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;
    LocalBroadcastManager broadcaster;
    /**
     * Replaced for each download so a cancel can reach the running transfer, and it is not cleared
     * when a download ends.
     */
    volatile BroadcastProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can use it, and the
        // broadcasts stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still running on the worker thread sees the stop.
        cancelled = true;
        if(progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String eventUri = intent.getStringExtra(EXTRA_FROM_URI);
                long eventTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean acceptableTimestamp = true;
                // An older cancel is ignored: with a current timestamp of 2000, a cancel stamped
                // 1500 is rejected, while one stamped 2500 or 0 is accepted.
                if(eventTimestamp != 0 && timestamp != 0 && (eventTimestamp < timestamp)){
                    acceptableTimestamp = false;
                }
                // null uri, or current uri matches event uri
                if(eventUri == null || (eventUri.length() > 0 && eventUri.equals(fromUri) && acceptableTimestamp)){
                    // The field is read by onHandleIntent after downloadFile returns, and the
                    // listener flag is what onProgress reports during the transfer.
                    cancelled = true;
                    if(progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        // A cancel is queued too, so the queue stops the service once it is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already acted on in onStartCommand, so here they only pass through the
        // queue.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in fields so onStartCommand can match cancel requests against the download in
        // progress. A cancel of an earlier download does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true); // default overwrite existing file
        // If the source or target is missing, the run ends with an ERROR broadcast and no
        // DOWNLOADING one is sent.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // This check comes before the null test, so a cancelled run sends CANCELLED even if a file
        // came back, and after an IOException it follows the ERROR broadcast.
        if(cancelled){
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result means downloadFile has already broadcast the error.
        if(downloadedFile != null) broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        // A directory target gets a name guessed from the uri, so the directory /sdcard/Download
        // and a uri ending in report.pdf give /sdcard/Download/report.pdf.
        if(toFile.isDirectory()){
            //noinspection ConstantConditions
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file is returned as is, with no WiFi lock and no
        // DOWNLOADING broadcast, and onHandleIntent then reports it as DOWNLOADED.
        if(!overwrite && toFile.exists()) return toFile;
        // keep the WiFi radio awake while downloading
        WifiManager.WifiLock wifiLock = null;
        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if(wifiLock != null){
                // Because the lock is not reference counted, the single release in finally frees
                // it however many acquires happened.
                wifiLock.setReferenceCounted(false);
                try{
                    wifiLock.acquire();
                }catch (UnsupportedOperationException exception){
                    // If the lock cannot be taken, the failure is logged and the download goes on
                    // without it.
                    exception.printStackTrace();
                }
            }
            String toAbsolutePath = toFile.getAbsolutePath();
            Intent startIntent = new Intent();
            startIntent.setAction(BROADCAST_DOWNLOADING);
            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras are copied first, so the uri and absolute target path put after
            // them win over any caller values with the same keys.
            if(intent != null) startIntent.putExtras(intent.getExtras());
            startIntent.putExtra(EXTRA_FROM_URI, fromUri);
            startIntent.putExtra(EXTRA_TO_PATH, toAbsolutePath);
            broadcaster.sendBroadcast(startIntent);
            // The listener gets a copy of the start intent, so its extras travel with every
            // PROGRESS event.
            progressListener = new BroadcastProgressListener(fromUri, new Intent(intent));
            // A cancel that came before the listener existed still stops this download.
            if (cancelled) progressListener.cancelled = true;
            // Only IOException is turned into an ERROR broadcast below, and other exceptions pass
            // up out of onHandleIntent.
            ChunkedDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException error) {
            error.printStackTrace();
            broadcastError(fromUri, error.getMessage(), intent);
        } finally{
            // The lock is released after success, error and exception alike.
            if(wifiLock != null && wifiLock.isHeld()){
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Called from onStartCommand with the cancel intent and from onHandleIntent with the start
     * intent, so the copied extras depend on the caller.
     */
    private void broadcastCancelled(String uri, Intent intent){
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcaster.sendBroadcast(cancelledIntent);
    }

    /**
     * Used for bad parameters and for IOExceptions, and the message is null when the exception
     * carried none.
     */
    private void broadcastError(String uri, String message, Intent intent){
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, uri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(errorIntent);
    }

    private void broadcastDownloaded(String uri, String absolutePath, Intent intent){
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_DOWNLOADED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) doneIntent.putExtras(intent.getExtras());
        doneIntent.putExtra(EXTRA_FROM_URI, uri);
        doneIntent.putExtra(EXTRA_TO_PATH, absolutePath);
        broadcaster.sendBroadcast(doneIntent);
    }

    /**
     * Turns ChunkedDownloader progress callbacks into PROGRESS broadcasts and holds the cancel
     * flag for one download.
     */
    final class BroadcastProgressListener implements ChunkedDownloader.ProgressListener {

        private String fromUri;
        private Intent intent;
        /**
         * This stays 0 until setTotalBytes is called, which leaves the step at the 2MB floor.
         */
        private long totalBytes;
        volatile boolean cancelled;

        BroadcastProgressListener(String uri, Intent intent) {
            this.fromUri = uri;
            this.intent = intent;
        }

        @Override
        public final int getProgressStep() {
            // For a 100MB file, 5% is 5242880 bytes, which beats the floor, while for 10MB, 5% is
            // about 0.5MB, so 2097152 bytes is used.
            return Math.max((int)(totalBytes * 0.05), 1048576 * 2); // 5% or 2MB, whichever is larger
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent != null) progressIntent.putExtras(intent.getExtras());
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcaster.sendBroadcast(progressIntent);
            }
            // Returns the cancel flag, set from onStartCommand or onDestroy, to the caller of
            // onProgress.
            return cancelled;
        }
    }
}
