/*
 * Loads a cached playlist from local storage, expands it with string-array resources, and saves
 * it, reporting each outcome through local broadcasts. Requests arrive as intents, and
 * onHandleIntent runs them one at a time on the IntentService worker thread. onStartCommand runs
 * on the main thread, so a CANCEL action can set flags on the running loader or expander while a
 * job is still in progress. The playlist in use lives in a static field shared by load, expand and
 * save, so SAVE and EXPAND act on whatever the last successful LOAD or EXPAND left there. Each
 * status change is also written to private shared preferences, which lets other components query
 * progress through the static helpers without a service instance.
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

public class Audioplayer_1591541344_4a7cc97d8b_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
	 * starts as UNKNOWN per instance, while the persisted copy read by getStatus outlives the
	 * instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Kept as fields so that onStartCommand and onDestroy can cancel them while onHandleIntent is busy
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Static and not tied to an instance, so a playlist set by one LOAD or EXPAND is still there
	 * for a later intent handled by a new service instance.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so every intent this instance
	 * handles afterwards sees it as true.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1591541344_4a7cc97d8b_PlaylistManager() {
		super("Audioplayer_1591541344_4a7cc97d8b_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        // All three broadcast paths use this manager, so no broadcast may be sent before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save still running at destroy
		// time is not asked to cancel; a load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.action = Playlist.PlaylistFile.FileAction.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// even while onHandleIntent is busy. The intent is still passed to super and queued, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			final String action = intent.getAction();
	        if ("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
				if (loader != null) {
					loader.action = Playlist.PlaylistFile.FileAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
	        }
		}
        
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if ("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.action.LOAD".equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            
	            // Load the playlist from local storage
	            final String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME");
	            // The default is 86,400,000 ms. A value of zero or less turns the age check off in
	            // loadPlaylist.
	            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // Expire after 1 day by default
	            
	            // A null filename yields an error broadcast with no FILENAME extra, because
	            // broadcastError skips null values.
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            } else {
		            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		            // Cancellation is checked only after loadPlaylist returns, from any of three
		            // sources. It wins over a playlist that was loaded anyway.
		            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            } else if (playlist != null) {
			            if (playlist != null) {
			            	final Intent notificationIntent = new Intent();
			    	        notificationIntent.setAction("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    	        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	        
			    	        // The static playlist is replaced before the broadcast is sent, so a
			    	        // receiver that calls getCurrentPlaylist sees the new one.
			    	        setCurrentPlaylist(playlist);
			    	        
			    	        notificationIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", filename);
			    	        notificationIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    	        
				            broadcastManager.sendBroadcast(notificationIntent);
		            	}
		            } else {
	            		// Status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
	            		final Intent notificationIntent = new Intent();
	    	        	notificationIntent.setAction("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	        	notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	// The STATUS extra is what tells receivers why nothing was loaded.
	    	        	notificationIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.STATUS", status.name());
	    	        	notificationIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", filename);
	    	        	
	    	        	broadcastManager.sendBroadcast(notificationIntent);
		            }
	            }
	        } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	            
	            // Expand the basic playlist with the contents of the string array resources
	            Playlist playlist = currentPlaylist;
	            if (playlist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            } else {
		            final String currentPlaylistId = playlist.id;
		            
		            int filesResId = intent.getIntExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILES_RES_ID", 0);
		            final int titlesResId = intent.getIntExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.TITLES_RES_ID", 0);
		            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            final String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME");
		            boolean saveAfterExpanding = false;
		            
		            // Saving is considered only when the filename is not the empty string. A null
		            // filename passes this check, and savePlaylist then reports ERROR_SAVING.
		            if (!"".equals(filename)) {
		            	saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            }
		            
		            Playlist expandedPlaylist = null;
		            
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		            	
		            } else if (playlist != null) {
			            Resources resources = getResources();
			            if (resources != null) {
				            // The expander is stored in the field before it runs, so
				            // onStartCommand and onDestroy can cancel it mid-expansion. Its id,
				            // title and the metadata set below are copied from the base playlist.
				            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				            if (expander != null) {
					            final String[] files = resources.getStringArray(filesResId);
					            final String[] titles = resources.getStringArray(titlesResId);
					            final String[] descriptions = resources.getStringArray(descriptionsResId);
					            final String[] trackTypesStr = resources.getStringArray(trackTypesResId);
				            	expander.description = playlist.description;
				            	expander.link = playlist.link;
				            	expander.imageUrl = playlist.imageUrl;
				            	expander.author = playlist.author;
					            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStr).build();
				            }
			            }
		            }
		            
		            // Expander cancellation takes precedence over any playlist it produced.
		            if (expander != null && expander.isCancelled()) {	// cancelled
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylistId);
		            } else if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
			            // AudioService gets the expanded playlist before the static field is
			            // replaced and the broadcast is sent.
			            AudioService.onPlaylistExpanded(expandedPlaylist);
			            
			            if (expandedPlaylist != null) {
				            final Intent notificationIntent = new Intent();
					        notificationIntent.setAction("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        setCurrentPlaylist(expandedPlaylist);
					        notificationIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						    
						    broadcastManager.sendBroadcast(notificationIntent);
				        }
			            
			            // The save runs after the EXPANDED broadcast. savePlaylist moves the
			            // status to SAVING and then to SAVED or ERROR_SAVING, so the persisted
			            // status ends up describing the save.
			            if (saveAfterExpanding) {
			            	savePlaylist(expandedPlaylist, filename);
			            }
		            } else if (!cancelled) { // a cancel seen before expanding is reported already
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, currentPlaylistId);
		            }
	            }
	        } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.action.SAVE".equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	            
	            final String filename = intent.getStringExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME");
	        	
	        	// SAVE writes whatever playlist is current; when there is none, savePlaylist
	        	// reports ERROR_SAVING.
	        	Playlist playlist = currentPlaylist;
	        	savePlaylist(playlist, filename);
	        } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.action.CANCEL".equals(action)) {
		    	// Nothing to do, cancelling is handled in onStartCommand
			}
		}
    }
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is stored in the field before loading, so a CANCEL can set its action while
		// the load runs.
		loader = new Playlist.PlaylistFile();
        if (loader != null) {
        	try {
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
			        final long timeDiff = currentTimeMillis - loader.timestamp;
			        // Example: maxAge 86,400,000 and a timestamp two hours old give a timeDiff of
			        // 7,200,000, which is within the limit, so the status is FRESH. A negative
			        // timeDiff (a timestamp in the future) counts as stale unless the check is
			        // off.
			        if (maxAgeMillisecs <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMillisecs)) {
			        	playlist = loader.getPlaylist(this);
			        	
			        	setStatus(PlaylistStatus.FRESH);
			        	// AudioService is notified here on the worker thread, before
			        	// onHandleIntent sends the loaded broadcast.
			        	AudioService.onPlaylistLoaded(playlist);
			        } else { // Cached playlist is stale
			        	setStatus(PlaylistStatus.STALE);
			        }
				} else if (loader.hasError()) {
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		// The playlist must be non-null and the filename non-empty; otherwise control falls
		// through to the ERROR_SAVING report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. A CANCEL in onStartCommand can still set its action,
			// but onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		        	
		        	broadcastSaved(filename);
		        	
		        	// Returning here skips the error report, which is reached only by a failed
		        	// precondition or an IOException.
		        	return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Each change is persisted with a synchronous commit on the worker thread, so getStatus called
	 * from another component sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
        	final SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
		        editor.putString(key, value.name());
		        
		    	editor.commit();
        	}
        }
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
	 * name that is not a constant, so renaming a PlaylistStatus constant affects values that are
	 * already saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
       	final SharedPreferences privateSettings = context.getSharedPreferences("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager", Context.MODE_PRIVATE);
        if (privateSettings != null) {
        	final String STATUS = "STATUS";
	        if (privateSettings.contains(STATUS)) {
	        	final String statusStr = privateSettings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
	        	result = PlaylistStatus.valueOf(statusStr);
	        }
        }
    	
    	return result;
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any component, with or without a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
	    final Intent intent = new Intent("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.action.LOAD", null, context, Audioplayer_1591541344_4a7cc97d8b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", filename);
        // No maximum age
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        
        return intent;
	}
	
	private void broadcastSaved(String filename) {
		final Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", filename); 
	    
	    broadcastManager.sendBroadcast(notificationIntent);
	}
	
	/**
	 * The STATUS extra reads the status field, so callers set the status first, as every call in
	 * this class does. Null arguments are omitted rather than sent as null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	notificationIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	notificationIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
	    
	    broadcastManager.sendBroadcast(notificationIntent);
	}
	
	/**
	 * Every action and broadcast string in this class starts with this prefix; the extra keys use
	 * a different one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev804224.app945856.Audioplayer_1591541344_4a7cc97d8b.PlaylistManager.";
	}
}
