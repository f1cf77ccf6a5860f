/*
 * Robolectric tests of the audio cache: downloads through FileDownloader, deletion, saving and
 * reloading or merging the cache map, cancelling downloads and updates, and AudioCacheMap's
 * capacity and status reports. A local HTTP server serves fixed bytes, and a recorder keeps every
 * matching local broadcast as its action with the package prefix stripped. The cache service only
 * queues IntentService requests, so runStarted pops each one and runs its handler on the test
 * thread, then idles the main looper to deliver broadcasts. Tests read results in that order:
 * start, runStarted, then check actions and files.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev804224.app945856.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The package prefix of every action and extra name; the recorder strips it so checks use
     * short names.
     */
    static final String P = "com.mivorio.dev804224.app945856.";
    /**
     * The body the server serves for every path; the test checks stored files byte for byte
     * against it.
     */
    static final byte[] AUDIO = "ID3 served audio bytes".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> actions = new ArrayList<>();
    /**
     * Counted down once the slow path has sent its first bytes, so a test can act while that
     * download is mid-stream.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow response until counted down; teardown also counts it down so a blocked server
     * thread is let go.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    final List<Service> services = new ArrayList<>();
    BroadcastReceiver recorder;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted external storage; one test unmounts it to see a request that
        // queues nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their work is done when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path starting with "/page" is served as HTML, which the downloader refuses as
            // audio.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // "/missing" paths answer 404 but still send the body, so an error must come from the
            // status, not from an empty response.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 4 bytes go out before the slow path pauses, so a download is really
                // under way when the cancel arrives.
                out.write(AUDIO, 0, 4);
                if (path.startsWith("/slow")) {
                    out.flush();
                    requested.countDown();
                    release.await();
                }
                out.write(AUDIO, 4, AUDIO.length - 4);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // e.g. P + "AudioCache.broadcast.SAVED" is recorded as
                // "AudioCache.broadcast.SAVED".
                actions.add(intent.getAction().replace(P, ""));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.CANCELLED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"}) {
            filter.addAction(P + action);
        }
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = cacheService();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: its receivers go with the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroying every service a test created stops their worker threads from running into the
        // next test.
        for (Service started : services) {
            started.onDestroy();
        }
        release.countDown();
        server.stop(0);
    }

    AudioCacheService cacheService() {
        // Each service created is tracked so teardown can destroy it.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(created);
        return created;
    }

    /** Runs the request the cache service last started, as the system would, and delivers its broadcasts. */
    <T extends android.app.IntentService> void runStarted(Class<T> type) throws Exception {
        // Takes the oldest start request not yet taken and checks it went to the expected service.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), request.getComponent().getClassName());
        T started = Robolectric.buildService(type, request).create().get();
        services.add(started);
        // onHandleIntent is protected, so it is called by reflection; it then runs synchronously
        // instead of on the service's worker thread.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, request);
        // Local broadcasts are delivered through the main looper, so idling it is what fills
        // actions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void start(Service target, String action, String extra, String value) {
        // Extras use the naming P + "extra." + name, e.g. "FROM_URI" becomes P + "extra.FROM_URI".
        target.onStartCommand(new Intent(P + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    String download(String path) throws Exception {
        start(service, "AudioCache.action.DOWNLOAD", "FROM_URI", base + path);
        runStarted(FileDownloader.class);
        return base + path;
    }

    @Test
    public void downloadStoresServedBytesAndPlays() throws Exception {
        // The autoplay intent is a broadcast with action "play", checked at the end of this test.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String uri = base + "/song.mp3";
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        runStarted(FileDownloader.class);

        assertTrue(actions.containsAll(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED")));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.getFilePath(uri).startsWith(service.getCacheDirectory()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        // Once the download ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay intent is the first broadcast the application sent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    /** A request that queues nothing, for a file already there or with no storage, leaves no download notification. */
    @Test
    public void downloadThatQueuesNothingLeavesTheForeground() throws Exception {
        // The first request downloads the file, so the repeat below finds it cached and queues
        // nothing.
        String uri = download("/song.mp3");
        start(service, "AudioCache.action.DOWNLOAD", "FROM_URI", uri);
        assertTrue(shadowOf(service).isForegroundStopped());
        // With storage unmounted a new uri cannot be queued either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start(service, "AudioCache.action.DOWNLOAD", "FROM_URI", base + "/other.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingOrRefusedDownloadIsAnError() throws Exception {
        // Both a 404 and an HTML answer must end as ERROR with neither the file nor its temporary
        // file left.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            actions.clear();
            String uri = download(path);
            assertTrue(actions.contains("AudioCache.broadcast.ERROR") && !actions.contains("FileDownloader.broadcast.DOWNLOADED"));
            assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists() || new File(service.getTempFilePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("/gone.mp3");
        String path = service.getFilePath(uri);
        start(service, "AudioCache.action.DELETE", "FROM_URI", uri);
        // Idling delivers the DELETED broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists() || service.isCached(uri));
        assertTrue(actions.contains("AudioCache.broadcast.DELETED"));
    }

    void save(String filename) throws Exception {
        // One queued and one cached entry, so the reload can show both kinds survive the file.
        service.setItemStatus("u1", CacheState.QUEUED);
        service.setItemCached("u2", true);
        start(service, "AudioCache.action.SAVE_CACHE", "FILENAME", filename);
        runStarted(AudioCacheSaver.class);
        // A later run of the app knows the map only from its file.
        service.onDestroy();
        services.remove(service);
        AudioCacheService.putCacheMap(filename, null);
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        save("saved.dat");
        AudioCacheService next = cacheService();
        // Choosing the saved file as the current cache queues an AudioCacheLoader, run next.
        next.setCurrentCache("saved.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals(CacheState.QUEUED, next.getCacheItem("u1").state);
        assertTrue(next.isCached("u2"));
        // The recorded actions are exactly these two, in this order.
        assertEquals(Arrays.asList("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"), actions);
    }

    @Test
    public void mergeCacheMergesAndDeletesTheFile() throws Exception {
        save("screen_cache.dat");
        AudioCacheService next = cacheService();
        // An entry made before the merge keeps its state, while entries from the file are added.
        next.setItemStatus("u3", CacheState.PLAYING);
        next.mergeCache("screen_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertTrue(next.isCached("u2"));
        assertEquals(CacheState.PLAYING, next.getCacheItem("u3").state);
        // A merged file is deleted once read.
        assertFalse(app.getFileStreamPath("screen_cache.dat").exists());
    }

    Intent downloadRequest(String uri, File to) {
        // Builds a FileDownloader request directly, without the cache service.
        return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri).putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
    }

    /** A cancel ends the download in hand alone: the one queued behind it still comes. */
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        File to = new File(app.getCacheDir(), "slow.mp3"), queued = new File(app.getCacheDir(), "queued.mp3");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(downloadRequest(uri, to), 0, 1);
        // A second request queued behind the slow one, so the test can show a cancel does not
        // clear the queue.
        downloader.onStartCommand(downloadRequest(base + "/queued.mp3", queued), 0, 2);
        // Waits until the slow download has its first bytes.
        requested.await();
        // The cancel arrives as start id 3 while request 1 is still running.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri), 0, 3);
        // The service must not stop itself on the cancel, since request 2 is still waiting.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        release.countDown();
        // Polls for up to about 5 seconds until the service stops itself with id 3, meaning every
        // request has been handled.
        for (int i = 0; i < 500 && shadowOf(downloader).getStopSelfId() != 3; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(actions.contains("FileDownloader.broadcast.ERROR"));
        // Exactly one DOWNLOADED, the queued file's, and none for the cancelled one.
        assertEquals(1, Collections.frequency(actions, "FileDownloader.broadcast.DOWNLOADED"));
        // The cancelled download leaves neither its target nor its ".tmp" file.
        assertFalse(to.exists() || new File(to.getPath() + ".tmp").exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(queued.toPath()));
    }

    /** An updater whose save is under way when a cancel comes and the system ends the service. */
    public static class UpdaterCancelledWhileSaving extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            FileOutputStream out = super.openFileOutput(name, mode);
            onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
            onDestroy();
            return out;
        }
    }

    @Test
    public void updaterCancelledWhileSavingReportsIt() throws Exception {
        Intent request = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(P + "extra.KEY", base + "/song.mp3").putExtra(P + "extra.PATH", "/cache/song.mp3");
        UpdaterCancelledWhileSaving updater = Robolectric.buildService(UpdaterCancelledWhileSaving.class, request).create().get();
        // The handler runs on the test thread, so the cancel and destroy happen inside this call.
        updater.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions.contains("AudioCacheUpdater.broadcast.CANCELLED"));
        // The cancelled save leaves no cache file behind.
        assertFalse(app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void mapKeepsItsCapacityAndReportsStatusChanges() throws Exception {
        List<String> events = new ArrayList<>();
        // A map holding at most 2 entries, whose deletion listener records each removal.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> events.add("deleted " + uri + " " + deleted));
        map.statusListener = (key, status) -> events.add(key + " " + status);
        // Entry "a" gets a real file so its deletion can be checked on disk.
        String path = map.createFilePath("a");
        new File(map.getDirectory()).mkdirs();
        new File(path).createNewFile();
        map.setFilePath("a", path);
        // Marking "a" cached records no status event; only b and c appear below.
        map.setCached("a", true);
        map.setStatus("b", CacheState.QUEUED);
        // Setting the same status twice is reported once.
        map.setStatus("b", CacheState.QUEUED);
        // A third entry exceeds the capacity of 2, so "a", the oldest, is dropped and its file
        // deleted.
        map.setProgressAndStatus("c", 10, CacheState.DOWNLOADING);
        // The events are read after idling the main looper, and they come in this order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b QUEUED", "c DOWNLOADING", "deleted a true"), events);
        assertFalse(map.contains("a") || new File(path).exists());
    }
}
