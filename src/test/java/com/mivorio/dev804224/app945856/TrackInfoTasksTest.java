/*
 * Runs the track-info tasks against a local HttpServer and Robolectric's metadata shadow.
 * AudioLoader turns a stream URL into figures read from that server's 7.html page, and
 * FileMetadataTask reads a file's tags. Both hand an AudioInfo to a listener or handler that
 * stores it in loaded, which the test then reads. The run helper waits for each task's background
 * result and then idles the main looper, so the callbacks have fired before any assertion runs.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String base;
    /**
     * This is a one-element array so that the anonymous handler and listeners can store the last
     * delivered result for the test to read.
     */
    private final AudioInfo[] loaded = new AudioInfo[1];
    private final TrackInfoTaskHandler handler = new TrackInfoTaskHandler() {
        @Override
        public void onTrackInfoLoaded(AudioInfo info) {
            loaded[0] = info;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /7.html answers 200, and every other path gets a 404 page. Going by the
            // assertions, the body's first six numbers are current listeners, status, peak, max,
            // unique listeners and bitrate. The rest, comma included, becomes the song title with
            // &amp; decoded.
            byte[] page = (path.equals("/7.html")
                    ? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,9,100,2,128,Band &amp; Co - Song, live</body></html>"
                    : "<html><body>not found</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.equals("/7.html") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void run(AsyncTask<String, Void, AudioInfo> task, String arg) throws Exception {
        // get waits at most 10 seconds, so a stuck request fails with a timeout instead of hanging
        // the run.
        task.execute(arg).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamFiguresComeFromTheServers7Html() throws Exception {
        run(new AudioLoader(new AudioLoader.LoadListener() {
            @Override
            public void onLoaded(AudioInfo info) {
                loaded[0] = info;
            }

            @Override
            public void onError(String message, int code) {
            }
        }), base + "/;stream.mp3");
        AudioInfo info = loaded[0];
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band & Co - Song, live", info.getSongTitle());
    }

    @Test
    public void failuresGiveTheStreamUrlAndACode() throws Exception {
        final String[] error = new String[1];
        AudioLoader.LoadListener listener = new AudioLoader.LoadListener() {
            @Override
            public void onLoaded(AudioInfo info) {
                error[0] = "loaded";
            }

            @Override
            public void onError(String message, int code) {
                error[0] = code + " " + message;
            }
        };
        // A page without the figures parses to null.
        assertEquals(null, AudioInfo.parse("<html><body>not found</body></html>"));
        server.removeContext("/");
        server.createContext("/", exchange -> {
            // A 404 with no body is reported as code -1. After server.stop(0) the connection
            // itself fails, which is reported as -2. In both cases the message is the stream URL.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        run(new AudioLoader(listener), base + "/stream");
        assertEquals("-1 " + base + "/stream", error[0]);
        server.stop(0);
        run(new AudioLoader(listener), base + "/stream");
        assertEquals("-2 " + base + "/stream", error[0]);
    }

    @Test
    public void fileTagsGiveTitleAndBitrate() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/tagged.mp3"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        // The bitrate tag is given in bits per second, and 192000 must come back as 192.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/tagged.mp3"),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        run(new FileMetadataTask(handler), "/music/tagged.mp3");
        assertEquals("Tagged", loaded[0].getSongTitle());
        assertEquals(192, loaded[0].bitrate);
        run(new FileMetadataTask(handler), "/music/untagged.mp3");
        // A file with no tags yields the shared AudioInfo.empty() instance itself, which is
        // checked by identity rather than by equality.
        assertSame(AudioInfo.empty(), loaded[0]);
        // An artist alone still reaches the details.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/artist.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        run(new FileMetadataTask(handler), "/music/artist.mp3");
        assertEquals("Band", loaded[0].tags.artist);
    }
}
