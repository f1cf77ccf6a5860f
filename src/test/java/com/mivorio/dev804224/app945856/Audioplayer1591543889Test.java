/*
 * Drives the track details of screen Audioplayer_1591543889_52e5f03c04 under Robolectric. Each ask
 * puts an item in the screen's pendingTrackInfoItem field, shows dialog 3 and waits through the
 * shared RobolectricHost until an expected view appears. detail then reads fields from the latest
 * dialog. A local file's details come from tags registered on Robolectric's metadata shadow. A
 * live stream's figures come from a local HttpServer that answers only its first request, so one
 * test sees a success, a failure toast and then an answer that needs no request.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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

/** Screen Audioplayer_1591543889_52e5f03c04. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1591543889Test {
    /**
     * Shared helper whose destroy runs after each test; ask relies on its await to wait on dialog
     * state.
     */
    private final RobolectricHost host = new RobolectricHost();
    private final Audioplayer_1591543889_52e5f03c04 screen =
            Robolectric.buildActivity(Audioplayer_1591543889_52e5f03c04.class).setup().get();

    @After
    public void stop() {
        host.destroy();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Fails the test unless the newest dialog is showing, so a value is never read from a closed
     * dialog; returns the text of the view with the given id in it.
     */
    private static String detail(int id) {
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        return text(details.findViewById(id));
    }

    /**
     * The view id passed is the one whose presence shows the details for this kind of item are
     * built, for example artist_text for a file and shoutcast_text for a stream.
     */
    private void ask(AudioItem item, int view) {
        screen.pendingTrackInfoItem = item;
        screen.showDialog(3);
        host.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(view) != null);
    }

    /**
     * A file's tags reach the details; a live stream shows its 7.html figures, a failing 7.html
     * closes the progress with a toast, and the stream is then shown at once without the network.
     */
    @Test
    public void trackInfoThroughItsListeners() throws Exception {
        DataSource tagged = DataSource.toDataSource("/music/tagged.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The item's own title wins over the tag's: Tagged is expected, not Tune, while artist,
        // album and year come from the tags.
        ask(new AudioItem("/music/tagged.mp3", "Tagged", "Notes", AudioItem.TrackType.LOCAL_FILE), R.id.artist_text);
        assertEquals("Tagged", detail(R.id.title_text));
        assertEquals("Band", detail(R.id.artist_text));
        assertEquals("Album", detail(R.id.album_text));
        assertEquals("1999", detail(R.id.year_text));
        // Drops managed dialog 2 so the next show makes, and so prepares, it again for the new
        // item.
        screen.removeDialog(2);

        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port; the stream URL reads it back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the first request gets the page with 200; every later one gets 404, and the
            // length -1 tells sendResponseHeaders there is no body.
            boolean up = asked.incrementAndGet() == 1;
            byte[] page = "<html><body>3,1,9,100,2,128,Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(up ? 200 : 404, up ? page.length : -1);
            if (up) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        server.start();
        try {
            AudioItem live = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live",
                    "Radio", "All day", AudioItem.TrackType.LIVE_STREAM);
            ask(live, R.id.shoutcast_text);
            // The title joins the item's title and the page's last field, Song, with a blank line;
            // 3, 9, 100, 2 and 128 from the comma list fill the listener, peak, max, unique and
            // bitrate lines.
            assertEquals("Radio\n\nSong", detail(R.id.title_text));
            assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                    detail(R.id.shoutcast_text));
            screen.removeDialog(2);
            ShadowToast.reset();
            // Shown without ask, since a failing fetch ends in a toast rather than a details view
            // to wait for.
            screen.pendingTrackInfoItem = live;
            screen.showDialog(3);
            host.await(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
            ask(live, R.id.title_text);
            assertEquals("Radio", detail(R.id.title_text));
            assertEquals("All day", detail(R.id.description_text));
            // Two requests in all: the third ask shows the item's own title and description
            // without reaching the server.
            assertEquals(2, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
