package com.mivorio.dev804224.app945856;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, if any, for the playlist managers' notices. */
    private static volatile AudioService instance;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    public synchronized Playlist getPlaylist() { return playlist; }

    public synchronized void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** A manager loaded a playlist: a running service holding the same one takes it. */
    static void onPlaylistLoaded(Playlist loaded) { takeIfSame(loaded); }

    /** A manager expanded a playlist: a running service holding the same one takes it. */
    static void onPlaylistExpanded(Playlist expanded) { takeIfSame(expanded); }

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
            int index = current == null ? newPlaylist.getCurrentIndex() : newPlaylist.indexOf(current);
            if (index == -1) return;
            newPlaylist.setCurrentIndex(index);
            newPlaylist.repeatMode = held.repeatMode;
            newPlaylist.shuffleMode = held.shuffleMode;
            service.playlist = newPlaylist;
        }
    }
}
