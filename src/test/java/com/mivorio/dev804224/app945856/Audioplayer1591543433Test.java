/*
 * Checks the track info request of Audioplayer_1591543433_ae252c243b by calling showDialog(3)
 * directly. ask drops any kept details dialog, sets screen.pendingTrackInfoItem and shows the
 * request. It then waits for a view that only the expected outcome contains, or waits for nothing
 * when detailId is 0 and a toast is expected. The cases run in order: a tagged local file, a
 * missing asset, then a live stream from a local HttpServer. The server serves 7.html once and
 * answers 404 after that. The stream lookup gives figures first, then fails, then falls back to
 * lastBadStreamUrl with no request.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen Audioplayer_1591543433_ae252c243b. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591543433Test {
    private final RobolectricHost host = new RobolectricHost();
    private final Audioplayer_1591543433_ae252c243b screen =
            Robolectric.buildActivity(Audioplayer_1591543433_ae252c243b.class).setup().get();

    @After
    public void stop() {
        host.destroy();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void ask(AudioItem item, int detailId) {
        // Dialog 2 is dropped first, so each ask builds new details instead of showing ones kept
        // from the previous item.
        screen.removeDialog(2);
        screen.pendingTrackInfoItem = item;
        screen.showDialog(3);
        // A detailId of 0 means the outcome is a toast, which the caller waits for itself.
        if (detailId != 0) {
            host.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(detailId) != null);
        }
    }

    private static String detail(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * A file's tags, an unreadable asset's toast, a live stream's 7.html figures; a stream whose
     * 7.html failed shows its title and description at once, without the network.
     */
    @Test
    public void trackInfoThroughItsOwnListenersAndRunnables() throws Exception {
        DataSource tagged = DataSource.toDataSource("/music/tagged.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ask(new AudioItem("/music/tagged.mp3", "Tagged", "Notes", AudioItem.TrackType.LOCAL_FILE), R.id.artist_text);
        // Here the title shows only the item's own title, and the registered year tag fills
        // year_text with 1999.
        assertEquals("Tagged", detail(R.id.title_text));
        assertEquals("Band", detail(R.id.artist_text));
        assertEquals("Album", detail(R.id.album_text));
        assertEquals("1999", detail(R.id.year_text));
        ask(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET), 0);
        host.await(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));

        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The page is served only if the very first request asks for /7.html; any other first
            // path uses up that chance and gets a 404.
            boolean up = asked.incrementAndGet() == 1 && exchange.getRequestURI().getPath().equals("/7.html");
            byte[] page = "<html><body>3,1,9,100,2,128,Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(up ? 200 : 404, up ? page.length : -1);
            if (up) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        AudioItem live = new AudioItem(stream, "Radio", "All day", AudioItem.TrackType.LIVE_STREAM);
        try {
            ask(live, R.id.shoutcast_text);
            assertEquals("Radio\n\nSong", detail(R.id.title_text));
            assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                    detail(R.id.shoutcast_text));
            // Cleared so the toast wait below cannot match the earlier asset toast.
            ShadowToast.reset();
            ask(live, 0);
            // The second lookup gets the 404, so the screen records the stream's URL as bad and
            // toasts.
            host.await(() -> stream.equals(screen.lastBadStreamUrl));
            host.await(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
            host.run(0);
            // description_text marks the fallback, because the figures view stays hidden there.
            ask(live, R.id.description_text);
            assertEquals("Radio", detail(R.id.title_text));
            assertEquals("All day", detail(R.id.description_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            // Two requests in all: the third lookup was answered without the network.
            assertEquals(2, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
