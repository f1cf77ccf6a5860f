/*
 * Runs whole screens under Robolectric through the shared RobolectricHost's run, await and service
 * helpers. opensAndPlays lists a screen's two asset tones and plays the second. It then reopens
 * the screen from the service's notification and turns it, checking that playback goes on across
 * each step. Other tests cover a broken playlist file, a live stream's server figures, file tags
 * and a screen turned during a details fetch. Track details are asked for by putting an item in
 * the screen's pendingTrackInfoItem field and showing dialog 3.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Screens Audioplayer_1591541552_78d808661d and Audioplayer_1591541863_d2d2721244; all five asset-list screens open and play. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    private static final String PKG = "com.mivorio.dev804224.app945856.";
    /**
     * A new host for each test; the three-screen test shares one, so later screens meet the
     * service the earlier ones left.
     */
    private final RobolectricHost host = new RobolectricHost();

    @After
    public void stop() {
        host.destroy();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void opensAndPlays(Class<? extends Activity> type) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        // Gives the screen's playlist load time to fill the list before rows are counted.
        host.run(200);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Two rows means both asset tones were listed; nothing plays yet, so the bar shows No
        // track.
        assertEquals(2, list.getChildCount());
        assertEquals("Second tone", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        list.getChildAt(1).performClick();
        // The row click started the AudioService, which the host hands back for the checks below.
        AudioService service = host.service(AudioService.class);
        host.await(service::isPlaying);
        assertEquals("Second tone", service.getCurrentItem().title);
        assertEquals("Second tone", text(screen, R.id.track_title));
        // The 30-second tone is shown as m:ss.
        assertEquals("0:30", text(screen, R.id.time_total));

        // A tap on the notification opens the screen again (with a copy of its intent, as on a
        // device) and the track goes on; so does another track when the screen is turned later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The notification's content intent is a PendingIntent; its saved intent is copied so the
        // new screen does not share that instance.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, new Intent(tap)).setup();
        host.run(200);
        // Five seconds of idling moved the position to at least 5000 ms, so reopening did not
        // restart the track.
        assertTrue(service.isPlaying() && service.getPosition() >= 5000);
        // prev moves from the second tone to the first, which must survive the recreate below.
        opened.get().findViewById(R.id.prev).performClick();
        host.run(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        opened.recreate();
        host.run(200);
        assertEquals("First tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.getPosition() >= 5000);
        // The next screen's run starts where the earlier ones left the service.
        opened.get().findViewById(R.id.next).performClick();
        host.run(200);
    }

    @Test
    public void screen2OpensAndPlays() {
        opensAndPlays(Audioplayer_1591541552_78d808661d.class);
    }

    @Test
    public void screen3OpensAndPlays() {
        opensAndPlays(Audioplayer_1591541863_d2d2721244.class);
    }

    @Test
    public void otherScreensOpenAndPlay() {
        opensAndPlays(Audioplayer_1591541344_4a7cc97d8b.class);
        opensAndPlays(Audioplayer_1591543433_ae252c243b.class);
        opensAndPlays(Audioplayer_1591543889_52e5f03c04.class);
    }

    /** A load of a playlist file that holds no playlist (as a play for it starts): the screen opened later lists its tracks. */
    @Test
    public void unreadablePlaylistFileLeavesTheScreenUsable() throws Exception {
        // Each of the five asset-list screens gets a file holding only an open brace, which cannot
        // be parsed as a playlist.
        for (Class<? extends Activity> type : Arrays.asList(Audioplayer_1591541344_4a7cc97d8b.class, Audioplayer_1591541552_78d808661d.class,
                Audioplayer_1591541863_d2d2721244.class, Audioplayer_1591543433_ae252c243b.class, Audioplayer_1591543889_52e5f03c04.class)) {
            String file = type.getSimpleName() + "_playlist.json";
            Files.write(new File(host.app.getFilesDir(), file).toPath(), "{".getBytes("UTF-8"));
            // The manager's static createLoadIntent builds the load, which is started through the
            // app like any service start.
            host.app.startService((Intent) Class.forName(type.getName() + "_PlaylistManager")
                    .getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, host.app, file));
            host.run(300);
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // The broken file must not stop the screen from listing its two tones.
            host.await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() == 2);
        }
    }

    private static String detail(int id) {
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * A live stream's figures from its server's 7.html; a stream whose 7.html fails closes the
     * progress with a toast, and asking again shows its details at once without the network.
     */
    @Test
    public void liveStreamInfoThroughEachScreensListeners() throws Exception {
        // Shared by both screens' runs, so its odd and even counts carry across them.
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only an odd-numbered request for /7.html gets the page; any other path, or any
            // even-numbered request, gets 404.
            boolean up = asked.incrementAndGet() % 2 == 1 && exchange.getRequestURI().getPath().equals("/7.html");
            byte[] page = "<html><body>3,1,9,100,2,128,Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(up ? 200 : 404, up ? page.length : -1);
            if (up) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        try {
            // The first screen's requests are numbers 1 and 2 and the second's are 3 and 4, so
            // each sees a success and then a failure.
            streamInfo(Robolectric.buildActivity(Audioplayer_1591541552_78d808661d.class).setup().get(), stream, asked);
            streamInfo(Robolectric.buildActivity(Audioplayer_1591541863_d2d2721244.class).setup().get(), stream, asked);
        } finally {
            server.stop(0);
        }
    }

    /** The server answers the odd requests and fails the even ones. */
    private void streamInfo(Activity screen, String stream, AtomicInteger asked) {
        AudioItem live = new AudioItem(stream, "Radio", "All day", AudioItem.TrackType.LIVE_STREAM);
        // Counted from here, this screen must add exactly two requests.
        int before = asked.get();
        ask(screen, live);
        // The stream layout is recognised by its shoutcast_text view.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        assertEquals("Radio\n\nSong", detail(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                detail(R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when it makes it; a device does at each show.
        screen.removeDialog(2);
        ShadowToast.reset();
        // This is the even-numbered request, so it fails and the screen shows the toast.
        ask(screen, live);
        host.await(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
        // The third ask shows the item's own title and description without a request, as the count
        // check below proves.
        ask(screen, live);
        host.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Radio", detail(R.id.title_text));
        assertEquals("All day", detail(R.id.description_text));
        assertEquals(before + 2, asked.get());
    }

    /** A file's tags fill the details' artist, album and year; an asset that can't be opened toasts. */
    @Test
    public void fileTagsAndUnreadableAssetsThroughEachScreensListeners() {
        DataSource tagged = DataSource.toDataSource("/music/tagged.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (Class<? extends Activity> type : Arrays.asList(Audioplayer_1591541552_78d808661d.class, Audioplayer_1591541863_d2d2721244.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // The item title Tagged wins over the tag title Tune; artist, album and year come from
            // the tags.
            ask(screen, new AudioItem("/music/tagged.mp3", "Tagged", "Notes", AudioItem.TrackType.LOCAL_FILE));
            host.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
            assertEquals("Tagged", detail(R.id.title_text));
            assertEquals("Band", detail(R.id.artist_text));
            assertEquals("Album", detail(R.id.album_text));
            assertEquals("1999", detail(R.id.year_text));
            // A local file hides the stream figures view.
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            ShadowToast.reset();
            // No asset of this name exists, so the fetch fails with the toast.
            ask(screen, new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
            host.await(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * A screen turned while an asset's details are fetched and its manager still loads the
     * playlist closes the fetch with a toast. Robolectric's showDialog leaves the managed dialog out
     * of the saved state, so the test adds it as a device saves it.
     */
    @Test
    public void turnedWhileFetchingAnAssetsDetailsAndLoading() {
        for (Class<? extends Activity> type : Arrays.asList(Audioplayer_1591541552_78d808661d.class, Audioplayer_1591541863_d2d2721244.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            ask(controller.get(), new AudioItem("tone_1.ogg", "First tone", "", AudioItem.TrackType.ASSET));
            Bundle state = new Bundle(), dialogs = new Bundle();
            controller.saveInstanceState(state);
            // Dialog 3 is recorded under the keys Activity uses for managed dialogs in saved
            // state, as a device would record it.
            dialogs.putIntArray("android:savedDialogIds", new int[] {3});
            dialogs.putBundle("android:dialog_3", new Bundle());
            state.putBundle("android:savedDialogs", dialogs);
            // Puts LOADING under STATUS in the preferences named after the manager, so the
            // restored screen meets a playlist load still in progress.
            host.app.getSharedPreferences(PKG + type.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
            ShadowToast.reset();
            // The restore steps are run one by one so the hand-built state reaches create,
            // restoreInstanceState and postCreate.
            Robolectric.buildActivity(type).create(state).start().restoreInstanceState(state).postCreate(state).resume();
            host.await(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /**
     * Only the two screens with this field may be passed; any other type falls to the second cast.
     * This ask does not wait, so each caller waits for the view or toast it expects.
     */
    private static void ask(Activity screen, AudioItem item) {
        if (screen instanceof Audioplayer_1591541552_78d808661d) {
            ((Audioplayer_1591541552_78d808661d) screen).pendingTrackInfoItem = item;
        } else {
            ((Audioplayer_1591541863_d2d2721244) screen).pendingTrackInfoItem = item;
        }
        screen.showDialog(3);
    }
}
