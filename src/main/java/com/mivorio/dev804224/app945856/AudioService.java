/*
 * Plays one Playlist at a time on a single MediaPlayer, driven by action intents sent to
 * onStartCommand and by the player's prepared, completion and error callbacks. play builds a fresh
 * player for each track and prepares it asynchronously; onPrepared starts it, onCompletion
 * advances, and onError retries network tracks before fail. A PLAY for an unknown playlist id
 * stops playback, fires the manager's load intent and waits; the static onPlaylistLoaded hands the
 * result to the running instance on the main thread. Each state and text change goes out as a
 * local broadcast, and any state but Stopped keeps the service in the foreground.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the screens' playlists through MediaPlayer, a started and bound service. It reports to
 * the screens through local broadcasts and stays in the foreground with a notification while a
 * track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel as the STATE extra of STATE_CHANGED broadcasts, so receivers match them as
     * strings.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev804224.app945856.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String CHANNEL = "playback";
    /** Network tracks that fail are tried this many times again before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /** The running service, if any, for the playlist managers' notices. */
    private static volatile AudioService instance;

    /** Retries spent on the current track; the screens reset it when they hand over a list. */
    public int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    /** The track loaded in the player. */
    private AudioItem playerItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * prepared is true only from onPrepared until the next releasePlayer, and guards seekTo,
     * getPosition and getDuration; fromCache records whether the current remote track plays from a
     * cached file.
     */
    private boolean prepared, autoResume, fromCache;
    /**
     * playerType keeps its value from the last intent that carried the extra and is echoed in each
     * STATE_CHANGED broadcast.
     */
    private int resumePosition, playerType;
    private String nowPlayingText = "";
    /** A PLAY for a playlist the service did not hold waits here for the manager's load. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver loadFailureReceiver;
    private LocalBroadcastManager broadcaster;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) return START_NOT_STICKY;
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        String action = intent.getAction();
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        if (getPlayAction().equals(action)) {
            // inPlayer means the player holds the track the PLAY names, an index of -1 meaning the
            // playlist's current track.
            boolean inPlayer = playlist != null && playerItem != null
                    && playerItem.isSameItem(playlist.getItem(index == -1 ? playlist.getCurrentIndex() : index));
            // Branch order: a different playlist id wins first; then a paused player holding the
            // named track resumes; otherwise the track restarts unless it is already playing.
            // Example: PLAY for index 2 while track 2 plays does nothing; while track 1 plays,
            // track 2 starts from its beginning.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadThenPlay(intent, playlistId, index);
            } else if (state == PlaybackState.Paused && inPlayer) {
                resume();
            } else if (playlist != null && !(state == PlaybackState.Playing && inPlayer)) {
                play(index == -1 ? playlist.getCurrentIndex() : index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // A track plays only when next or previous reports a move.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) play(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /** Has the playlist's manager load it (the intent's pending intent); onPlaylistLoaded plays it. */
    private void loadThenPlay(Intent intent, String playlistId, int index) {
        // A missing load intent makes send throw NullPointerException, which is caught below and
        // reported as a load failure.
        PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        String title = intent.getStringExtra(PREFIX + "extra.TITLE");
        String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        // stop runs first because it clears any earlier pending id and receiver; setting
        // pendingPlaylistId after it keeps stop from erasing the new one.
        stop();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (managerPrefix != null) {
            // Either a PLAYLIST_NOT_LOADED or an ERROR broadcast from the manager ends the wait
            // through fail, whose stop also unregisters this receiver.
            IntentFilter failures = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            failures.addAction(managerPrefix + "broadcast.ERROR");
            failures.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    fail(getString(R.string.error_loading_playlist));
                }
            }, failures);
        }
        setNowPlayingText(title != null ? title : "");
        // Preparing also puts the service in the foreground while the manager loads.
        setState(PlaybackState.Preparing);
        try {
            load.send();
        } catch (PendingIntent.CanceledException | NullPointerException e) {
            fail(getString(R.string.error_loading_playlist));
        }
    }

    /**
     * Called from every stop, so a playlist that arrives after a stop no longer matches
     * pendingPlaylistId and is only offered to takeIfSame.
     */
    private void endPendingLoad() {
        pendingPlaylistId = null;
        if (loadFailureReceiver != null) broadcaster.unregisterReceiver(loadFailureReceiver);
        loadFailureReceiver = null;
    }

    /** Starts the playlist's track at index from its beginning. */
    private void play(int index) {
        // The old player is released first, so only one MediaPlayer is alive at a time; an invalid
        // index stops playback instead.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        playerItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder when it has one: folder music
                // and uri a.mp3 open music/a.mp3. MediaPlayer lets the caller close the descriptor
                // once setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A remote track plays from the shared cache when it holds the whole file;
                // fromCache records which source was used, for isStreaming.
                String cached = item.isRemote() ? cachedFile(item.uri) : null;
                fromCache = cached != null;
                player.setDataSource(fromCache ? cached : item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // A setup failure takes the same route as a player error, so a remote track gets its
            // retries here too.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only a retried track, with autoResume on and a stored position, seeks before starting.
        if (autoResume && resumePosition > 0) mp.seekTo(resumePosition);
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat mode: OFF stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track leaves no resume position for the next one.
        resumePosition = 0;
        // AUTOMATIC lets the playlist apply its repeat and shuffle rules; false ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** A network track is tried again, resuming where it broke off; otherwise the error is reported. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        // Example: with retryCount at 0, three failures each restart the track and the fourth goes
        // to fail.
        if (item != null && item.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            // getPosition is -1 when the player never got prepared, so such a track resumes from
            // 0.
            resumePosition = Math.max(getPosition(), 0);
            autoResume = true;
            play(playlist.getCurrentIndex());
        } else {
            fail(getString(R.string.error_playing_track, item == null ? "" : item.title));
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * stop runs first, so receivers of ERROR find playback already stopped.
     */
    private void fail(String message) {
        stop();
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(error);
    }

    private void pause() {
        // Only a playing track pauses; PAUSE is ignored in Preparing, Paused and Stopped.
        if (state != PlaybackState.Playing) return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The pending load and the player are cleared even when already stopped; the broadcasts and
     * leaving the foreground happen only on an actual change.
     */
    private void stop() {
        endPendingLoad();
        releasePlayer();
        if (state == PlaybackState.Stopped) return;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopForeground(true);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) player.release();
        player = null;
        playerItem = null;
    }

    /**
     * Ignored until the player is prepared; the new position is broadcast to the screens.
     */
    public void seekTo(int position) {
        if (!prepared) return;
        player.seekTo(position);
        Intent moved = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        moved.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcast(moved);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcast(changed);
        // play and loadThenPlay set the text before the state, so the rebuilt notification shows
        // the new text.
        if (newState != PlaybackState.Stopped) showNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent changed = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** In the foreground with the now-playing text; a tap opens the screen that owns the playlist. */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists adds no second channel, so doing it on
            // each call is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText).setOngoing(true);
        if (playlist != null && playlist.ownerClass != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extras name the current track and mark the start as coming from the
            // notification; FLAG_UPDATE_CURRENT refreshes them in the one pending intent with
            // request code 0.
            open.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        Notification notification = builder.build();
        // The notification id stays 1, so each call replaces the same notification.
        startForeground(1, notification);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded in the player, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The track in hand comes over the network, not from the cache. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Stopped, a non-remote track, or a track played from the cache all count as not
        // streaming.
        return state != PlaybackState.Stopped && item != null && item.isRemote() && !fromCache;
    }

    /** The whole file of a remote track in the screens' shared cache, or null when it holds none. */
    private static String cachedFile(String uri) {
        // A cache entry counts only when marked downloaded and its file still exists on disk.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    /** Position in ms, -1 with no track loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 with no track loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        Playlist p = playlist;
        return p == null ? null : p.getCurrentItem();
    }

    public synchronized Playlist getPlaylist() {
        return playlist;
    }

    public synchronized void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** Whether a retried track resumes where it broke off rather than from its start. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
        // Turning it off also drops a stored position, so the next start begins at 0.
        if (!autoResume) resumePosition = 0;
    }

    /** A manager loaded a playlist: a PLAY waiting for it plays it; else see takeIfSame. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // Checked here and again on the main thread, since a stop or another PLAY in between may
        // clear or replace pendingPlaylistId.
        if (service != null && loaded != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.handler.post(() -> {
                if (!loaded.id.equals(service.pendingPlaylistId)) return;
                int index = service.pendingTrackIndex;
                service.endPendingLoad();
                service.setPlaylist(loaded);
                service.play(index == -1 ? loaded.getCurrentIndex() : index);
            });
        } else {
            takeIfSame(loaded);
        }
    }

    /** A manager expanded a playlist: a running service holding the same one takes it. */
    static void onPlaylistExpanded(Playlist expanded) {
        takeIfSame(expanded);
    }

    /**
     * Takes the new copy of the playlist it holds, keeping its current track, when the new copy
     * has that track (or none is current).
     */
    private static void takeIfSame(Playlist newPlaylist) {
        AudioService service = instance;
        if (service == null || newPlaylist == null) return;
        synchronized (service) {
            Playlist held = service.playlist;
            if (held == null || !held.isSamePlaylist(newPlaylist)) return;
            AudioItem current = held.getCurrentItem();
            // Example: the held copy is on track X at index 2 and the new copy has X at index 5,
            // so the new copy takes over at 5. If X is gone, indexOf gives -1 and the held copy
            // stays.
            int index = current == null ? newPlaylist.getCurrentIndex() : newPlaylist.indexOf(current);
            if (index == -1) return;
            newPlaylist.setCurrentIndex(index);
            newPlaylist.repeatMode = held.repeatMode;
            newPlaylist.shuffleMode = held.shuffleMode;
            // The swap happens under the service's lock, the one getPlaylist and setPlaylist take;
            // the track in the player is not restarted.
            service.playlist = newPlaylist;
        }
    }
}
