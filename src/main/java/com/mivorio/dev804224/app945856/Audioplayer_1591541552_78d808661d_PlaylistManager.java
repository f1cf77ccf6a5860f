package com.mivorio.dev804224.app945856;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service performs the various Playlist tasks in the background:
 * loading a locally stored playlist, expanding a playlist from resource arrays,
 * and saving a playlist. Results are reported with local broadcasts.
 */
public class Audioplayer_1591541552_78d808661d_PlaylistManager extends IntentService {
	// IntentService actions
	private static final String BASE_NAME = "com.mivorio.dev804224.app945856.Audioplayer_1591541552_78d808661d.PlaylistManager.";
	/**
	 * ACTION_CANCEL is not handled by onHandleIntent; onStartCommand acts on it. The other three
	 * actions are handled only there.
	 */
	public static final String ACTION_LOAD = BASE_NAME + "action.LOAD";
	public static final String ACTION_EXPAND = BASE_NAME + "action.EXPAND";
	public static final String ACTION_SAVE = BASE_NAME + "action.SAVE";
	public static final String ACTION_CANCEL = BASE_NAME + "action.CANCEL";

	// Broadcast actions
	private static final String BROADCASTS_BASE_NAME = BASE_NAME + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCASTS_BASE_NAME + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCASTS_BASE_NAME + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCASTS_BASE_NAME + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCASTS_BASE_NAME +  "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCASTS_BASE_NAME +  "ERROR";
	// Request parameters
	private static final String EXTRAS_BASE_NAME = "com.mivorio.dev804224.app945856.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRAS_BASE_NAME + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_BASE_NAME + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_BASE_NAME + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_BASE_NAME + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_BASE_NAME + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_BASE_NAME + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_BASE_NAME + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_BASE_NAME + "SAVE_AFTER_EXPANDING";

	// Extra parameters
	public static final String EXTRA_STATUS = EXTRAS_BASE_NAME + "STATUS";

	// Name of the SharedPreferences file holding the status
	private static final String PREFS_NAME = "com.mivorio.dev804224.app945856.Audioplayer_1591541552_78d808661d.PlaylistManager";

	// 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the playlist outlives each service instance. Both the load and expand broadcasts
	 * replace it, and setCurrentPlaylist can replace it from outside.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1591541552_78d808661d_PlaylistManager() {
		// The name passed to super becomes the worker thread's name.
		super(Audioplayer_1591541552_78d808661d_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Sets the current playlist
	 *
	 * @param playlist The current playlist instance, or null
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Retrieves the current playlist that is being managed by this service
	 *
	 * @return The current playlist instance, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. An expansion below is cancelled regardless of
		// status.
		if (status != PlaylistStatus.SAVING) {
			// Stop an unfinished file operation unless a save is in progress
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.action = Playlist.PlaylistFile.FileAction.CANCEL;
			}
		}
		// Likewise stop an unfinished expansion
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent, because queued intents only
			// reach the worker after the current one finishes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Stop the running operations right away
				if (playlistFile != null) {
					playlistFile.action = Playlist.PlaylistFile.FileAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service; onDestroy is called afterwards
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Performs the playlist management operation as requested via an Intent
	 *
	 * @param intent What the caller wants to do and with what parameters
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 24 hours. createLoadIntent passes 0, which accepts any
				// age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any of the three cancel sources reports CANCELLED_LOADING, even if a
					// playlist was read. By then loadPlaylist has already set FRESH and notified
					// AudioService.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							// The broadcast carries whatever status loadPlaylist left: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastNotLoadedError(fileName);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is copied once so a concurrent setCurrentPlaylist cannot change the
				// parent midway through.
				final Playlist parent = currentPlaylist;
				if (parent != null) {
					// Captured up front so error broadcasts report the id this request started
					// with.
					final String originalPlaylistId = parent.id;
					// All four IDs must be supplied. A missing extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name still passes this test, so save may be true. savePlaylist then
					// reports ERROR_SAVING.
					final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						// User cancelled before we got started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
					} else if (parent != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(parent.id, parent.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = parent.description;
								expander.artist = parent.artist;
								expander.album = parent.album;
								expander.imageUrl = parent.imageUrl;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a result finished after a cancel is
					// discarded.
					if (expander != null && expander.isCancelled()) {
						// User cancelled while it was running
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast makes it
						// current. The save writes the expanded one too.
						AudioService.onPlaylistExpanded(expanded);
						broadcastPlaylistExpanded(parent.id, expanded);
						if (save) {
							savePlaylist(expanded, fileName);
						}
					} else if (!cancelled) { // a cancel seen before expanding is reported already
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before writing so onDestroy will not cancel the write.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current at this moment. A null playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}

	/**
	 * Loads a playlist from the chosen file, using the given max age
	 *
	 * @param fileName         The name of the file from which to read the playlist
	 * @param maxAgeMillisecs  The maximum age of the cached playlist. 0 means an unlimited age is accepted
	 * @return          The playlist that was read from the file, or null if it could not be used
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// The file is kept in a field so onStartCommand and onDestroy can cancel it.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// See how old the file is
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled open returns null with the status left unchanged, a failed one with
				// ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					long ageMillisecs = now - playlistFile.timestamp;
					// With a max age of 86400000 and a timestamp 90000000 ms ago, the age exceeds
					// the limit, so the file is STALE. A timestamp in the future is also stale. A
					// max age of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// File is either of the future or older than allowable max age
						setStatus(PlaylistStatus.STALE);
					} else {
						final Playlist playlist = playlistFile.getPlaylist(this);
						// If file is good and given max age is relaxed, load contents into playlist object
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Saves the given playlist to the chosen filename.
	 *
	 * @param p The playlist to save
	 * @param fileName The file in which to save the playlist
	 */
	private void savePlaylist(Playlist p, String fileName) {
		// Every failure, whether a null playlist, a null or empty name, or an IOException, ends in
		// ERROR_SAVING with an error broadcast. Success returns early.
		if (p != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.PlaylistFile(p);
				if (playlistFile != null) {
					try {
						playlistFile.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(fileName);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Sets the current status and stores it locally
	 *
	 * @param status The new current status of this playlist
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcasts read it right after this call.
		this.status = status;
		// Update the status on disk
		putStatus("STATUS", status);
	}

	/**
	 * Puts the latest status in locally stored SharedPreferences so that everything in the app
	 * can get the up-to-date status of the current playlist operation
	 *
	 * @param key The key of the preference to set
	 * @param status The status to store
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				ed.commit();
			}
		}
	}

	/**
	 * Gets the current status of the playlist, to find out what needs to happen next or how to modify the UI
	 *
	 * @param c Context object which gives access to this app's playlist's stored preferences
	 * @return The current status of the playlist management
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get the current status locally
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN.
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a constant,
			// so renaming a constant breaks previously stored values.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Is this playlist currently being expanded?
	 *
	 * @param c The current context
	 * @return  Whether the current playlist is still being expanded
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Reads the persisted value, so it works when the service is not running. It reflects the
		// last status written.
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is this playlist currently still in the process of being loaded or is still being expanded?
	 *
	 * @param c The current context
	 * @return  Whether the current playlist is busy loading or busy expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is this playlist currently still in the process of being expanded or is still being saved?
	 *
	 * @param c The current context
	 * @return  Whether the current playlist is busy saving or busy expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an Intent for loading the file
	 *
	 * @param c Context to attach the service to
	 * @param fileName The relative filename to load
	 * @return The Intent that PlaylistManager needs to pick up in onHandleIntent
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1591541552_78d808661d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @param filename The file in which the saved playlist file was stored
	 */
	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		// Tell the receivers that the playlist was saved
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * @param fileName  The filename that the operation was attempting to handle
	 * @param originalPlaylistId The ID of the playlist being expanded
	 */
	private void broadcastError(String fileName, String originalPlaylistId) {
		final Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so it describes the failure being reported.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (originalPlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		}
		// Tell the receivers about the error
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Notify that a playlist has been loaded
	 *
	 * @param filename The name of the file that was loaded
	 * @param p The loaded playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			final Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep the loaded playlist as the current one
			currentPlaylist = p;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			// Tell the receivers that the playlist has been loaded
			broadcastManager.sendBroadcast(i);
		} else {
			broadcastNotLoadedError(filename);
		}
	}

	/**
	 * Notify that a playlist could not be found or loaded
	 *
	 * @param filename The name of the file that was attempted to be loaded
	 */
	private void broadcastNotLoadedError(String filename) {
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		// Tell the receivers that the playlist has not been loaded
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * @param parentId  The ID of the playlist that's being expanded
	 * @param  p  The playlist of which the parent has now been expanded
	 */
	private void broadcastPlaylistExpanded(String parentId, Playlist p) {
		if (p != null) {
			final Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep the expanded playlist as the current one
			currentPlaylist = p;
			i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			// Tell the receivers that the playlist has been expanded
			broadcastManager.sendBroadcast(i);
		} else {
			broadcastError(null, parentId);
		}
	}

	/**
	 * Get the prefix of all actions that are supported by PlaylistManager
	 *
	 * @return Actions that PlaylistManager recognises and handles
	 */
	public static String getActionPrefix() {
		// Covers the service and broadcast actions only. The extras use a different base name.
		return BASE_NAME;
	}

}
