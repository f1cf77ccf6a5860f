/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on its worker thread. CANCEL is acted on at once in onStartCommand on the main thread, which
 * sets a flag and cancels the current loader or expander. Each step records a PlaylistStatus both
 * in a field and in SharedPreferences, so other components can poll it through readStatus and the
 * is… helpers. Results leave as local broadcasts named after getActionPrefix. The Playlist object
 * itself travels in the static sharedPlaylist field, so EXPAND and SAVE work on whatever the last
 * LOAD, EXPAND or setSharedPlaylist call left there.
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

public class Audioplayer_1591543433_ae252c243b_PlaylistManager extends IntentService
{
	// static
	private static Playlist sharedPlaylist = null;
	/**
	 * Replaces the playlist that receivers of the LOADED and EXPANDED broadcasts fetch and that
	 * later EXPAND and SAVE intents use; null there makes EXPAND end in ERROR_EXPANDING and SAVE
	 * in ERROR_SAVING.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	// preference storage
	private static final String PREFERENCES_NAME = getActionPrefix()
		.substring(0, getActionPrefix().length() - 1);			// minus the trailing '.'
	/**
	 * Key under which setStatus stores the enum name, in a preferences file named after the action
	 * prefix without its trailing dot, so the name ends in "PlaylistManager".
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME";
	/**
	 * Largest accepted age of the loaded file in milliseconds; 0 or less turns the check off, and
	 * a LOAD intent without this extra gets one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev804224.app945856.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev804224.app945856.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev804224.app945856.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev804224.app945856.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// local broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcaster = null;
	
	// state (not persisted)
	private volatile boolean cancelRequested = false;
	/**
	 * Replaced on every load and save and read by onStartCommand and onDestroy on the main thread,
	 * which is why these state fields are volatile; cancelRequested, once set by CANCEL, stays set
	 * for the rest of this service instance.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	/**
	 * Stays set after its expansion finishes, until the next EXPAND intent replaces it.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	// state (persisted)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1591543433_ae252c243b_PlaylistManager()
	{
		super("Audioplayer_1591543433_ae252c243b_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Every broadcast helper sends through this in-process manager, so they rely on onCreate
		// having run.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is not told to cancel, so a save in progress
		// continues; in any other status a loading or saving loader gets FileAction.CANCEL.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.action = Playlist.PlaylistFile.FileAction.CANCEL;
				}
			}
		}
		// Expanders are cancelled whatever the status is.
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// CANCEL is handled here because onStartCommand runs on the main thread as the intent
			// arrives, whereas onHandleIntent would reach it only after every queued intent.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
			{
				cancelRequested = true;
				if (loader != null)
				{
					loader.action = Playlist.PlaylistFile.FileAction.CANCEL;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// The intent still goes to super below and is queued; its branch in onHandleIntent
				// does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, which turns the age limit off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so even a playlist that did load
					// is reported as CANCELLED_LOADING; this also covers loadPlaylist leaving the
					// status at LOADING after a cancelled load.
					if (cancelRequested
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							// Status is already FRESH here, set inside loadPlaylist; the broadcast
							// carries the filename and the playlist id.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the playlist itself is handed over through the static field, the intent only carries its id
							Audioplayer_1591543433_ae252c243b_PlaylistManager.setSharedPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename never reaches the loader, and the error broadcast
					// then omits the filename extra if it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Normally the playlist from a preceding LOAD.
				Playlist playlist = getSharedPlaylist();
				if (playlist != null)
				{
					// Kept aside so error broadcasts can name the source playlist even when no
					// expanded playlist results.
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					// All four extras must name string-array resources, because
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// is not one, including the default 0.
					int filesListResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesListResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsListResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesListResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than the
					// empty string.
					boolean saveAfterExpanding = !  "".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A CANCEL that arrived before this intent was dequeued skips the expansion
					// entirely.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expand runs, so a CANCEL or onDestroy on
							// the main thread can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.language);
							if (expander != null)
							{
								String[] filesArray = res.getStringArray(filesListResourceId);
								String[] titlesArray = res.getStringArray(titlesListResourceId);
								String[] descriptionsArray = res.getStringArray(descriptionsListResourceId);
								String[] trackTypesArray = res.getStringArray(trackTypesListResourceId);
								
								// carry the playlist's own settings over to the expanded playlist
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.subtitle = playlist.subtitle;
								expander.imageUrl = playlist.imageUrl;
								
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					
					// A cancel during expansion is reported ahead of any result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// Order here: status, AudioService, shared field and broadcast, then the
						// optional save, which moves the status on to SAVING and then SAVED or
						// ERROR_SAVING and sends its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the playlist itself is handed over through the static field, the intent only carries its id
							Audioplayer_1591543433_ae252c243b_PlaylistManager.setSharedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelRequested) // a cancel seen before expanding is reported already
					{
						// Reached when resources were null or no expanded playlist was built.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no shared playlist the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again and ends in SAVED or ERROR_SAVING; a null shared
				// playlist or a missing filename gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	// PRIVATE METHODS

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Returns a playlist only when the file loaded without error or cancel and is young
		// enough; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
		// after a cancel, which the caller turns into CANCELLED_LOADING.
		Playlist loadedPlaylist = null;
		
		// Stored in the field before loading so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(Audioplayer_1591543433_ae252c243b_PlaylistManager.this, filename);
				if (!loader.isCancelled()
						&& !loader.hasError())
				{
					// Example: with maxAge one day (86,400,000 ms), a timestamp 90,000,000 ms
					// before now is STALE; a timestamp later than now gives a negative age, also
					// STALE unless maxAge is 0 or less.
					long age = now - loader.timestamp;
					if (maxAge <= 0 || ((age >= 0) && (age <= maxAge)))
					{
						loadedPlaylist = loader.getPlaylist(Audioplayer_1591543433_ae252c243b_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// hand the freshly loaded playlist to the audio service
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Only a successful save returns early; a null playlist, a null or empty filename or an
		// IOException all fall through to ERROR_SAVING.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			// SAVING is what onDestroy checks to leave this save running.
			setStatus(PlaylistStatus.SAVING);
			// The loader field becomes a saver wrapping the playlist, so a CANCEL can reach it
			// too.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(Audioplayer_1591543433_ae252c243b_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// Field first, then the persisted copy; broadcastError reads the field, so callers set the
		// status before broadcasting.
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}
	
	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the calling worker thread, so the value is stored
				// before the next step broadcasts.
				editor.commit();
			}
		}
	}
	
	// STATIC METHODS
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN when no status was ever stored; otherwise the last persisted value, which
		// outlives the service instance and so does not show whether the service is running now.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains(PREF_STATUS))
		{
			result = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Like isExpanding, these read the persisted status, not the live field.
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING)
				|| (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING)
				|| (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Max age 0, so loads started this way accept a file of any age.
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audioplayer_1591543433_ae252c243b_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	// broadcasts
	private void broadcastSaved(String filename)
	{
		// broadcast that the playlist was saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Read when the broadcast is sent, so it reflects the latest setStatus call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	// prefix of the actions, broadcasts and the preference name
	public static String getActionPrefix()
	{
		// Actions, broadcasts and the preference name all derive from this string, so changing it
		// changes each of them.
		return "com.mivorio.dev804224.app945856.Audioplayer_1591543433_ae252c243b.PlaylistManager.";
	}
}
