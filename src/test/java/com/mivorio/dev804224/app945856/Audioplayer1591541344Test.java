/*
 * Drives the track info request of Audioplayer_1591541344_4a7cc97d8b directly, without menus. Each
 * case sets screen.pendingTrackInfoItem, calls showDialog(3) and waits on host.await until a
 * dialog or a toast shows the outcome. Tags come from ShadowMediaMetadataRetriever for a local
 * file. Stream figures come from a local HttpServer whose first answer is a 7.html body and every
 * later one a 404. A missing asset ends in a toast. JUnit makes a new instance per test, so each
 * test gets a fresh activity, and stop() destroys the host afterwards.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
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

/** Screen Audioplayer_1591541344_4a7cc97d8b. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591541344Test {
    private final RobolectricHost host = new RobolectricHost();
    /**
     * setup() takes the activity through create, start and resume, so the screen is already
     * showing when the test body begins.
     */
    private final Audioplayer_1591541344_4a7cc97d8b screen =
            Robolectric.buildActivity(Audioplayer_1591541344_4a7cc97d8b.class).setup().get();

    @After
    public void stop() {
        host.destroy();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Passing a view that only the expected outcome contains tells which branch the screen took:
     * artist_text for a tagged file, shoutcast_text for a stream with figures, title_text for the
     * plain fallback.
     */
    private void ask(AudioItem item, int shownView) {
        screen.pendingTrackInfoItem = item;
        screen.showDialog(3);
        host.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(shownView) != null);
    }

    private static String detail(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * The callback listener fills a file's tags, the load listener a stream's 7.html figures and,
     * on a failed 7.html, the URL that the fallback runnable then answers without the network; the
     * error runnable toasts for an asset that can't be opened.
     */
    @Test
    public void trackInfoThroughItsOwnListeners() throws Exception {
        // The tags are keyed by the exact path the LOCAL_FILE item below uses, so the shadow
        // retriever returns them only for that source.
        DataSource tagged = DataSource.toDataSource("/music/tagged.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ask(new AudioItem("/music/tagged.mp3", "Tagged", "Notes", AudioItem.TrackType.LOCAL_FILE), R.id.artist_text);
        // The item's title and the tag title are joined by a blank line: "Tagged" + "\n\n" +
        // "Tune".
        assertEquals("Tagged\n\nTune", detail(R.id.title_text));
        assertEquals("Band", detail(R.id.artist_text));
        assertEquals("Album", detail(R.id.album_text));
        assertEquals("Notes", detail(R.id.description_text));
        Dialog details = ShadowDialog.getLatestDialog();
        // No year tag was registered and the item is not a live stream, so both of these views
        // stay hidden.
        assertEquals(View.GONE, details.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.shoutcast_text).getVisibility());
        // Drops the details dialog so that the next showDialog(3) builds and fills it afresh for
        // the stream.
        screen.removeDialog(2);

        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back to build the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the first request is answered with the page; every later one gets a 404 with
            // length -1, meaning no body, which is how the failed lookup below is produced.
            boolean up = asked.incrementAndGet() == 1;
            // Traced to the assertion below: 3 is the listener count, 9 the peak, 100 the maximum,
            // 2 the unique count, 128 the bitrate and Song the title; the 1 appears nowhere in the
            // text.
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
            screen.removeDialog(2);
            // The second lookup hits the 404, so the screen records the URL in lastBadStreamUrl
            // and toasts instead of showing details.
            screen.pendingTrackInfoItem = live;
            // Cleared so that the wait below cannot be satisfied by an earlier toast.
            ShadowToast.reset();
            screen.showDialog(3);
            host.await(() -> stream.equals(screen.lastBadStreamUrl));
            host.await(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
            // With the URL recorded as bad, the third lookup shows only title and description, and
            // asked staying at 2 shows that no request was made.
            ask(live, R.id.title_text);
            assertEquals("Radio", detail(R.id.title_text));
            assertEquals("All day", detail(R.id.description_text));
            assertEquals(2, asked.get());
        } finally {
            // In finally, so the server is stopped even when an assertion fails.
            server.stop(0);
        }

        ShadowToast.reset();
        // An ASSET path that doesn't exist, so opening it fails and the toast is the only outcome;
        // no dialog is waited for.
        screen.pendingTrackInfoItem = new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        host.await(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
