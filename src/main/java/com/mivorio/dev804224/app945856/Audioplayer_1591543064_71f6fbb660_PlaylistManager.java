/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each status change is saved to shared
 * preferences, which activities read back through readStatus and its helpers. A load reads a file,
 * checks its age and, on success, becomes the static current playlist. An expand builds a new
 * playlist from the current one plus four string-array resources and can then save it. A save
 * writes the current playlist, and cancel intents are caught on the main thread by flipping
 * volatile state that the worker checks between steps.
 */
package com.mivorio.dev804224.app945856;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591543064_71f6fbb660_PlaylistManager extends IntentService {
	
    /**
     * Every action and broadcast name is built on this prefix, so a receiver has to match these
     * full strings; getActionPrefix exposes it for that.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.";

    // Intent to load a playlist from a file
    // Sends PLAYLIST_LOADED broadcast when done
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    // Intent to expand a playlist's metadata
    // Sends PLAYLIST_EXPANDED broadcast when done
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Intent to save a playlist to a file
    // Sends PLAYLIST_SAVED broadcast when done
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    // Intent to cancel a queued or running load, expand or save
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras for LOAD
    private static final String EXTRA_FILENAME = "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME";
    /**
     * Read with a one-day default when the extra is absent; zero or less turns the age check off
     * in loadPlaylistFile, and zero is what createLoadIntent sends.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev804224.app945856.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras for EXPAND
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev804224.app945856.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Extras for SAVE
    // Uses EXTRA_FILENAME from LOAD

    // Extras for PLAYLIST_LOADED and PLAYLIST_EXPANDED
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.PLAYLIST_ID";

    // Extras for PLAYLIST_SAVED
    // Uses EXTRA_FILENAME from LOAD
    
    // Extras for ERROR broadcast
    private static final String EXTRA_STATUS = "com.mivorio.dev804224.app945856.PlaylistManager.extra.STATUS";

    // Broadcast intents that this playlist manager sends to notify the rest of us on its progress
    //
    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    /**
     * PLAYLIST_NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME; ERROR carries EXTRA_STATUS plus
     * whichever of filename and playlist ID the failing step knew.
     */
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
    							PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",    
    							PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
    							PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
    							ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Static, so the playlist outlives a single intent and service instance within the process;
     * LOAD and EXPAND replace it, SAVE writes it, and setCurrentPlaylist lets other code set it
     * directly.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Set in onCreate; every result broadcast goes through it, so results stay inside this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    // Volatile state variables for use of our thread with the PlaylistManager in other threads
    private volatile boolean cancelled;
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object of the latest load or save so that a cancel arriving on the main
     * thread can set its action to CANCEL mid-operation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    
    
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1591543064_71f6fbb660_PlaylistManager() {
		super("Audioplayer_1591543064_71f6fbb660_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// If we are shutting down and there was a background load or expansion that we were in the middle of and if it hasn't yet completed, then cancel it
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
    		playlistFile.action = Playlist.PlaylistFile.FileAction.CANCEL;
    	if (expander != null && (expander.isPending() || expander.isRunning()))
   			expander.cancel();
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, which is the only way a cancel can
    	// reach work already running on the worker thread.
    	if (intent != null) {
        	String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
        		// Nothing in this class clears the flag, so every intent this instance handles
        		// afterward sees it set.
        		cancelled = true;
        		// If we are currently in the middle of a load or save operation, cancel it
        		if (playlistFile != null)
        			playlistFile.action = Playlist.PlaylistFile.FileAction.CANCEL;
        		// If we are currently in the middle of an expansion operation, cancel it
        		if (expander != null)
        			expander.cancel();
        		stopSelf();
     		}
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
        	final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        		// Without a file name there is nothing to load
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
        		// If the load was cancelled, report it with an ERROR broadcast
        		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		}
        		else if (playlist != null) {
            		// Broadcast PLAYLIST_LOADED to any components who are interested
            		if (playlist != null) {
            	        Intent returnIntent = new Intent();
            	        returnIntent.setAction(PLAYLIST_LOADED);
            	        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	        // Stored before the broadcast is sent, so a receiver calling
            	        // getCurrentPlaylist already gets the new playlist.
            	        currentPlaylist = playlist;
            	        returnIntent.putExtra(EXTRA_FILENAME, filename);
            	        returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            	        broadcastManager.sendBroadcast(returnIntent);
            		}
        		} else {
        			// Nothing was loaded (not found, stale or failed): tell listeners the current status
        	        Intent returnIntent = new Intent();
        	        returnIntent.setAction(PLAYLIST_NOT_LOADED);
        	        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	        // Status is whatever loadPlaylistFile left: STALE, NOT_FOUND or ERROR_LOADING.
        	        returnIntent.putExtra(EXTRA_STATUS, status.name());
        	        returnIntent.putExtra(EXTRA_FILENAME, filename);
        	        broadcastManager.sendBroadcast(returnIntent);
        		}
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion needs a playlist already loaded or set; with none, the ERROR broadcast
        		// below has neither filename nor ID.
        		Playlist playlist = currentPlaylist;
        		if (playlist != null) { 
        			String playlistID = playlist.id;
	        		// A missing ID extra reads as 0; the four arrays go to the expander together
	        		// in this order.
	        		int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// An empty filename turns saving off, but a null one does not. Example:
	        		// filename "" gives no save; filename null with the flag true calls
	        		// savePlaylist, which broadcasts ERROR with status ERROR_SAVING.
	        		boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
	    			Playlist expandedPlaylist = null;
	        		// A cancel that arrived earlier skips expansion; the !cancelled test further
	        		// down keeps it from being reported a second time.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        		} else if (playlist != null) {
	        			Resources res = getResources();
	        			if (res != null) {
	        				// The expander starts from the playlist's ID and name
	            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                		if (expander != null) {
			            		String[] files = res.getStringArray(filesResID);
				            	String[] titles = res.getStringArray(titlesResID);
				            	String[] descriptions = res.getStringArray(descriptionsResID);
				            	String[] trackTypes = res.getStringArray(trackTypesResID);
				            	// Carry the playlist's settings over to the expander
				            	expander.artist = playlist.artist;
				            	expander.album = playlist.album;
				            	expander.imageUrl = playlist.imageUrl;
				            	expander.genre = playlist.genre;
				            	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                		}
        				}
	        		}
        			
            		if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistID);
        			} else if (expandedPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService hears first, then listeners get PLAYLIST_EXPANDED, and the
        				// optional save runs last, so the broadcast never waits on file writing.
        				AudioService.onPlaylistExpanded(expandedPlaylist);
	            		// Broadcast PLAYLIST_EXPANDED to any components who are interested
	            		if (expandedPlaylist != null) {
	            	        Intent returnIntent = new Intent();
	            	        returnIntent.setAction(PLAYLIST_EXPANDED);
	            	        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	        currentPlaylist = expandedPlaylist;
	            	        returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            	        broadcastManager.sendBroadcast(returnIntent);
	            		}
	            		
	            		if (saveAfterExpanding)
	            			savePlaylist(expandedPlaylist, filename);
            		} else if (!cancelled) { // a cancel seen before expanding is reported already
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistID);
            		}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever currentPlaylist holds at this moment; a null playlist or a null
        		// or empty filename ends in ERROR_SAVING.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// Cancelling is handled in onStartCommand
        	}
        }
    }
	
	/**
	 * Bypasses status and broadcasts; it only swaps the shared playlist.
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loaded without cancel or error and passed the age
	 * check. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING; a cancelled
	 * load leaves status at LOADING for the caller's cancel check.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
	    if (playlistFile != null) {
	    	try {
	    		// Taken before load, so the time spent reading does not count toward the file's
	    		// age.
	    		long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					// With a maximum age set, a file that is older or dated in the future is stale
					long ageMillis = now - playlistFile.timestamp;
					// Example: with a one-day limit of 86400000 ms, a file stamped two days ago
					// gives ageMillis 172800000 and is STALE. A stamp one minute in the future
					// gives -60000 and is also STALE, while with maxAgeMillis 0 any stamp passes.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
		        		setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			    		// AudioService hears of the playlist here, before onHandleIntent stores it
			    		// as current or broadcasts it.
			    		AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
        		// FileNotFoundException is a subclass of IOException, so it must stay caught first
        		// to yield NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}
	
	/**
	 * Sends PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
	 * IOException sets ERROR_SAVING and sends ERROR with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
    	    if (playlistFile != null) {
    	    	try {
    				playlistFile.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				saved = true;
    				// Sent only after save returns without throwing.
    				broadcastSaved(filename);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
            }
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the in-memory value and the persisted copy stay
	 * the same.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusValue("STATUS", newStatus);
	}
	
	private void putStatusValue(String key, PlaylistStatus value) {
 		// Update status for persistence
		SharedPreferences stateFile = getSharedPreferences("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager", Context.MODE_PRIVATE);
		if (stateFile != null) {
	    	SharedPreferences.Editor stateFileEditor = stateFile.edit();
	    	if (stateFileEditor != null) {
	    		stateFileEditor.putString(key, value.name());
		    	stateFileEditor.commit();
	    	}
		}
	}
	
	/**
	 * Falls back to UNKNOWN when the key was never written, so a caller that runs before any
	 * request sees UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper callingActivity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
 		// Read the persisted status
		SharedPreferences stateFile = callingActivity.getSharedPreferences("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (stateFile != null && stateFile.contains("STATUS"))
			status = PlaylistStatus.valueOf(stateFile.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper callingActivity) {
		return readStatus(callingActivity) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted value, so the answer reflects the last setStatus even when asked from
	 * another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callingActivity) {
		PlaylistStatus status = readStatus(callingActivity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper callingActivity) {
		PlaylistStatus status = readStatus(callingActivity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591543064_71f6fbb660_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age switches the staleness check off, so a load made with this intent accepts
		// the file however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent; 
	}
	
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
   }
    
    /**
     * status is read while the broadcast is built, so callers set it first; filename and ID are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }
}
