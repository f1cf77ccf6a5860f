/*
 * Runs each screen's PlaylistManager, an IntentService found by name through reflection, with
 * LOAD, EXPAND, SAVE and CANCEL intents, and checks the broadcasts it answers with. manager
 * registers a local receiver that gathers every broadcast into received. await starts an intent
 * through onStartCommand, then idles the main looper and polls that list until a broadcast with
 * the wanted ending arrives. Each manager's playlist is read and set through its static getter and
 * setter. A feed server on localhost:8000 answers when an expansion needs the network.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist managers' jobs, started by intents as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action, extra and class name is built from this package prefix plus a screen name.
     */
    static final String PKG = "com.mivorio.dev804224.app945856.";
    static final String EXTRA = PKG + "PlaylistManager.extra.";
    static final String SCREEN = "Audioplayer_1591543064_71f6fbb660";
    /**
     * Two episodes, only the first with a description, plus the channel's title and itunes image,
     * which the expansion test expects on the playlist.
     */
    static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Feed</title><language>en</language><itunes:author>Someone</itunes:author>"
            + "<itunes:image href=\"http://localhost:8000/art.png\"/>"
            + "<item><title>Episode 1</title><description>One</description><enclosure url=\"http://localhost:8000/e1.mp3\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost:8000/e2.mp3\"/></item>"
            + "</channel></rss>";

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by any receiver that manager registered, in arrival order; tests
     * clear it before waiting on a broadcast an earlier step may already have sent.
     */
    final List<Intent> received = new ArrayList<>();
    HttpServer server;
    /**
     * Raised before each onStartCommand so every start gets its own id.
     */
    int startId;

    @After
    public void stopServer() { if (server != null) server.stop(0); }

    /** A feed server at the address the screen's arrays name; a latch, when given, holds the answer back. */
    void serveFeed(CountDownLatch asked, CountDownLatch answer) throws Exception {
        // Binds the fixed port 8000 on localhost, the address the feed expects, so only one server
        // can run per test.
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/feed.xml", exchange -> {
            // asked tells the test the request has arrived; the handler then waits for answer, at
            // most 10 seconds, so the fetch stays in progress while the test acts.
            if (asked != null) asked.countDown();
            try { if (answer != null) answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    IntentService manager(String screen) throws Exception {
        // The manager's class name is the screen name plus _PlaylistManager; asSubclass throws at
        // once if that class is not an IntentService.
        Class<? extends IntentService> type = Class.forName(PKG + screen + "_PlaylistManager").asSubclass(IntentService.class);
        IntentFilter filter = new IntentFilter();
        // An intent matches only when the filter holds every category it carries, so DEFAULT here
        // also lets broadcasts with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
        // Each call adds another receiver feeding the same list, so after two calls a broadcast
        // may be recorded twice; await only needs the first match.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, filter);
        // Only created, never started: await hands it each intent through onStartCommand.
        return Robolectric.buildService(type).create().get();
    }

    Intent intent(String screen, String action) throws Exception {
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, Class.forName(PKG + screen + "_PlaylistManager"));
    }

    Intent load(String screen, long maxAge) throws Exception {
        Intent intent = intent(screen, "LOAD");
        // Each screen keeps its playlist in a file named after the screen with _playlist.json.
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** The EXPAND a screen sends: its template playlist handed over first, then its four arrays. */
    Intent expand(String screen) throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.playlistId = screen + "/playlist_3";
        template.source = Playlist.PlaylistSource.AUTOMATIC;
        // The template is installed before EXPAND starts, and the test then hands this same
        // playlist to a service, so that service plays the list being expanded.
        setPlaylist(screen, template.build());
        Intent intent = intent(screen, "EXPAND");
        // Keys use the upper-cased kind, except types, which goes under TRACK_TYPES: files gives
        // FILES_RES_ID and types gives TRACK_TYPES_RES_ID. The value is the id of the array named
        // screen_track_kind, or 0 when getIdentifier finds none.
        for (String kind : new String[] {"files", "titles", "descriptions", "types"})
            intent.putExtra(EXTRA + (kind.equals("types") ? "TRACK_TYPES" : kind.toUpperCase()) + "_RES_ID",
                    app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName()));
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    static void setPlaylist(String screen, Playlist playlist) throws Exception {
        // Only Audioplayer_1591543433_ae252c243b names its static pair shared; every other manager
        // uses current.
        String setter = screen.equals("Audioplayer_1591543433_ae252c243b") ? "setSharedPlaylist" : "setCurrentPlaylist";
        // A static method, so it is invoked with a null target.
        Class.forName(PKG + screen + "_PlaylistManager").getDeclaredMethod(setter, Playlist.class).invoke(null, playlist);
    }

    static Playlist getPlaylist(String screen) throws Exception {
        String getter = screen.equals("Audioplayer_1591543433_ae252c243b") ? "getSharedPlaylist" : "getCurrentPlaylist";
        return (Playlist) Class.forName(PKG + screen + "_PlaylistManager").getDeclaredMethod(getter).invoke(null);
    }

    /** Starts the intent on the manager and waits for a broadcast whose action ends so. */
    Intent await(IntentService manager, Intent intent, String ending) throws Exception {
        // The IntentService works on its own thread, so the loop idles the main looper for posted
        // broadcasts and sleeps 10 ms between checks; after 1000 rounds, at least ten seconds, it
        // fails with the count received.
        manager.onStartCommand(intent, 0, ++startId);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent r : received) if (r.getAction().endsWith(ending)) return r;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + ending + " broadcast, got " + received.size());
    }

    static String status(Intent broadcast) { return broadcast.getStringExtra(EXTRA + "STATUS"); }

    static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) uris.add(p.getItem(i).uri);
        return uris;
    }

    @Test
    public void loadWithoutFileIsNotLoaded() throws Exception {
        // A max age of 0 with no file written yet ends in NOT_FOUND.
        Intent result = await(manager(SCREEN), load(SCREEN, 0), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", status(result));
    }

    @Test
    public void expandFetchesFeedSavesAndLoadsBack() throws Exception {
        serveFeed(null, null);
        IntentService manager = manager(SCREEN);
        // A running service that plays the list being expanded takes the expanded one.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent expand = expand(SCREEN);
        // Reads the template that expand just installed, so the service holds exactly the list
        // being expanded.
        service.setPlaylist(getPlaylist(SCREEN));
        await(manager, expand, "PLAYLIST_SAVED");
        Playlist expanded = getPlaylist(SCREEN);
        assertSame(expanded, service.getPlaylist());
        // The template's first track, then the feed's two enclosures in order, then the rest of
        // the screen's arrays.
        assertEquals(List.of("tone_1.ogg", "http://localhost:8000/e1.mp3", "http://localhost:8000/e2.mp3",
                "http://localhost:8000/track.mp3", "http://localhost:8000/stream"), uris(expanded));
        assertEquals("Feed", expanded.title);
        assertEquals("http://localhost:8000/art.png", expanded.imageUrl);
        // folder comes out as the screen name itself.
        assertEquals(SCREEN, expanded.folder);

        // A running service that plays this playlist takes the loaded copy and keeps its track.
        expanded.setCurrentIndex(2);
        // Drops the SAVED broadcast so await waits for this load's answer.
        received.clear();
        // A 60-second max age keeps the file just saved fresh.
        await(manager(SCREEN), load(SCREEN, 60000), "PLAYLIST_LOADED");
        Playlist loaded = getPlaylist(SCREEN);
        assertEquals(uris(expanded), uris(loaded));
        assertTrue(loaded != expanded && service.getPlaylist() == loaded);
        // Index 2, the second episode's enclosure, survives the reload.
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void saveWritesTheScreensPlaylist() throws Exception {
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
        screen.playlistId = SCREEN + "/playlist_3";
        // Built straight from the screen's four R.array resources rather than through EXPAND.
        setPlaylist(SCREEN, screen.addTracks(app, R.array.Audioplayer_1591543064_71f6fbb660_track_files,
                R.array.Audioplayer_1591543064_71f6fbb660_track_titles, R.array.Audioplayer_1591543064_71f6fbb660_track_descriptions,
                R.array.Audioplayer_1591543064_71f6fbb660_track_types).build());
        Intent save = intent(SCREEN, "SAVE");
        save.putExtra(EXTRA + "FILENAME", SCREEN + "_playlist.json");
        await(manager(SCREEN), save, "PLAYLIST_SAVED");
        // A non-empty file shows the save reached the app's files directory.
        assertTrue(new File(app.getFilesDir(), SCREEN + "_playlist.json").length() > 0);
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        Playlist.PlaylistExpander old = new Playlist.PlaylistExpander(SCREEN + "/playlist_3", "Old");
        new Playlist.PlaylistFile(old.build()).save(app, SCREEN + "_playlist.json");
        // The 20 ms sleep makes the file older than the 5 ms max age below, so the load reports
        // STALE rather than NOT_FOUND.
        Thread.sleep(20);
        Intent result = await(manager(SCREEN), load(SCREEN, 5), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", status(result));
    }

    @Test
    public void unreachableFeedIsErrorExpanding() throws Exception {
        // No server is started, so the feed fetch fails and the manager answers ERROR with
        // ERROR_EXPANDING.
        Intent result = await(manager(SCREEN), expand(SCREEN), "ERROR");
        assertEquals("ERROR_EXPANDING", status(result));
    }

    @Test
    public void cancelStopsTheExpansionInHand() throws Exception {
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        serveFeed(asked, answer);
        IntentService manager = manager(SCREEN);
        // Started directly rather than through await, since its result is held back until the
        // answer latch opens.
        manager.onStartCommand(expand(SCREEN), 0, ++startId);
        // Once the server has the request, the expansion is known to be in progress when CANCEL
        // arrives.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        Intent result = await(manager, intent(SCREEN, "CANCEL"), "ERROR");
        // Frees the server's handler, which would otherwise hold on for up to 10 seconds.
        answer.countDown();
        assertEquals("CANCELLED_EXPANDING", status(result));
        // A cancelled expansion leaves no playlist file behind.
        assertTrue(!new File(app.getFilesDir(), SCREEN + "_playlist.json").exists());
    }

    @Test
    public void everyOtherManagerExpandsSavesAndLoadsItsArrays() throws Exception {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // No feed server here; each of these five screens expands from its arrays alone to two
        // asset tones.
        for (String screen : new String[] {"Audioplayer_1591541344_4a7cc97d8b", "Audioplayer_1591541552_78d808661d",
                "Audioplayer_1591541863_d2d2721244", "Audioplayer_1591543433_ae252c243b", "Audioplayer_1591543889_52e5f03c04"}) {
            Intent expand = expand(screen);
            service.setPlaylist(getPlaylist(screen));
            await(manager(screen), expand, "PLAYLIST_SAVED");
            assertSame(screen, getPlaylist(screen), service.getPlaylist());
            // Clearing the manager's playlist makes the load prove it read the saved file.
            setPlaylist(screen, null);
            await(manager(screen), load(screen, 0), "PLAYLIST_LOADED");
            assertEquals(screen, List.of("tone_1.ogg", "tone_2.ogg"), uris(getPlaylist(screen)));
            // The folder names an assets directory holding the tracks, so tone_2.ogg opens from
            // it.
            assertNotNull(app.getAssets().open(getPlaylist(screen).folder + "/tone_2.ogg"));
            // Cleared so the next screen's await cannot match this one's broadcasts.
            received.clear();
        }
    }
}
