/*
 * Runs queued playlist work on the IntentService worker thread, one intent at a time: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving it.
 * Cancellation is the exception, because onStartCommand handles it on the main thread as soon as
 * it arrives. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Results
 * go out as local broadcasts whose extras carry the filename, the playlist id or the status name.
 * A playlist produced by a load or an expand is handed to AudioService and kept in a static field
 * that outlives the service instance.
 */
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

public class Audioplayer_1591541863_d2d2721244_PlaylistManager extends IntentService {
	// prefix of the actions this IntentService can perform, e.g. ACTION_LOAD
	public static String getActionPrefix() {
		return "com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.";
	}
	/**
	 * These are built from getActionPrefix() during static initialisation, and createLoadIntent
	 * and onHandleIntent compare against these exact strings.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// intent extra data keys
	private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev804224.app945856.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev804224.app945856.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcast actions that communicate from PlaylistManager to other parts of the app.
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	// broadcast keys
	public static final String BROADCAST_EXTRA_PARAM_STATUS = "com.mivorio.dev804224.app945856.PlaylistManager.extra.STATUS";
	// for broadcasts involving playlists:
	public static final String BROADCAST_EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * This is set in onCreate, and every broadcast helper uses it, so no broadcast may be sent
	 * before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The last status set on this instance. broadcastError and the NOT_LOADED broadcast copy its
	 * name, so setStatus must be called before them. It is written on the worker thread and read
	 * on the main thread in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Worker objects for loading, saving and expanding playlists.
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Both workers are replaced for each load, save or expand on the worker thread. They are read
	 * from the main thread by onStartCommand and onDestroy to cancel them, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Only ACTION_CANCEL sets this and nothing clears it. Once set, every later LOAD on this
	 * instance ends as CANCELLED_LOADING, and every later EXPAND ends as CANCELLED_EXPANDING
	 * without running the expander.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so the playlist survives the service stopping and restarting. A successful load or
	 * expand replaces it, and ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1591541863_d2d2721244_PlaylistManager() {
		super("Audioplayer_1591541863_d2d2721244_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1591541863_d2d2721244_PlaylistManager.currentPlaylist = currentPlaylist;
	}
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
		// A running file load or save is flagged for cancellation unless the status is SAVING, so
		// a save under way is not flagged when the service is destroyed.
		if (status != PlaylistStatus.SAVING 
			&& playlistFile != null
			&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.action = Playlist.PlaylistFile.FileAction.CANCEL;
		}
		// A pending or running expansion is cancelled whatever the status.
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. A cancel
			// therefore reaches the workers while a long load, save or expand is still running,
			// instead of waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// cancel current activity before, after, or during LOAD or SAVE.
				if (playlistFile != null)
					playlistFile.action = Playlist.PlaylistFile.FileAction.CANCEL;
				// cancel during file expansion.
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				// This requests the service to stop, which leads to onDestroy and its own
				// cancellation checks.
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, which queues it; the CANCEL branch in
		// onHandleIntent then does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// With no max-age extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day. createLoadIntent passes 0, which disables the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename is reported as ERROR_LOADING without calling
				// loadPlaylist.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded fully
					// is still discarded if a cancel arrived meanwhile.
					if (cancelled 
						|| 
						(playlistFile != null && playlistFile.isCancelled())
						|| 
						(playlistBuilder != null && playlistBuilder.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else {
						if (p != null) {
							if (p != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes current before the broadcast is
								// sent, so a receiver calling getCurrentPlaylist sees it.
								currentPlaylist = p;
								broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
								broadcast.putExtra(BROADCAST_EXTRA_PARAM_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(BROADCAST_EXTRA_PARAM_STATUS, status.name());
							broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);

						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static current playlist. With none,
				// ERROR_EXPANDING is broadcast carrying neither a filename nor an id.
				final Playlist parent = currentPlaylist;
				if (parent != null) {
					final String playlistId = parent.id;
					final Playlist expanded;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A missing filename extra is null, not "", so it passes this test; with the
					// save flag set, savePlaylist then reports ERROR_SAVING. Only an empty string
					// skips the save.
					boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename) &&
							intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
					// Check cancelled before running the PlaylistExpander
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
					}
					else if (parent != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is built with the parent's id and title, and the lines
							// below copy the parent's description, image URL, author and link into
							// it.
							playlistBuilder = new Playlist.PlaylistExpander(parent.id, parent.title);
							if (playlistBuilder != null) {
								String[] filesArr = resources.getStringArray(filesResId);
								String[] titlesArr = resources.getStringArray(titlesResId);
								String[] descriptionsArr = resources.getStringArray(descriptionsResId);
								String[] trackTypesArr = resources.getStringArray(trackTypesResId);
								playlistBuilder.description = parent.description;
								playlistBuilder.imageUrl = parent.imageUrl;
								playlistBuilder.author = parent.author;
								playlistBuilder.link = parent.link;
								expanded = playlistBuilder.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					}
					else {
						expanded = null;
					}

					// Checked after building, so a cancel during expansion wins even if a playlist
					// was produced.
					if  (
						    playlistBuilder != null
						    &&
						    playlistBuilder.isCancelled()
						)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before
						// currentPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcast.putExtra(BROADCAST_EXTRA_PARAM_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread after the broadcast, so EXPANDED
						// is overwritten by SAVING and then by SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) { savePlaylist(expanded, expandedPlaylistFilename); }
					}
					else if (!cancelled) { // a cancel seen before expanding is reported already
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without cancel or error and passes the age
	 * check. Every other outcome returns null and leaves the reason in status. A cancelled load
	 * with no error leaves status at LOADING, and onHandleIntent then turns it into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist p = null;
		long fileAge = -1L;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// current time, to compute the file's age
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasError()) { // cancelled or failed
					if (playlistFile.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Age is measured from the time taken before the read. With maxAgeMillis
					// 86,400,000, a timestamp 25 hours old gives fileAge 90,000,000, so the status
					// is STALE and null is returned. A timestamp in the future gives a negative
					// age and is also STALE. Any maxAgeMillis of 0 or less accepts a file of any
					// age.
					fileAge = now - playlistFile.timestamp;
					if (maxAgeMillis > 0L
							&& (fileAge < 0L || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent makes the playlist
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file maps to NOT_FOUND, separate from the ERROR_LOADING used for other
				// I/O failures, so the NOT_LOADED status extra tells the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Every outcome is broadcast, either as SAVED with the filename or as an error carrying
	 * ERROR_SAVING. A null playlist or a null or empty filename fails before any PlaylistFile is
	 * built.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// playlistFile now points at the saving worker, so an ACTION_CANCEL arriving during
			// the save flags this save.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step. Callers must call this before any broadcast
	 * that reports status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		// This preferences name must match the one in readStatus, which reads the value back from
		// other components.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes the value to disk before returning, which happens on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper helper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = helper.getSharedPreferences("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This and the two helpers below read the stored status rather than a live instance, so any
	 * ContextWrapper can call them, and they report the last status written.
	 */
	static boolean isExpanding(ContextWrapper helper) {
		return readStatus(helper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper helper) {
		final PlaylistStatus status = readStatus(helper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper helper) {
		final PlaylistStatus status = readStatus(helper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
									Audioplayer_1591541863_d2d2721244_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status name is what tells receivers which operation failed. The filename is added for
	 * load and save, the playlistId for expand, and either may be absent, as when an empty
	 * filename or no current playlist is reported.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(BROADCAST_EXTRA_PARAM_STATUS, status.name());
		// for LOAD and SAVE
		if (filename != null) {
			broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		// for EXPAND
		if (playlistId != null) {
			broadcast.putExtra(BROADCAST_EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

}
