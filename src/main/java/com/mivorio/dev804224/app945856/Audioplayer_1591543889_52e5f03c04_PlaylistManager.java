/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. onHandleIntent
 * dispatches on the intent action. onStartCommand sees cancel requests on the main thread, where
 * it sets a flag and cancels the active store or expander. Each step records a PlaylistStatus in a
 * field and in private shared preferences, so other components can query it through the static
 * getStatus helpers. Results go out as local broadcasts whose actions start with BROADCAST_PREFIX,
 * and successful loads or expansions replace the static current playlist.
 */
package com.mivorio.dev804224.app945856;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591543889_52e5f03c04_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev804224.app945856.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev804224.app945856.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev804224.app945856.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev804224.app945856.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev804224.app945856.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev804224.app945856.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev804224.app945856.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME =
            "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager";

    /**
     * Returns the common start of the ACTION_* constants and BROADCAST_PREFIX. The EXTRA_* keys
     * use a shorter prefix without the class name, so it does not match them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.";
    }

    /**
     * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, hence volatile. Nothing shown here resets it, so once set it stays true for this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Store and expander of the operation in progress, kept in fields so onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance. It is replaced by setCurrentPlaylist,
     * sendLoadedBroadcast and sendExpandedBroadcast.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(@Nullable Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Audioplayer_1591543889_52e5f03c04_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1591543889_52e5f03c04_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is not told to cancel; otherwise a load or save in
        // progress gets the CANCEL action.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.action = Playlist.PlaylistFile.FileAction.CANCEL;
            }
        }

        if (null != playlistExpander) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent runs queued intents one at a time, so
            // a cancel queued behind a running load would only be seen after that load ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != playlistStore) {
                    playlistStore.action = Playlist.PlaylistFile.FileAction.CANCEL;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but in onHandleIntent ACTION_CANCEL
        // matches no branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms, computed as long. createLoadIntent always passes
                // 0 instead, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, (long)24*60*60*1000); // default: 1 day
                // A null or empty filename ends with ERROR_LOADING, and the broadcast has no
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and takes precedence over the result: even
                // a loaded playlist is then reported as CANCELLED_LOADING through the error
                // broadcast, although loadPlaylist may already have passed it to AudioService.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    if (null != playlist) {
                        sendLoadedBroadcast(filename, playlist);
                    } else {
                        // A null playlist means the status is STALE, NOT_FOUND or ERROR_LOADING,
                        // and the not-loaded broadcast carries that status name.
                        sendNotLoadedBroadcast(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // work on a snapshot, the static playlist may be replaced meanwhile
                final Playlist sourcePlaylist = currentPlaylist;
                if (null == sourcePlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Kept so later error broadcasts can name the playlist that failed.
                String playlistId = sourcePlaylist.id;

                Playlist playlist = null;

                // Absent extras default to 0, which is not a valid resource ID, so the intent
                // needs all four array IDs for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean alsoSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                } else if (null != sourcePlaylist) {
                    Resources res = getResources();
                    if (null != res) {
                        // Stored in the field before expanding so a cancel arriving meanwhile
                        // reaches it. The source playlist's metadata is copied onto it before
                        // expand and build.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (null != playlistExpander) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.link = sourcePlaylist.link;
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel seen through the expander takes precedence over a built playlist.
                if (null != playlistExpander && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (null != playlist)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the expanded playlist, not the source one.
                    AudioService.onPlaylistExpanded(playlist);

                    if (null != playlist) {
                        // sendExpandedBroadcast also makes the expanded playlist the current one.
                        sendExpandedBroadcast(playlist);
                    }

                    // Saving follows the EXPANDED broadcast, so status then moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (alsoSave) {
                        savePlaylist(playlist, filename);
                    }
                } else if (!cancelled) { // a cancel seen before expanding is reported already
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever static playlist is current when the intent runs. A null playlist
                // or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (null != playlistStore) {
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    long delta = now - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here; currentPlaylist is set later, in
                        // sendLoadedBroadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after the saved broadcast. A null or empty input and an IOException
     * both fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so a cancel from onStartCommand reaches this save.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (null == playlistStore) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Keeps the field, used for broadcast extras and in onDestroy, in step with the persisted
     * copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == sharedPref) {
            return;
        }
        final SharedPreferences.Editor editor = sharedPref.edit();
        if (null == editor) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so getStatus called from elsewhere sees the new value once
        // setStatus returns. The status is stored as the enum name.
        editor.commit();
    }

    /**
     * Static and backed by preferences, so it works without a service instance. It yields UNKNOWN
     * when no status was ever stored, and valueOf throws on a stored name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPref && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus result = getStatus(contextWrapper);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus result = getStatus(contextWrapper);
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 disables the staleness check, so any readable file is used.
     */
    static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591543889_52e5f03c04_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    private void sendLoadedBroadcast(@Nullable String filename, @NonNull Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending because LocalBroadcastManager delivers later on the main thread, and
        // receivers can then read the new playlist through getCurrentPlaylist.
        currentPlaylist = playlist;
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers which case applies, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(@NonNull Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name tells which operation failed. Load and save errors pass a filename, expand
     * errors the playlist ID, and either may be absent.
     */
    private void sendErrorBroadcast(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
