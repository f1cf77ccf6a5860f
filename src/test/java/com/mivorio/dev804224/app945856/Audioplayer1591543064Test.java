/*
 * Exercises Audioplayer_1591543064_71f6fbb660 end to end against an HttpServer bound to
 * localhost:8000, the address SERVER names. The server answers /feed.xml with the current number
 * of episodes, /7.html with sevenHtml, and every other path with a 404. serveAndOpen starts the
 * server before opening the screen, because the four expected rows include the feed's episode.
 * close() destroys the host, stops the server and puts null in place of the audio_cache.dat map.
 * Helpers read rows, texts and the AudioService through host, tap rows or long-press them, and
 * wait on host.await until the service and views agree before asserting.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Audioplayer_1591543064_71f6fbb660 used as a user does, on a server at the address its arrays name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class Audioplayer1591543064Test {
    /**
     * This must stay equal to the base address the screen's arrays name, which is why the server
     * binds exactly localhost:8000; changing the port here alone breaks every test.
     */
    static final String SERVER = "http://localhost:8000/";
    /**
     * %d and %1$d both take the first argument, so String.format(EPISODE, 2) gives the title
     * Episode 2 and the enclosure SERVER + "e2.mp3".
     */
    static final String EPISODE = "<item><title>Episode %d</title><enclosure url=\"" + SERVER + "e%1$d.mp3\"/></item>";

    RobolectricHost host;
    HttpServer server;
    /**
     * Volatile because the server's handler thread reads these fields while test methods change
     * them.
     */
    volatile int episodes = 1;
    /**
     * Setting this to null makes /7.html answer 404.
     */
    volatile String sevenHtml = "<html><body>5,1,9,100,4,128,Song A</body></html>";
    ActivityController<Audioplayer_1591543064_71f6fbb660> controller;
    Audioplayer_1591543064_71f6fbb660 screen;

    @Before
    public void serveAndOpen() throws Exception {
        // A fixed port: setup fails if 8000 is already taken.
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            String body = null;
            if (exchange.getRequestURI().getPath().equals("/feed.xml")) {
                body = "<rss><channel><title>Feed</title>";
                // episodes is read on each request, so raising it before a refresh makes the feed
                // longer.
                for (int i = 1; i <= episodes; i++) body += String.format(EPISODE, i);
                body += "</channel></rss>";
            } else if (exchange.getRequestURI().getPath().equals("/7.html")) body = sevenHtml;
            // An unknown path answers 404 with length -1, meaning no body; the empty array written
            // after it adds nothing.
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        host = new RobolectricHost();
        open(4);
    }

    @After
    public void close() {
        host.destroy();
        server.stop(0);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /**
     * Waits both for the adapter count and for that many laid-out children, because titles(), tap
     * and select read the children rather than the adapter.
     */
    void open(int rows) {
        controller = Robolectric.buildActivity(Audioplayer_1591543064_71f6fbb660.class).setup();
        screen = controller.get();
        host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows && list().getChildCount() == rows);
    }

    RecyclerView list() { return screen.findViewById(R.id.recycler); }

    /**
     * Only rows that are laid out as children are read, so a row scrolled off the screen would be
     * missing from the list.
     */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) titles.add(text(list().getChildAt(i), R.id.row_title));
        return titles;
    }

    static String text(View in, int id) { return ((TextView) in.findViewById(id)).getText().toString(); }

    /**
     * Dialog views are reached through the window's decor view, the same way the activity's views
     * are reached in the method below.
     */
    static String text(Dialog in, int id) { return text(in.getWindow().getDecorView(), id); }

    String text(int id) { return text(screen.getWindow().getDecorView(), id); }

    int visibility(int id) { return screen.findViewById(id).getVisibility(); }

    AudioService service() { return host.service(AudioService.class); }

    /**
     * After the click, host.run(30) is called before returning, so checks that follow right away,
     * such as the toast and preference checks, see the click's effects.
     */
    void click(int id) {
        screen.findViewById(id).performClick();
        host.run(30);
    }

    /**
     * The title is read before the click, and the wait ends only when the service is playing and
     * its now-playing text equals that row's title.
     */
    void tap(int row) {
        String title = text(list().getChildAt(row), R.id.row_title);
        list().getChildAt(row).performClick();
        host.await(() -> service().isPlaying() && service().getNowPlayingText().equals(title));
    }

    /** Long-presses a row and picks the item of the menu the screen builds. */
    void select(int row, int title) {
        // createContextMenu fills the builder through the screen's own menu code; items are
        // matched by their shown title, and the test fails if none matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no " + screen.getString(title));
    }

    /** Waits for the track info dialog to show the given title. */
    Dialog details(String title) {
        // The title_text check is needed because the ProgressDialog shown first is also the latest
        // dialog for a while, and it has no such view.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null && title.equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Robolectric prepares a managed dialog only when it makes it: the details are dropped
        // after each look, so the next show prepares them as a device does.
        screen.removeDialog(2);
        return shown;
    }

    String shared() {
        // Each call consumes one started intent, so every share action must be followed by exactly
        // one call here, in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensThenPlaysPausesSkipsSeeksAndStops() {
        assertEquals(List.of("Tone", "Episode 1", "Remote track", "Live stream"), titles());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        // Tone is the first row, and its total time reads 0:30 once it plays.
        tap(0);
        assertEquals("Tone", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        click(R.id.pause);
        host.await(() -> service().isPaused() && visibility(R.id.play) == View.VISIBLE);
        click(R.id.play);
        host.await(() -> service().isPlaying() && visibility(R.id.pause) == View.VISIBLE);
        click(R.id.next);
        host.await(() -> service().isPlaying() && text(R.id.track_title).equals("Episode 1"));
        click(R.id.prev);
        host.await(() -> service().isPlaying() && text(R.id.track_title).equals("Tone"));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true; progress is in milliseconds, so 10_000
        // gives 10 s and a current time of 0:10.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10_000, true);
        // Integer division makes any position from 10000 to 10999 ms pass.
        host.await(() -> service().getPosition() / 1000 == 10);
        assertEquals("0:10", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await(() -> service().isStopped() && text(R.id.track_title).equals("No track"));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void shuffleAndRepeatToggleShowToastPersistAndReachTheService() {
        // The modes are saved under this preferences name as enum names, such as SHUFFLE and OFF.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev804224.app945856.AudioActivity", Activity.MODE_PRIVATE);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle), repeat = screen.findViewById(R.id.indicator_repeat);
        // The tint while shuffle is off is the reference: toggling on must change it, and toggling
        // off must restore it.
        int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertTrue(off != ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(off, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());

        // From OFF, each click moves one step: ONE_TRACK, then ALL_TRACKS, then OFF again. The
        // icon is the repeat-one drawable only for ONE_TRACK, and the tint equals the off colour
        // only for OFF.
        String[][] cycle = {{"ONE_TRACK", "Repeating the current track"}, {"ALL_TRACKS", "Repeating all tracks"}, {"OFF", "Repeat is off"}};
        for (String[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], prefs.getString("REPEAT_MODE", null));
            assertEquals(step[0], service().getRepeatMode().name());
            assertEquals(step[0].equals("ONE_TRACK") ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(step[0].equals("OFF"), off == ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());
        }
    }

    /**
     * Shuffled while the first track plays, the rows keep their order and tracks; Next goes through
     * each once; off, the list's order again.
     */
    @Test
    public void shuffledPlayKeepsTheRowsAndVisitsEveryTrack() {
        tap(0);
        // Shuffle is turned on while Tone plays, so the shuffled order starts from the current
        // track.
        click(R.id.indicator_shuffle);
        assertEquals(List.of("Tone", "Episode 1", "Remote track", "Live stream"), titles());
        List<String> played = new ArrayList<>(List.of("Tone"));
        for (int i = 1; i < 4; i++) {
            click(R.id.next);
            // Each Next must reach a track not yet in played, so three Nexts after Tone cover the
            // other three rows without a repeat.
            host.await(() -> service().isPlaying() && !played.contains(text(R.id.track_title)));
            played.add(text(R.id.track_title));
        }
        // With shuffle off, playing row 0 and pressing Next must give row 1, which shows the
        // list's order is back.
        click(R.id.indicator_shuffle);
        tap(0);
        click(R.id.next);
        host.await(() -> service().isPlaying() && text(R.id.track_title).equals("Episode 1"));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() {
        select(0, R.string.audio_context_menu_track_info);
        // The lookup first shows a ProgressDialog; details() then waits for the details dialog
        // that replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog shown = details("Tone");
        assertEquals("A short tone", text(shown, R.id.description_text));
        assertEquals(View.GONE, shown.findViewById(R.id.shoutcast_text).getVisibility());

        // The host's part: the remote file's tags, as MediaMetadataRetriever would read them.
        DataSource track = DataSource.toDataSource(SERVER + "track.mp3", new HashMap<String, String>());
        // The empty header map is part of the key, so these tags are found only for a source set
        // by URL with headers.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        select(2, R.string.audio_context_menu_track_info);
        shown = details("Remote track");
        assertEquals("Someone", text(shown, R.id.artist_text));

        select(3, R.string.audio_context_menu_track_info);
        // The item's title and the song from 7.html are joined by a blank line.
        shown = details("Live stream\n\nSong A");
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(shown, R.id.shoutcast_text));

        // A server without 7.html: the lookup fails once, later ones show the stream without figures.
        sevenHtml = null;
        select(3, R.string.audio_context_menu_track_info);
        host.await(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
        // The second lookup after the failure must not toast again; it shows the plain title with
        // the figures view hidden.
        select(3, R.string.audio_context_menu_track_info);
        assertEquals(View.GONE, details("Live stream").findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareTellsWhatIsPlayingOrTheRowsTrack() {
        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        // While a track plays, the share text names it by title followed by its URL.
        assertEquals("Listening to Remote track " + SERVER + "track.mp3", shared());

        // The row's forms: title, then the tags there are in brackets, then a web address.
        AudioItem tone = service().getPlaylist().getItem(0), remote = service().getPlaylist().getItem(2);
        // Artist, album and year are listed in that order, and null ones are left out, e.g. {"Ar",
        // null, "Yr"} gives "Tone (Ar, Yr)"; the asset's uri is never appended.
        String[][] forms = {{null, null, null, "Tone"}, {"Ar", "Al", "Yr", "Tone (Ar, Al, Yr)"}, {"Ar", null, "Yr", "Tone (Ar, Yr)"},
                {null, "Al", "Yr", "Tone (Al, Yr)"}, {null, null, "Yr", "Tone (Yr)"}};
        for (String[] form : forms) {
            tone.artist = form[0];
            tone.album = form[1];
            tone.year = form[2];
            select(0, R.string.audio_context_menu_share);
            assertEquals("Listening to " + form[3], shared());
        }
        select(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track " + SERVER + "track.mp3", shared());
        // With an empty title, only the URL follows "Listening to".
        remote.title = "";
        select(2, R.string.audio_context_menu_share);
        assertEquals("Listening to " + SERVER + "track.mp3", shared());
    }

    @Test
    public void setAsSoundAsksForPermissionsThenHandsTheTrackOver() throws Exception {
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS refused, the screen first shows a dialog, and its positive button
        // opens the system's write-settings page for a result.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(30);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and the result comes back, the next request is for storage only,
        // as the single-element list shows.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // The package requests it on this SDK too, so a device can grant it.
        assertTrue(List.of(screen.getPackageManager().getPackageInfo(screen.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by calling onRequestPermissionsResult with the
        // recorded request code, after granting the permission to the application.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent handed;
        // Services started earlier, such as the audio service, are skipped until the ringtone
        // service's intent is reached.
        do handed = shadowOf(host.app).getNextStartedService(); while (!handed.getComponent().getClassName().endsWith("SetRingtoneService"));
        // Every extra key is the service's full class name followed by a dot and a name.
        String extra = "com.mivorio.dev804224.app945856.SetRingtoneService.";
        assertEquals("tone_1.ogg", ((AudioItem) handed.getParcelableExtra(extra + "AUDIO_ITEM")).uri);
        // The folder handed over is the screen's simple class name.
        assertEquals("Audioplayer_1591543064_71f6fbb660", handed.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, handed.getIntExtra(extra + "RINGTONE_TYPE", 0));

        // For a live stream, the screen refuses with a toast instead of asking for permissions.
        select(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAndThePlaylistSurvivesRotationAndRestart() {
        // Raising the count before the refresh makes the reloaded feed return two episodes, so the
        // list grows from four rows to five, with Episode 2 as the third row.
        episodes = 2;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.await(() -> list().getChildCount() == 5);
        assertEquals("Episode 2", titles().get(2));

        // After recreate, the five rows must come back without another refresh.
        controller.recreate();
        screen = controller.get();
        host.await(() -> list().getChildCount() == 5);

        // With the activity destroyed and the server stopped, open(5) can only find five rows if
        // the expanded playlist was kept.
        controller.pause().stop().destroy();
        server.stop(0);
        open(5);
        assertEquals(List.of("Tone", "Episode 1", "Episode 2", "Remote track", "Live stream"), titles());
    }

    @Test
    public void aCachedRemoteTrackPlaysFromItsFileOthersStream() throws Exception {
        String uri = SERVER + "track.mp3";
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        File file = new File(cache.createFilePath(uri));
        // Asserting mkdirs makes the test fail if the cache folder already exists.
        assertTrue(file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        cache.setFilePath(uri, file.getPath());
        // The file path and the DOWNLOADED state are both set, so the map records the file as a
        // finished download.
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

        // Back to the screen: it binds the cache again and its sync finds the file.
        controller.pause().stop().restart().start().resume();
        host.await(() -> cache.isCached(uri));
        tap(2);
        // The cached remote track plays from its file, so the service is not streaming; the live
        // stream in row 3 is streamed.
        assertFalse(service().isStreaming());
        tap(3);
        assertTrue(service().isStreaming());
    }
}

