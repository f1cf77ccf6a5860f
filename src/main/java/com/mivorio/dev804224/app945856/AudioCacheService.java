/*
 * Keeps a size-limited map from audio URIs to cached files. It drives downloads, saves and loads
 * of that map through separate worker services and relays their results to local broadcast
 * listeners. Requests arrive as start intents in onStartCommand or as direct calls through the
 * binder. They fan out as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, whose result broadcasts come back to the four inner receivers registered in
 * onCreate. The current map and its key are shared by all handlers, and a static registry keyed by
 * cache filename holds maps for the saver and for later switches. Downloads hold a foreground
 * notification counted by activeDownloads and released at zero, when a due save is also started.
 */
package com.mivorio.dev804224.app945856;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev804224.app945856.AudioCacheMap.MapDeleteListener;
import com.mivorio.dev804224.app945856.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Obtained in onCreate. It is used both to register the four result receivers and to send
     * every outgoing broadcast, so all traffic stays inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and nulls the field, so a non-null field means the receiver is
     * registered.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Counts download requests that took the foreground notification. It is incremented in
     * startDownloadForeground and decremented by done, cancel and error results or by a request
     * that queues nothing, and is clamped so it never goes below zero. The foreground state is
     * dropped when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Optional in-process observer; when non-null, cacheStatusListener hands it each status change
     * after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener statusListener;
    /**
     * Filename of the cache that cacheMap belongs to; empty until a cache is chosen. It is the
     * default filename for SAVE_CACHE and LOAD_CACHE. It is also attached to each download intent
     * so results can later be matched against the cache that was current when they were requested.
     */
    private String currentCacheKey = "";
    /**
     * Filename of the save now in flight, or empty. startSaving refuses a second save of the same
     * name, and AudioCacheSaverReceiver only acts on results whose filename equals it, clearing it
     * afterwards.
     */
    private String savingFilename;
    /**
     * Filename of the load now in flight, or empty. startLoading refuses duplicates of it, and the
     * CANCELLED, FILE_NOT_FOUND and ERROR loader results are only acted on when they carry this
     * name.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to finish. Each saver result starts it and clears it,
     * and startLoading clears it when that same name is loaded directly.
     */
    private String queuedLoadFilename = "";
    /**
     * Static, so it is shared by every instance and outlives a destroyed service; created lazily
     * as a ConcurrentHashMap mapping cache filename to its map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Built once and reused; each build only overwrites the fields set at that call, so content
     * text and progress from a PROGRESS update carry over into later builds unless reset.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs handed to FileDownloader or reported as downloading whose result has not yet arrived.
     * It is set back to null whenever the last entry is removed, so null and empty mean the same
     * thing here.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped on every item status change and after loads. Compared with lastSaveTime by isSaveDue
     * to decide whether the map has unsaved changes.
     */
    private long lastAccessTime;
    /**
     * Stamped only when AudioCacheSaverReceiver gets SAVED for the save in flight; cancelled or
     * failed saves leave it unchanged, so the map stays due for saving.
     */
    private long lastSaveTime;

    /**
     * Capacity given to every AudioCacheMap this service creates, both in field setup and when
     * switching to a cache that has no registered map.
     */
    static int getDefaultMaxSize() {
        return 1024;
    }

    /**
     * Attached to every map this service adopts, so deletions the map performs on its own are
     * reported: success becomes a DELETED broadcast carrying URI and path, failure an ERROR
     * broadcast with a localized message naming the path.
     */
    private MapDeleteListener deleteListener = new MapDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                // successfully deleted
                broadcastDeleted(fromUri, toPath);
            }
            else {
                // failed to delete
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created at field setup so the public accessors have a map before onCreate runs. onCreate
     * replaces it if it is null or the EMPTY sentinel, switchCache and a merge-load replace it,
     * and onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultMaxSize(), deleteListener);
    /**
     * Every status change stamps lastAccessTime first, which makes isSaveDue true until the next
     * SAVED result. It then broadcasts STATUS_CHANGE and finally informs the optional external
     * listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState status) {
            lastAccessTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sets up the notification channel, makes sure a usable map is current with its status
     * listener attached, and registers one receiver per worker service for that worker's result
     * actions.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Channels exist only from Android O; the id "audio_cache" must match the one used by
        // getNotificationBuilder. Low importance, secret on the lock screen and no badge, lights
        // or vibration keep the download notification quiet.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guards against a map that was dropped or set to the shared EMPTY sentinel, so later
        // setStatus and merge calls work on a real map of the default size.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultMaxSize(), deleteListener);
        }
        // Attaching the listener here means status changes on the initial map are already
        // timestamped and broadcast.
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app945856.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev804224.app945856.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev804224.app945856.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev804224.app945856.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app945856.FileDownloader.broadcast.ERROR");
            // LocalBroadcastManager matches an intent only if every category it carries is in the
            // filter, so adding DEFAULT lets results sent with that category through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app945856.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev804224.app945856.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app945856.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting empty lets the first save of any name pass startSaving's duplicate
                // check.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app945856.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev804224.app945856.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev804224.app945856.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app945856.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting empty lets the first load of any name pass startLoading's duplicate
                // check.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app945856.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev804224.app945856.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev804224.app945856.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Returns a binder wrapping this service, so bound clients call the public methods such as
     * download and setCurrentCache directly instead of sending intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only serve to start the service, and
     * unknown actions are ignored. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev804224.app945856.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev804224.app945856.AudioCache.action.SAVE_CACHE")) {
            // save current cache if cache has changed since last save
            // if forced, save the requested cache even if it hasn't changed
            String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
            // Falls back to the current cache when no filename is given; for example, with
            // currentCacheKey "library" and no FILENAME extra, the save targets "library".
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            // Defaults to false, so a plain SAVE_CACHE saves whether or not anything changed; only
            // startSaving's own guards can still drop it.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev804224.app945856.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveDue()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev804224.app945856.AudioCache.action.LOAD_CACHE")) {
            // load cache
            String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            // A null or empty filename, or one already being loaded, is ignored by startLoading.
            startLoading(filename);
        }
        else if (action.equals("com.mivorio.dev804224.app945856.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev804224.app945856.AudioCache.action.DOWNLOAD")) {
            // download specified file to cache
            String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FROM_URI");
            // These options pass straight through to downloadWithOptions; the autoplay
            // PendingIntent is only read back later, when a download completes with autoplay set.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev804224.app945856.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY_INTENT");
            downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev804224.app945856.AudioCache.action.DELETE")) {
            // delete specified file from cache
            String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FROM_URI");
            // The boolean result is dropped here; callers using intents learn the outcome only
            // through the DELETED or ERROR broadcasts.
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Each download request adds one to the count and reposts the same notification id, so several
     * concurrent downloads share one foreground notification.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Releases one request. For example, 2 becomes 1 and the service stays foreground, while 1
     * becomes 0 and stopForeground(true) also removes the notification. A count that would go
     * negative is reset to 0.
     */
    private void stopDownloadForeground() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Saves the current cache only when a status change happened after the last successful save;
     * with an empty currentCacheKey, startSaving rejects the call.
     */
    private void saveCurrentCache() {
        if (isSaveDue()) {
            startSaving(currentCacheKey, cacheMap);
        }
    }

    /**
     * Unconditional save of cacheMap under the given name, subject only to startSaving's checks.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap cacheMap) {
        // Requires a non-empty filename, a map, and no save of that same name already in flight.
        // For example, a second request for "a" while "a" is saving is dropped, but a request for
        // "b" goes ahead and takes over savingFilename.
        if (filename!= null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map is stored in the static
            // registry under that name before the saver starts.
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev804224.app945856.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat uses startForegroundService from Android O, which obliges
            // AudioCacheSaver to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for filename as an ordinary service and records it as the load in
     * flight; the result arrives at AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename) {
        // ignore duplicate requests
        if (filename!= null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev804224.app945856.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A direct load of the queued name satisfies the queue, so it is cleared to avoid
            // loading the same file twice when the save finishes.
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * A null map removes the entry and a null or empty filename is ignored. This keeps null keys
     * and values out of the ConcurrentHashMap, which rejects both.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when
     * nothing is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set; the LOADED
     * handler then folds the current map into the loaded one and deletes that file. Files already
     * marked not found, and the current cache itself, are skipped.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    // The flag is written by markNotFound after a merge finds no file or
                    // completes; once set, merge requests for that filename are skipped from then
                    // on.
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentCacheKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev804224.app945856.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev804224.app945856.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename the current cache. If no map is registered under it, a new empty map becomes
     * current at once and a load from storage is started, with its result arriving later through
     * LOADED. Otherwise the registered map adopts this service's listeners. When
     * mergePrevious is true, that map also has merge called with the outgoing map.
     */
    private void switchCache(String filename, boolean mergePrevious) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            // A cache never seen before starts as an empty map that becomes current immediately.
            // It is registered under its name so a later LOADED for this name can find it through
            // getCacheMap.
            cacheMap = new AudioCacheMap(getDefaultMaxSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
            startLoading(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // Merging is skipped when both references are the same map. It is also skipped when
            // setCurrentCache has just saved the outgoing map under its own key, since that map
            // then keeps its own entries.
            if (mergePrevious && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // The key changes last, so a LOADED result for filename arriving afterwards passes the
        // current-cache check in AudioCacheLoaderReceiver.
        currentCacheKey = filename;
    }

    /**
     * Switching to the current key does nothing. With no current key yet, the unnamed map's items
     * are merged into the chosen cache. Otherwise the outgoing map is registered and saved under
     * its old key before the switch. For example, going from "a" to "b" stores and saves "a", then
     * adopts the registered "b" map or creates one and loads it.
     */
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentCacheKey)) {
                    return;
                }
                if (currentCacheKey == null || currentCacheKey.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCacheMap(currentCacheKey, cacheMap);
                saveCache(currentCacheKey);
            }
            switchCache(filename, false);
        }
    }

    /**
     * For example, a status change at 5000 ms after a SAVED at 4000 ms makes a save due; a SAVED
     * stamped at 6000 ms clears it until the next change.
     */
    private boolean isSaveDue() {
        /* process the pending save if an item has changed state since the last save */
        return lastAccessTime > lastSaveTime;
    }

    /**
     * The set is created on first use; adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe membership test, so it is false before any download is queued and again after the
     * set has been emptied and set to null.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download without overwrite, autoplay or autoplay intent.
     */
    public final boolean download(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * Created once on first use with the "audio_cache" channel. Ongoing keeps it from being swiped
     * away, and only-alert-once stops each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached, or when a
     * download is queued. Returns false when there is no map, the URI is null or empty, or storage
     * is not writable.
     */
    public final boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before startDownloadForeground, so a duplicate request does not raise
        // activeDownloads for a download that will only report once.
        if (isPendingDownload(fromUri)) {
            // already in queue - no need to queue it again
            return true;
        }
        Notification startNotification = getNotificationBuilder()
			.setContentText("")
			.build();
        // Foreground is taken before any checks; every path that queues nothing releases it again
        // through stopDownloadForeground.
        startDownloadForeground(startNotification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Overwrite skips this check entirely. A cached entry whose file has vanished from
            // disk falls through to a fresh download.
            boolean alreadyCached = !overwrite && cacheMap.isCached(fromUri);
            if (alreadyCached) {
                // check that file exists
                String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // file already downloaded - don't download again
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    stopDownloadForeground();
                    return true;
                }
            }
            // When storage is not writable, nothing is queued and control reaches the release and
            // false return at the end.
            if (CacheSettings.isStorageWritable()) {
                // queue download
                cacheMap.setStatus(fromUri, CacheState.QUEUED);
                // ensure the directory exists
                String cacheDir = cacheMap.getDirectory();
                File cacheDirectory = new File(cacheDir);
                cacheDirectory.mkdirs();
                // The new path is stored in the map and then read back for the intent, so the
                // downloader and the map agree on where the file lands.
                String toPath = cacheMap.createFilePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev804224.app945856.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                i.putExtra("com.mivorio.dev804224.app945856.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache current now, so FileDownloaderReceiver can tell
                // whether a result belongs to the current cache even if the cache is switched
                // during the download.
                i.putExtra("com.mivorio.dev804224.app945856.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                i.putExtra("com.mivorio.dev804224.app945856.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                i.putExtra("com.mivorio.dev804224.app945856.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.mivorio.dev804224.app945856.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(i);
                // The URI joins the pending set only after the downloader starts; the raised
                // foreground count stays held until a DOWNLOADED, CANCELLED or ERROR result
                // releases it.
                addPendingDownload(fromUri);
                return true;
            }
        }

        // Reached when nothing was queued, undoing the foreground request taken above.
        stopDownloadForeground();
        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled, by sending CANCEL to
     * FileDownloader. The CANCELLED result then updates the status and releases the foreground
     * count; items in any other state are left alone.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState cacheState = cacheMap.getStatus(fromUri);
            if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev804224.app945856.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev804224.app945856.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev804224.app945856.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                startService(i);
            }
        }
    }

    /**
     * The broadcast helpers below all send through the local manager with the DEFAULT category,
     * which matches the category the receivers' filters in this file require.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a worker reports failure
     * without details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error for one URI or filename carrying a human-readable message, sent on the same ERROR
     * action as broadcastError.
     */
    final void broadcastErrorMessage(String fileUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum's name(), so receivers can turn it back into CacheState with
     * valueOf.
     */
    private void broadcastStatusChange(String fileUri, CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev804224.app945856.extra.STATUS", cacheState.name());
        intent.putExtra("com.mivorio.dev804224.app945856.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static and given a context so it can run without touching instance state; apply() writes the
     * preference asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        // remember that a cache file did not exist
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Receivers are unregistered first so no worker result changes state during teardown. Clearing
     * savingFilename lets the final save pass startSaving's duplicate check. The map is saved
     * while still referenced, and its listeners are detached because it may live on in the static
     * registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map gone, the public accessors fall back to their empty defaults.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returns true whenever a cached entry with a map, writable storage and non-empty URI was
     * found, even though the file deletion itself completes later or may fail. Returns false
     * otherwise, and does nothing.
     */
    public final boolean deleteCache(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageWritable() && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // file exists - delete it; the result goes to this map, which onDestroy may
                    // have let go of by then
                    final AudioCacheMap deletedFrom = cacheMap;
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteResult(final boolean deleted) {
                            // Only a successful delete marks the item uncached and READY and
                            // broadcasts DELETED; on failure the entry keeps its cached state and
                            // an ERROR with the path is sent.
                            if (deleted) {
                                deletedFrom.setCached(fromUri, false);
                                deletedFrom.setStatus(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    })).execute(toPath);
                }
                else {
                    // The file is already gone, so the entry is marked uncached at once and no
                    // DELETED broadcast is sent.
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * The accessors and setters from here down delegate to cacheMap and fall back to an empty
     * string, CacheItem.empty(), false or no action once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        String out = "";
        if (cacheMap != null) {
            out = cacheMap.getDirectory();
        }
        return out;
    }

    public final CacheItem getCacheItem(String fromUri) {
        CacheItem out;
        if (cacheMap != null) {
            out = cacheMap.getItem(fromUri);
        }
        else {
            out = CacheItem.empty();
        }
        return out;
    }

    /**
     * Answers from cacheMap.contains, that is whether the map holds an entry for the URI, not from
     * the pending download set.
     */
    public final boolean isDownloading(String fromUri) {
        boolean out = false;
        if (cacheMap != null) {
            out = cacheMap.contains(fromUri);
        }
        return out;
    }

    public final boolean isCached(String fromUri) {
        boolean out = false;
        if (cacheMap != null) {
            out = cacheMap.isCached(fromUri);
        }
        return out;
    }

    public final void setItemCached(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgressAndStatus(String fromUri, int progress, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getFilePath(String fromUri) {
        String out = "";
        if (cacheMap != null) {
            out = cacheMap.getFilePath(fromUri);
        }
        return out;
    }

    public final String getTempFilePath(String fromUri) {
        String out = "";
        if (cacheMap != null) {
            out = cacheMap.getTempFilePath(fromUri);
        }
        return out;
    }

    /**
     * Relays FileDownloader results. Each handler acts only when the result was tagged with the
     * current cache key or its URI is in the current map. Results that were pending release one
     * share of the foreground count, and at zero a due save is started before foreground stops.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current, leaving membership in cacheMap as the only way
            // such a result is handled.
            boolean inCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentCacheKey);
            if ("com.mivorio.dev804224.app945856.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentCache || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.TO_PATH");
                    // change downloaded state and assign to pendingDownloads
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    // Adding the URI here means its later DOWNLOADED, CANCELLED or ERROR result is
                    // counted as pending even if the download was not queued by
                    // downloadWithOptions in this instance.
                    addPendingDownload(fromUri);
                    // relay broadcast to listeners
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev804224.app945856.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // On success the item is marked cached and DOWNLOADED, the autoplay intent fires if
            // requested, pending state and the foreground count are released, and DOWNLOADED is
            // relayed. A result tagged with another cache is also handed to AudioCacheUpdater.
            if ("com.mivorio.dev804224.app945856.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // CanceledException means the sender has been cancelled; it is
                                    // ignored, so the download still counts as finished.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Evaluated before the URI is removed from the pending set, since removal
                        // would make isPendingDownload return false.
                        boolean decreaseActive = inCurrentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Unlike stopDownloadForeground, this release starts a due save of the
                        // current cache when the count reaches zero, before foreground stops.
                        if (decreaseActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the block above: a result tagged with another cache whose
                    // URI also exists in the current map updates both.
                    if(!inCurrentCache) {
                        // update item in another cache
                        String toPath = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.TO_PATH");
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // All downloader extras are copied and then the cache filename, key
                            // and path are set explicitly. AudioCacheUpdater's SAVED, CANCELLED or
                            // ERROR result returns to AudioCacheUpdaterReceiver.
                            Intent i = new Intent("com.mivorio.dev804224.app945856.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.mivorio.dev804224.app945856.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            i.putExtra("com.mivorio.dev804224.app945856.extra.KEY", fromUri);
                            i.putExtra("com.mivorio.dev804224.app945856.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            // Shows the download's file name and byte counts in the shared notification. Missing
            // byte extras default to 0, which shows an empty bar.
            if ("com.mivorio.dev804224.app945856.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentCache || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev804224.app945856.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev804224.app945856.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.TO_PATH");
                    String filename = "";
                    // Keeps the text after the last separator; for example "/files/cache/abc.mp3"
                    // becomes "abc.mp3". A backslash is tried only when no slash exists, and a
                    // path with neither is shown whole.
                    if (toPath != null) {
                        // extract just the filename part of toPath
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = toPath.substring(slash + 1);
                        }
                        else {
                            filename  = toPath;
                        }
                    }
	                Notification progressNotification = getNotificationBuilder()
			                .setContentText(filename)
			                .setProgress((int) totalBytes, (int) progressBytes, false)
			                .build();
                    // Re-notifying with the foreground id updates the existing notification rather
                    // than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            // Marks the item CANCELLED and, if it counted toward the foreground, removes it from
            // pending and releases one share.
            if ("com.mivorio.dev804224.app945856.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    if (inCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR, relays the worker's message if one was given or a generic
            // error otherwise, then releases pending state as for cancellation.
            if ("com.mivorio.dev804224.app945856.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (inCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev804224.app945856.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev804224.app945856.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (inCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the save in flight. Each result clears savingFilename and
     * starts any queued load. Only SAVED stamps lastSaveTime, so a cancelled or failed save leaves
     * the map due for saving.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev804224.app945856.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
                // Results for a name other than savingFilename, such as an earlier save that a
                // later one replaced, are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev804224.app945856.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev804224.app945856.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The queued load waits until the save is done, so the file it reads reflects
                    // the finished save.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev804224.app945856.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev804224.app945856.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A merge-load folds the current map into the loaded one and deletes
     * that file. A plain load is adopted only if its filename is still the current key. Failures
     * are reported only for the load in flight, and merge failures are not reported.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev804224.app945856.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev804224.app945856.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the current cache into itself is ignored here, matching the
                        // check in mergeCache.
                        if (!filename.equals(currentCacheKey)) {
                            AudioCacheMap mergedCacheMap = getCacheMap(filename);
                            if (mergedCacheMap != null) {
                                mergedCacheMap.deleteListener = deleteListener;
                                mergedCacheMap.statusListener = cacheStatusListener;
                                // Items of the current map are merged into the loaded map, which
                                // then becomes current and is re-registered under the current key,
                                // not under the merged file's name.
                                if (mergedCacheMap != cacheMap && cacheMap != null) {
                                    mergedCacheMap.merge(cacheMap);
                                }
                                cacheMap = mergedCacheMap;
                                putCacheMap(currentCacheKey, cacheMap);
                                // now delete cache file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted because its contents now
                                // live in the current map, and the delete result is not used.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            // result is ignored
                                        }
                                    })).execute(path);
                                }
                                // Marked not found and dropped from the registry so later
                                // mergeCache calls for this filename are skipped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping access time makes the merged map due for saving under
                                // the current key.
                                lastAccessTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentCacheKey)) {
                        // switchCache now finds the registered map for this name. If the registry
                        // holds a different map from the placeholder made when the load started,
                        // the placeholder's items are merged into it. If both are the same map,
                        // nothing is merged.
                        switchCache(filename, true);
                        if(filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        // Stamped so the adopted map counts as changed and a later
                        // saveCurrentCache writes it back.
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            // Cancellation is reported only for the load in flight, which is then cleared so the
            // same name can be loaded again.
            if ("com.mivorio.dev804224.app945856.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // A missing file for a merge is remembered so mergeCache skips it next time. A missing
            // file for the load in flight is reported as a generic error.
            if ("com.mivorio.dev804224.app945856.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev804224.app945856.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.mivorio.dev804224.app945856.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.FILENAME");
                // Errors from merge-loads are dropped silently; only the load in flight reports an
                // error.
                if (!intent.getBooleanExtra("com.mivorio.dev804224.app945856.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which writes downloads into caches other than the
     * current one. Only URIs still pending release the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev804224.app945856.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY", false);
                    // The autoplay intent travels with the copied downloader extras, so playback
                    // starts only once the other cache has recorded the file.
                    if(autoplay) {
                        PendingIntent autoplayIntent =  intent.getParcelableExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Only membership in the pending set decides the release here. DOWNLOADED is
                    // relayed whether or not the URI was pending.
                    boolean decreaseActive = isPendingDownload(fromUri);
                    if (decreaseActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // A cancelled update releases pending state and the foreground count, but sends no
            // broadcast.
            if ("com.mivorio.dev804224.app945856.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A failed update releases pending state and the foreground count like a cancellation,
            // and likewise sends no ERROR broadcast.
            if ("com.mivorio.dev804224.app945856.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
