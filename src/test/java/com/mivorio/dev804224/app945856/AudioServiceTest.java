/*
 * Robolectric tests of AudioService, driven through start intents as the screens send them, and of
 * SetRingtoneService. Before each test the service is created with a start intent and taken from
 * its binder, media playback is faked so each track lasts one second, and a receiver collects the
 * state, text, track and error broadcasts plus the two ringtone results. send delivers one action
 * and idles the main looper; states and last then read what the broadcasts reported. The ringtone
 * tests start SetRingtoneService and poll until its result broadcast arrives.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService and SetRingtoneService, started and bound as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the action and extra names the service uses.
     */
    static final String PKG = "com.mivorio.dev804224.app945856.";
    /**
     * The name of one generated screen, used both as its activity class (after PKG) and as the
     * prefix of its resource arrays and playlist ids.
     */
    static final String SCREEN = "Audioplayer_1591541552_78d808661d";

    final Context app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    AudioService service;

    @Before
    public void bindService() {
        // The host's part: every track plays for one second, except the missing file.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource("/sdcard/missing.ogg")) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only broadcasts carrying the default category and one of these actions reach got.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"broadcast.STATE_CHANGED", "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.TRACK_CHANGED",
                "broadcast.ERROR", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) filter.addAction(PKG + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { got.add(intent); }
        }, filter);
        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        // The player type extra is 0 in every test here.
        start.putExtra(PKG + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The binder holds the service instance, so the tests call it directly rather than through
        // intents alone.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
    }

    /** The screen's playlist, built from its arrays as it builds it. */
    Playlist screenPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = SCREEN + "/playlist_1";
        builder.ownerClass = PKG + SCREEN;
        // Four parallel arrays give each track's file, title, description and type.
        return builder.addTracks(app, R.array.Audioplayer_1591541552_78d808661d_track_files, R.array.Audioplayer_1591541552_78d808661d_track_titles,
                R.array.Audioplayer_1591541552_78d808661d_track_descriptions, R.array.Audioplayer_1591541552_78d808661d_track_types).build();
    }

    void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -1 means no track index extra is sent.
        if (trackIndex != -1) intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        // Each send is followed by idling, so broadcasts are in got before the caller checks them.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> states() {
        List<String> states = new ArrayList<>();
        // Only broadcasts that carry a state count; got is cleared so each call sees just the
        // states since the last one.
        for (Intent i : got) if (i.hasExtra(PKG + "extra.STATE")) states.add(i.getStringExtra(PKG + "extra.STATE"));
        got.clear();
        return states;
    }

    Intent last(String ending) {
        Intent found = null;
        // Scans all of got, so the latest matching broadcast wins.
        for (Intent i : got) if (i.getAction().endsWith(ending)) found = i;
        return found;
    }

    @Test
    public void playPauseResumeNextPreviousStop() {
        service.setPlaylist(screenPlaylist());
        service.retryCount = 0;
        send(service.getPlayAction(), 0);
        // Playing index 0 shows the first track's title as the now-playing text.
        assertEquals("First tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "Playing"), states());
        // The notification's tap intent opens the screen's activity, flagged as coming from the
        // notification and carrying the track index to play.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent opens = shadowOf(tap).getSavedIntent();
        assertEquals(PKG + SCREEN, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
        assertEquals(0, opens.getIntExtra("AutoPlayTrack", -1));

        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), -1);
        // A pause then play reports Paused then Playing, without a new Preparing.
        assertEquals(List.of("Paused", "Playing"), states());
        send(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("First tone", service.getNowPlayingText());
        // Next and previous each prepare and play again, and previous returns to the first track.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), states());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionMovesOnByRepeatMode() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        // Each repeat mode is tested from the same start: playing track 1 and letting it finish.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 1);
            // Clears the states from starting playback so only what completion causes is checked.
            states();
            // Advancing 1100 ms passes the faked 1000 ms track length, so completion runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // With repeat off playback stops; every other mode prepares and plays again.
            List<String> expected = mode == Playlist.RepeatMode.OFF ? List.of("Stopped") : List.of("Preparing", "Playing");
            assertEquals(mode.name(), expected, states());
            // ALL_TRACKS wraps from track 1 back to 0, so track 1 is the last; the other modes
            // play track 1 again.
            if (mode != Playlist.RepeatMode.OFF) assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 1, playlist.getCurrentIndex());
        }
    }

    @Test
    public void trackThatFailsBroadcastsError() {
        // The missing path gets no media info from the fake player, so playing it fails.
        service.setPlaylist(new Playlist.PlaylistExpander("p", "P").expand(new String[] {"/sdcard/missing.ogg"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"LOCAL_FILE"}).build());
        send(service.getPlayAction(), 0);
        // The message names the failed track by its title.
        assertEquals("Unable to play Missing", last("broadcast.ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // The message comes after the stop and its empty now-playing text, so it stays shown.
        assertTrue(got.get(got.size() - 1).getAction().endsWith("broadcast.ERROR"));
    }

    @Test
    public void playIntentForAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        // The screen's playlist is saved to the file its manager's load intent reads.
        new Playlist.PlaylistFile(screenPlaylist()).save(app, SCREEN + "_playlist.json");
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYLIST_ID", SCREEN + "/playlist_1");
        // The manager prefix and load intent tell the service how to fetch a playlist it does not
        // hold.
        play.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591541552_78d808661d_PlaylistManager.getActionPrefix());
        play.putExtra(PKG + "extra.TITLE", "Second tone");
        Intent load = Audioplayer_1591541552_78d808661d_PlaylistManager.createLoadIntent(app, SCREEN + "_playlist.json");
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, load, PendingIntent.FLAG_IMMUTABLE));
        // The play request goes through a pending intent as from a notification, then is delivered
        // to the service by hand.
        PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE).send();
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);

        // The service started the manager through the load pending intent; that request is handed
        // to a real manager.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        IntentService manager = Robolectric.buildService(Audioplayer_1591541552_78d808661d_PlaylistManager.class).create().get();
        manager.onStartCommand(started, 0, 1);
        // The manager loads on its own thread, so this polls for up to about 5 seconds, idling the
        // main looper to deliver its result.
        for (int i = 0; i < 500 && !service.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.isPlaying());
        assertEquals(SCREEN + "/playlist_1", service.getPlaylist().id);
        // Index 1 of the loaded playlist is the file played.
        assertEquals("tone_2.ogg", service.getCurrentItem().uri);
    }

    Intent setAsRingtone(AudioItem item) throws Exception {
        return setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * The folder extra is the screen name, under which its asset tracks are looked up.
     */
    Intent setAsRingtone(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, SCREEN);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // onStartCommand queues the request to the IntentService's worker thread, so the result is
        // polled for up to about 5 seconds.
        Robolectric.buildService(SetRingtoneService.class).create().get().onStartCommand(intent, 0, 1);
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Takes the earliest broadcast, the service's single result.
        return got.remove(0);
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        // Track 0 of the screen playlist is a bundled asset.
        Intent result = setAsRingtone(screenPlaylist().getItem(0));
        assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The new default points at the MediaStore row the service inserted.
        assertTrue(ringtone.toString().startsWith("content://media/external/audio/media/"));
    }

    /** A remote track (or a podcast episode) is downloaded, then stored; one that can't be had is an error. */
    @Test
    public void remoteTrackBecomesTheNotificationSound() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; other paths on the server get a not-found answer, used for the
        // failing case below.
        server.createContext("/e1.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            AudioItem episode = new AudioItem(base + "e1.mp3", "Episode 1", "", AudioItem.TrackType.REMOTE_FILE);
            assertEquals(SetRingtoneService.RINGTONE_SET, setAsRingtone(episode, RingtoneManager.TYPE_NOTIFICATION).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                // The stored sound holds exactly the three bytes the server sent.
                assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
            }
            AudioItem missing = new AudioItem(base + "missing.mp3", "Missing", "", AudioItem.TrackType.REMOTE_FILE);
            // A remote file that cannot be downloaded reports ERROR.
            assertEquals(SetRingtoneService.ERROR, setAsRingtone(missing, RingtoneManager.TYPE_NOTIFICATION).getAction());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamCannotBeTheRingtone() throws Exception {
        AudioItem stream = new AudioItem("http://localhost:8000/stream", "Live", "", AudioItem.TrackType.LIVE_STREAM);
        // A live stream has no file to copy, so the service reports ERROR.
        assertEquals(SetRingtoneService.ERROR, setAsRingtone(stream).getAction());
    }
}
