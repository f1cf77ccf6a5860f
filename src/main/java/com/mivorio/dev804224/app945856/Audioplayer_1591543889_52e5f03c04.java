/*
 * Runs an audio player screen that lists one playlist, plays it through a bound AudioService and
 * manages downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by the
 * Audioplayer_1591543889_52e5f03c04_PlaylistManager service. That service answers with local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list and syncs it into the player
 * service. onStart binds both services and registers the receivers, and onStop saves an expandable
 * list, unbinds and unregisters them. Playback state flows back through AudioServiceReceiver and
 * the connection callback into refreshControls, while the shuffle and repeat modes live in shared
 * preferences and are mirrored into both the local and the service playlist.
 */
package com.mivorio.dev804224.app945856;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control buttons itself and receives the adapter's row-click and
 * row-context-menu callbacks, so list rows and controls share the playback paths below.
 */
public class Audioplayer_1591543889_52e5f03c04 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener   {
    /**
     * Ids for the two managed dialogs: DIALOG_TRACK_INFO is the progress dialog shown while
     * details load, and DIALOG_AUDIOPLAYER is the details dialog that showTrackInfo opens once
     * they are ready.
     */
    private static final int DIALOG_AUDIOPLAYER = 2;
    private static final int DIALOG_TRACK_INFO = 3;

    /**
     * The request types double as permission request codes in requestStoragePermission, and one of
     * them sits in pendingRequest while a dialog or the system settings screen is open.
     * REQUEST_MANAGE_WRITE_SETTINGS is the startActivityForResult code for that screen.
     */
    private static final int REQUEST_TYPE_RINGTONE = 1;
    private static final int REQUEST_TYPE_NOTIFICATION = 2;
    private static final int REQUEST_TYPE_ALARM = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. The item id carries the playlist row, so onContextItemSelected
     * switches on the group. buildRowMenu adds only the track info, ringtone, notification, alarm
     * and share groups; the playback and cache groups are still handled when they are present.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFY_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_AFTER_CACHE = 11;
    private static final int MENU_GROUP_PRECACHE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_FORGET = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it with this activity and
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable()  {
        return parentChecker.isReachable(this,"material");
    }
    @Override
    public String[] getParentClassNamesArray()  {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics()    {
        return getString(R.string.Audioplayer_1591543889_52e5f03c04_activity_title);
    }
    @Override
    protected void setContentView()    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * controls layout.
     */
    private int swatchColor;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and comparing it with
     * the no_track string decides whether a new title may replace the one shown.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * Assigned from bindService's return in onStart, so it is true even before the connection
     * arrives, and updated by the connection callbacks; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on every cache connection and cancelled in onStop, before the services
     * it reads are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private View trackInfoView;
    /**
     * nameIndex is resolved once per instance through NameResolver and feeds the fallback share
     * text. trackInfoScrollY keeps the details dialog's scroll offset across recreation.
     */
    int nameIndex = -1, trackInfoScrollY;
    /**
     * Texts shown by the details dialog. showTrackInfo fills them, onSaveInstanceState saves them,
     * and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose details are being looked up. It is non-null only while a lookup is in
     * progress, and it is saved so that a recreated activity opens with the one-day playlist age
     * skipped.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL that isNewStreamUrl compares against; declared volatile, so a write from any
     * thread is visible to the others.
     */
    volatile String lastBadStreamUrl;
    /**
     * playlistExpandable marks a playlist that the manager service loads or expands, and drives
     * saving in onStop and reloading in onRestart. startFromFirstTrack asks the next connection or
     * list refresh to play row 0. retainingConfig is set by onRetainCustomNonConfigurationInstance
     * and cleared in onPause.
     */
    private boolean playlistExpandable, startFromFirstTrack, retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a refresh animation asked for before the options menu
     * existed, and onCreateOptionsMenu starts it. needRefreshAction decides whether the refresh
     * menu item is kept at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * The sound request and playlist row in hand while a permission dialog or the settings screen
     * is open; -1 in either means nothing is pending.
     */
    private int pendingRequest = -1, pendingItemId = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * True while the details dialog is open. It is saved so that onPrepareDialog can refill a
     * dialog the platform restores after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Created once in showToast and reused, so each message replaces the text of the same toast.
     */
    private Toast toast = null;
    private AudioCacheListener audioCacheListener;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Tints for the controls: activeColor for the buttons and texts, inactiveColor for shuffle and
     * repeat while they are off. Both keep this default until applyColors runs.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the connection callbacks. serviceBinding is set when a bind is
     * requested and cleared only in onStop, so onStart and playTrack do not bind twice while a
     * connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding    = false;
    /**
     * Switches for the row menu entries and the toolbar share action. All start enabled, and each
     * is checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink: the next blinker tick shows the time when this is true and
     * hides it when it is false.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, so the runnables posted to
     * it run there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * displayRotation is recorded in onCreate. autoPlayIndex is the AutoPlayTrack extra of the
     * launch intent, -1 when absent, and it is cleared as soon as the connection or refreshList
     * has used it.
     */
    private int displayRotation = -1, autoPlayIndex = -1;
    /**
     * Entry point for a connected player service: it stores the service, shows its state, and then
     * settles which Playlist object the activity and the service share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist hand-off, so they show the service's
            // current state even when the service is playing another list.
            refreshControls();
            // A service that is paused on this same list restarts the blinking time label, just as
            // a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist())  {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)  {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // An empty service takes this list outright. A service already on the same list is
            // adopted instead, so the activity, the adapter and the service share one Playlist
            // object and its current index. A service on another list is left alone.
            if (playlist != null && audioService != null)   {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)    {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // autoPlayIndex from the launching intent takes priority over startFromFirstTrack.
                // Both are cleared after use, so a later reconnect after onStop and onStart does
                // not restart playback.
                // As in refreshList, only a stopped service, or one paused on another list, starts
                // the track: a notification tap or a rotation never interrupts playback.
                if (autoPlayIndex >= 0)  {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack)  {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }
            // The indicators are refreshed last, so they reflect the stored modes after any
            // adopted playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at the common cache file, the activity's own
     * cache file is merged into it, and a sync task reconciles the cache entries with this
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audioplayer_1591543889_52e5f03c04_cache.dat");
            // The task reads this activity's playlist and services from a background thread
            // through its audioplayer field, which must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audioplayer = Audioplayer_1591543889_52e5f03c04.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The listener is dropped with the connection, so nothing keeps reporting to an
            // unbound cache.
            audioCacheListener = null;
        }
    };

    // Toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between shown and hidden; stopBlinking leaves it
            // shown.
            if (currentTimeView != null)  {
                if (blinkOn)  {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position once a second and mirrors it into the seek bar
     * and the current-time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)   {
                if (seekBar != null)   {
                    // A position of -1 is still passed to the seek bar, but the label shows 0:00
                    // instead of a formatted time.
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself only while the service is playing, so it ends on
                    // its own after a pause or stop; refreshControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };


    /**
     * Builds the controls and the list, restores the saved dialog and title state, and then
     * obtains the playlist either from the manager service or from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591543889_52e5f03c04_activity_title);
        // The controls come from a ViewStub. With NO_ID as the inflated id, the inflated view
        // keeps the id from its own layout instead of taking one from the stub.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            if (controlsViewStub.inflate() == null)  {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields so that setPlayPauseVisible can toggle
        // them without further lookups.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton)  {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (null != buttonPrev) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (null != buttonNext) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }
        // The list is used without a null check, so every layout must provide R.id.recycler.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // nameIndex is still -1 only on a fresh instance.
        if (nameIndex == -1)  {
            nameIndex = NameResolver.getIndex(this);
        }

        boolean needTrackInfo = false;
        // Reads back what onSaveInstanceState wrote. A saved pending item means a detail lookup
        // was in progress, which changes the maximum playlist age used below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)  {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack names a row to start once the service and the list are both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

        }
        // After creation only autoPlayIndex can start playback automatically.
        startFromFirstTrack = false;

        // If the manager service is already loading or expanding, the playlist will arrive by
        // broadcast; otherwise the work is started here.
        if (!Audioplayer_1591543889_52e5f03c04_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1591543889_52e5f03c04_track_types, R.array.Audioplayer_1591543889_52e5f03c04_track_files);
            // An expandable playlist is loaded from its saved JSON file through the manager. The
            // maximum age is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, but 0 is passed while
            // the details dialog is showing or a lookup was pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                if (!showingTrackInfo && !needTrackInfo) {
                    maxAge = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audioplayer_1591543889_52e5f03c04/playlist_5";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1591543889_52e5f03c04_track_files,
                        R.array.Audioplayer_1591543889_52e5f03c04_track_titles,
                        R.array.Audioplayer_1591543889_52e5f03c04_track_descriptions,
                        R.array.Audioplayer_1591543889_52e5f03c04_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {                                    // Playlist manager already holds a playlist; it might still be loading.
            // Only a fresh start recomputes expandability; after recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591543889_52e5f03c04_track_types, R.array.Audioplayer_1591543889_52e5f03c04_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status arrives.
            if (Audioplayer_1591543889_52e5f03c04_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means no override, so the colors come from the toolbar theme.
        applyColors( -1);
    }

    /**
     * Sets activeColor from the override or, for -1, from the toolbar theme's control color, then
     * derives inactiveColor from the same theme. When the theme attribute is unset, which gives
     * resource id 0, the colors keep their current value or match activeColor. An override of -1
     * is the same int as opaque white, so opaque white cannot be forced as an override. The
     * playback buttons and texts take the active tint; shuffle and repeat take the inactive tint
     * until their indicators update.
     */
    private void applyColors(int overrideColor) {
        if (overrideColor == -1)  {
            int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)  {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createTheme(this, toolbarResId));
            }
        } else {
            activeColor = overrideColor;
        }
        inactiveColor = activeColor;
        int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarResId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.pause);
        if (null != play) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Receives the toolbar swatch colors. A background of -1 leaves the controls' background
     * unchanged, and textColor goes to applyColors, where -1 again means taking the colors from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout colorLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (colorLayout != null) {
                colorLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Yields "audio_event"; toLowerCase uses the default locale.
     */
    private static String eventName()    {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Everything bound or registered here is undone in onStop, so services and receivers exist
     * only while the activity is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);


        // The bind is skipped while connected or while a bind is pending, so repeated starts do
        // not stack connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playAction = new Intent("com.mivorio.dev804224.app945856.audio.action.START", null, this, AudioService.class);
            playAction.putExtra("com.mivorio.dev804224.app945856.extra.PLAYER_TYPE", 0);
            bindService(playAction, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Registering the cache receiver is not guarded by a null check, unlike the receivers
        // below, because onStop unregisters it on every stop.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev804224.app945856.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver = new AudioCacheServiceReceiver(), cacheFilter);
        // The other receivers are created only when null, and onStop sets them back to null, so
        // each start registers each of them once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev804224.app945856.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev804224.app945856.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev804224.app945856.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev804224.app945856.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev804224.app945856.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null)    {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev804224.app945856.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)    {
            IntentFilter playlistManagerFilter =
                     new IntentFilter("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // The controls are reset now and refreshed again once the service connects.
        refreshControls();
    }

    /**
     * On return from the stopped state, an expandable list is refreshed by the manager's status:
     * EXPANDED runs the expansion again, SAVED reloads the file with a one-day maximum age, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)   {
            AdManager.onRestart();
            PlaylistStatus status =
                    Audioplayer_1591543889_52e5f03c04_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and the track state each time the activity leaves the foreground,
     * so that refreshList can restore the position later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()   {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved only when the manager is not already busy saving or
        // expanding.
        if (playlistExpandable && !Audioplayer_1591543889_52e5f03c04_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task uses the services that are unbound next, so it is cancelled first; its
        // loops stop at the next isCancelled check.
        if (cacheSyncTask != null)  {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding, then resets both flags so onStart binds anew.
        if (serviceBound || serviceBinding)   {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound is not cleared here; onStart assigns it afresh from bindService.
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)    {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The seek bar and title view are dropped, so refreshControls and setTrackTitle look them
        // up again after the next start. Stopping the animation also clears
        // startProgressWhenReady.
        seekBar = null;
        titleView = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running detail lookup is cancelled, and cancel(true) may interrupt its thread.
        if (trackInfoTask != null)  {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The blinker repeats until stopped, and it holds this activity.
        blinker.stop();
        // Clearing the reference makes later null checks on audioService skip the service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets retainingConfig while the platform keeps state across a configuration change; onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is in progress, which is how onCreate tells that
        // one was running.
        if (pendingTrackInfoItem != null)  {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected boolean isToolbarEnabled()  {
        return true;
    }
    @Override
    protected boolean isDetailActivity()  {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()   {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics()   {
        return "Audio";
    }
    @Override
    protected void onUserLeaveHint()   {
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and to save the
     * result to the JSON file. A playlist built with only the id, modes and owner goes to the
     * manager through setCurrentPlaylist before the service starts. The result comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and the refresh animation runs until
     * then.
     */
    private void expandPlaylist()  {
        // The application context, not the activity, is used to build the service intent.
        final Context context = getApplicationContext();
        Intent intent = new Intent(
                "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.action.EXPAND", null, context, Audioplayer_1591543889_52e5f03c04_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audioplayer_1591543889_52e5f03c04/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audioplayer_1591543889_52e5f03c04_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591543889_52e5f03c04_track_files);
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591543889_52e5f03c04_track_titles);
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591543889_52e5f03c04_track_descriptions);
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591543889_52e5f03c04_track_types);
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME","Audioplayer_1591543889_52e5f03c04_playlist.json");
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. A pending auto-play row or first-track request is served here
     * once the service is connected; either one is cleared even when playback is not started, so
     * it acts at most once.
     */
    private void refreshList()  {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                               this,this,playlist,
                                R.layout.audio_list_row_audioplayer_1591543889_52e5f03c04));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)   {
            // Playback starts only when the service is stopped, or paused on another list. A
            // service that is playing anything, or paused on this list, is left alone, so for
            // example a rotation while this list is paused keeps the pause.
            if (autoPlayIndex >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                            !playingPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                startFromFirstTrack = false;
            } else if (startFromFirstTrack) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playingPlaylist)) {
                    playTrack(0);
                }
                startFromFirstTrack = false;
            }
        }
    }
    /**
     * Negative row indexes are ignored; any other row plays at once through playTrack.
     */
    @Override
    public void onItemClick(int index)    {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Moves the list's current index first, then looks the item up through the adapter; with no
     * adapter or no item it returns, leaving the index moved. With a connected service, the whole
     * playlist is handed over with the retry count reset and auto-resume off, and a play intent
     * carrying the row is sent. Without a service only the index changes.
     */
    private void playTrack(int index)   {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev804224.app945856.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is cleared so that refreshControls takes the new now-playing text instead
            // of keeping the old title.
            titleView = null;
            // When not yet bound, the play intent is also used to bind, and the connection
            // callback then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }
    /**
     * Private preferences for the repeat and shuffle modes, kept apart from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences appPrefs()    {
        return getSharedPreferences("com.mivorio.dev804224.app945856.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service and the local list, updates the indicator, and commits it
     * under REPEAT_MODE, which getRepeatMode reads first. commit writes synchronously on the
     * calling thread. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefStore = appPrefs();
        if (prefStore != null)  {
            SharedPreferences.Editor prefEditor = prefStore.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)   {
            showToast(toastMessage);
        }
    }
    /**
     * Sets the mode on the local list and on the service's list, reshuffling when shuffle is
     * turned on, then updates the indicator and commits the mode under PLAYLIST_MODE. A null or
     * empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,String toastMessage) {
        if (playlist != null)   {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)    {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)   {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)   {
            serviceList.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from the local list's
            // order, so a list whose order already matches keeps it.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefStore = appPrefs();
        if (prefStore != null)  {
            SharedPreferences.Editor prefEditor = prefStore.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)   {
            showToast(toastMessage);
        }
    }
    /**
     * The stored preference wins. storedRepeatMode returns OFF when nothing was saved, so the
     * playlist and service fallbacks below run only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = storedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)   {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)    {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same order as getRepeatMode: the stored value first, which defaults to SEQUENTIAL, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = storedShuffleMode();
        if (shuffleMode == null)    {
            if (playlist != null)   {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)    {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode storedRepeatMode() {
        SharedPreferences prefStore = appPrefs();
        if (prefStore != null) {
            String repeatModeName =
                    prefStore.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }
    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode storedShuffleMode()  {
        SharedPreferences prefStore = appPrefs();
        if (prefStore != null)  {
            String shuffleModeName =
                    prefStore.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }
    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()   {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int savedIndex = 0;
        if(preferences != null) {
            savedIndex = preferences.getInt( "listIndex" , 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row in the activity's own preferences, with 0 when no row is
     * fully visible. It also stores the player state name and the current index when a list
     * exists. For example, a list scrolled so that row 7 is the first whole row saves listIndex 7,
     * and refreshList scrolls back to it.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,menu);
        // The share action is pinned to the toolbar with its icon, or removed from the menu when
        // it is disabled.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null)   {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for lists that can be refreshed. A refresh started before
        // the menu existed begins its animation now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Runs each time the menu opens and checks the submenu entry that matches the current mode.
     * Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and a repeat mode without its
     * own case checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)  {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedMenuId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedMenuId = R.id.shuffle_mode_off;
                }
                MenuItem submenuItem = submenu.findItem(selectedMenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = submenu.findItem(selectedMenuId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // This entry always shows the no_current_track message and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can restore
                // it in refreshList.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // The repeat entries need a playlist; without one they are left to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    processed = true;
                }
                break;
            // The shuffle entries apply even without a playlist, but they leave processed false,
            // so super.onOptionsItemSelected is also called for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            case R.id.share:
                // The share text comes from the prepared service's now-playing text plus the URI
                // of a web track, else from the list's current item, else from the resolved name.
                // For example, now-playing text "Song" with a web URI gives the listening_to text
                // for "Song", then a space and the URI.
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared())   {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isWebUrl()) {
                        if (listeningTo.length() > 0)   {
                            listeningTo += " ";
                        }
                        listeningTo += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)  {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    listeningTo = listeningToText(currentTrack);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, NameResolver.resolveName(this,nameIndex));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(sharingIntent);
                processed = true;
                break;
            case R.id.stop:
                // Stop goes to whatever the service is playing, whether or not it is this list.
                if (audioService != null)   {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
        }
        return (processed || super.onOptionsItemSelected(item));
    }
    /**
     * True when the service is connected and its playlist is the same list as this activity's,
     * judged by isSamePlaylist. The controls, the receivers and prev/next use it to ignore
     * playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }
    /**
     * Builds the long-press menu for a valid row, giving each entry the row index as its id so
     * onContextItemSelected can read it back. The ringtone entry also needs telephony, and the
     * header falls back to a generic title when the item is null.
     */
    @Override
    public void buildRowMenu(ContextMenu menu, int index)   {
        if (playlist != null) {
            if (playlist.isValidIndex(index))  {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_NOTIFY_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * Item id -1 cannot be a track index, so it goes to super. For track actions the id is the
     * playlist index set in buildRowMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent sharingIntent = null;
        String listeningTo = null;
        int id = item.getItemId();
        if (id == -1)   {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled)  {
                    // Without write-settings access the user is sent to the system screen first,
                    // and onActivityResult then goes on to the storage permission; with access,
                    // the storage step runs now.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_TYPE_RINGTONE, id);
                    } else {
                        requestWriteSettings(REQUEST_TYPE_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_NOTIFY_SOUND:
                if (notificationMenuEnabled)  {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_TYPE_NOTIFICATION, id);
                    } else {
                        requestWriteSettings(REQUEST_TYPE_NOTIFICATION, id);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled)  {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_TYPE_ALARM, id);
                    } else {
                        requestWriteSettings(REQUEST_TYPE_ALARM, id);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                // The item is stored and the progress dialog opened; onPrepareDialog starts the
                // actual lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                // The share entry builds its text from the chosen row rather than from what is
                // playing. An empty text falls back to the resolved name, and a missing row or
                // list shows an error toast instead of sharing.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            listeningTo = listeningToText(selected);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, NameResolver.resolveName(this, nameIndex));
                            }
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case MENU_GROUP_PAUSE:
                // Pause, stop and forget touch the service only when it plays this list and this
                // row is its current one; otherwise pause and stop do nothing.
                if (audioService != null) {
                    boolean serviceIsCurrentItem = false;
                    if (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        serviceIsCurrentItem = true;
                    }
                    if (serviceIsCurrentItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null) {
                    boolean serviceIsCurrentItem = false;
                    if (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        serviceIsCurrentItem = true;
                    }
                    if (serviceIsCurrentItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_FORGET:
                // Forgetting resets the saved progress to 0: the current row is also rewound in
                // the service, while another row is reset only in the cache service. The list is
                // redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean serviceIsCurrentItem = false;
                    boolean didForget = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        serviceIsCurrentItem = true;
                    }
                    if (serviceIsCurrentItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)  {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        didForget = true;
                    } else {
                        if (audioCacheService != null)  {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            didForget = true;
                        }
                    }
                    if (didForget) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE_FILE:
                // Without a bound cache service the deletion is sent as an intent, which starts
                // the service to do it.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        if (audioCacheService != null)  {
                            audioCacheService.deleteCache(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev804224.app945856.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
 
            // Play-now and play take the same path as a row click.
            case MENU_GROUP_PLAY_NOW:
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PLAY:
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PLAY_AFTER_CACHE:
                // Downloads a remote, non-live track and plays it once it is cached. A play intent
                // carrying the row, playlist id, manager prefix, title and a pending load intent
                // for the saved playlist file is wrapped in a PendingIntent and handed to the
                // cache service.
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(id);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // an earlier pending play or load intent with the same action is not
                        // replaced.
                        int pendingIntentID = RequestCodes.next();
                        Playlist listCopy = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev804224.app945856.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev804224.app945856.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYER_TYPE", 0);
                        if (listCopy != null) {
                            playIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYLIST_ID", listCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591543889_52e5f03c04_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())  {
                            playIntent.putExtra("com.mivorio.dev804224.app945856.extra.TITLE",title);
                        }
                        Intent loadIntent = Audioplayer_1591543889_52e5f03c04_PlaylistManager.createLoadIntent(this,"Audioplayer_1591543889_52e5f03c04_playlist.json");
                        playIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        pendingIntentID, playIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(selected.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev804224.app945856.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_PRECACHE_TRACK:
                // Queues a download without playback; live streams and non-remote items are
                // skipped.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev804224.app945856.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", selected.uri);
                            cacheIntent.putExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Unknown groups go to the base class, while every handled group returns true even
            // when nothing was done.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Remembers the request and row, then asks for external storage write access, showing a
     * rationale dialog first when the platform advises one. When access is already granted, the
     * sound is set at once and the pending state is cleared. The request type is also the
     * permission request code, which onRequestPermissionsResult maps back to a RingtoneManager
     * type.
     */
    private void requestStoragePermission(int requestType, int id) {
        pendingRequest = requestType;
        pendingItemId = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequest when the button is
                                // pressed, which still holds the type stored above.
                                ActivityCompat.requestPermissions(Audioplayer_1591543889_52e5f03c04.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_TYPE_RINGTONE:
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_TYPE_NOTIFICATION:
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_TYPE_ALARM:
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingItemId = -1;
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by the which code, while back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }
    /**
     * The sound is set only when the first permission was granted, for the row held in
     * pendingItemId. The pending state is cleared in every case, so a later callback cannot reuse
     * an old row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_TYPE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_TYPE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingItemId = -1;
    }
    /**
     * Explains the need, then opens the system write-settings screen for this package. The pending
     * request waits for onActivityResult, while a refusal or a cancel clears it.
     */
    private void requestWriteSettings(int requestType, int id) {
        pendingRequest = requestType;
        pendingItemId = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev804224.app945856"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Before Android M there is no runtime check for writing settings, so this returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * Ends the lookup, then on the main thread replaces the progress dialog with the details
     * dialog. With stream info, the song title is added under the item title after a blank line,
     * and the stream text lists status, listeners, peak, maximum and bitrate. A null info, or the
     * AudioInfo.empty() instance itself, leaves only the item title. Artist, album and year are
     * cleared, and the scroll returns to the top.
     */
    void showTrackInfo(final AudioItem item, final AudioInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)    {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO);
                    if (info != null && info != AudioInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online. Every stream line ends with
                        // the platform line separator except the last one, the bitrate.
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline;
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline;
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newline;
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newline;
                        String bitRate = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast =
                                status + currentListeners + peakListeners + maxListeners + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIOPLAYER);
                }
            });
        }
    }
    /**
     * True only for a non-null URL that differs from lastBadStreamUrl; null counts as not new.
     */
    private boolean isNewStreamUrl(String url)  {
        return (url != null && !url.equals(lastBadStreamUrl));
    }
    /** Ends the lookup in hand. */
    void resetTrackInfoView() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }
    /** New details open at their top. */
    void applyTrackInfoView() {
        trackInfoScrollY = 0;
    }
    /** The player controls are shown afresh under the details. */
    void updateTrackInfoDisplay() {
        refreshControls();
    }
    /**
     * Creates each managed dialog once; onPrepareDialog fills or starts it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_AUDIOPLAYER:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing with OK or by cancelling clears showingTrackInfo, so a recreated
                        // activity does not reopen the details.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * For the details dialog, each section is shown with its heading and divider only when its
     * text is non-empty, and is hidden otherwise. For the progress dialog, it starts the lookup
     * that suits the pending item's type and location.
     */
    @Override
    protected void onPrepareDialog(int id,Dialog dialog)  {
        super.onPrepareDialog(id,dialog);
        if (id == DIALOG_AUDIOPLAYER) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View infoHeading;
                infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                    } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is shown,
                        // and the scroll is posted so it runs after the text is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO)    {
            final AudioItem item = pendingTrackInfoItem;
            // With no pending item, the progress dialog is removed on a later turn of the main
            // loop rather than inside its own prepare call.
            if (item == null)   {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            } else {
                // Live streams are queried through AudioLoader unless their URL equals
                // lastBadStreamUrl, in which case a fallback runnable is posted instead.
                if (item.type.isLiveStream()) {
                    if (isNewStreamUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        AudioLoader.LoadListener audioMetadataListener = new Audioplayer_1591543889_52e5f03c04_TrackLoadListener(this, item);
                        AudioLoader audioMetadataTask = new AudioLoader(audioMetadataListener);
                        trackInfoTask = audioMetadataTask;
                        audioMetadataTask.execute(item.uri);
                    } else {
                        handler.post(new Audioplayer_1591543889_52e5f03c04_TrackInfoFallbackRunnable(this, item));
                    }
                } else {
                    // Other items have their tags read from an asset or from a file. A failure
                    // clears the lookup and removes the progress dialog, and success passes the
                    // tags to the callback listener for this item.
                    pendingTrackInfoItem = item;
                    TrackInfoTaskHandler trackInfoListener =
                            new TrackInfoTaskHandler() {
                                public void onTrackInfoFailed(final int reason) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO);
                                }
                                @Override
                                public void onTrackInfoLoaded(AudioInfo info) {
                                    new Audioplayer_1591543889_52e5f03c04_TrackInfoCallbackListener(Audioplayer_1591543889_52e5f03c04.this, item).onTrackInfo(info.tags);
                                }
                            };
                    if (item.isAsset()) {
                        AssetMetadataTask audioMetadataTask =
                                new AssetMetadataTask(trackInfoListener);
                        trackInfoTask = audioMetadataTask;
                        try {
                            String trackPath = item.uri;
                            // When the playlist has a folder, the asset path is prefixed with it.
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            // A playlist still loading after a restore gives no folder.
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath != null && !assetPath.equals("")) {
                                trackPath = assetPath + "/" + trackPath;
                            }
                            // openFd throws IOException for a missing asset, and also for an asset
                            // stored compressed in the package.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
                            audioMetadataTask.execute(assetFileDescriptor);
                        } catch (IOException ex) {
                            // On failure the lookup state is cleared and the error is left to a
                            // runnable posted to the main thread.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1591543889_52e5f03c04_TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        FileMetadataTask taskWithFileName =
                                new FileMetadataTask(trackInfoListener);
                        trackInfoTask = taskWithFileName;
                        taskWithFileName.execute(item.uri);
                    }
                }
            }
        }
    }
    /**
     * On return from the write-settings screen, the storage step resumes for the pending request
     * if access is now granted; otherwise the request is dropped. Every result is also passed on
     * to the base class.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequest, pendingItemId);
                }
            } else {
                pendingRequest = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }
    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports that there is
     * none.
     */
    private boolean hasTelephony()   {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }
    /**
     * Checks external storage, the playlist, the row and the item type, then hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService. Each failure shows a
     * toast naming the kind of sound. Only the ringtone type needs telephony; notification and
     * alarm sounds do not.
     */
    private void setRingtone(int index,int type)   {
        if (!isStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,typeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null)   {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
        } else {
            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem == null)  {
            Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
        } else if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this,
                                       SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev804224.app945856.SetRingtoneService.AUDIO_ITEM",audioItem);
            intent.putExtra("com.mivorio.dev804224.app945856.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
            intent.putExtra("com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_TYPE",type);
            startService(intent);
        }
    }
    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers may pass only the three types used in this class.
     */
    private String typeLabel(int type)    {
        switch (type)   {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(type));
        }
    }
    /**
     * True only for the MEDIA_MOUNTED state, so read-only media count as not mounted.
     */
    private static boolean isStorageMounted()    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Builds the share text. For example, title "Song", artist "Band", no album and year
     * "1999" give "Song (Band, 1999)", followed by a space and the URI for a remote track. Without
     * a title, the URI alone is used, remote or not, and a null item gives an empty title. The
     * result is always wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem audioItem)    {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artistName = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                title = "";
                String fileURI = audioItem.uri;
                if (fileURI != null && fileURI.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }
    /**
     * Play hands this playlist to the service and starts its current index, or row 0 when there is
     * no list. Prev and next go through the service only when it plays this list; otherwise they
     * just move the list's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null)  {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                int track = 0;
                if (playlist != null)   {
                    track = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev804224.app945856.extra.TRACK_INDEX", track);
                intent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop)  {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)   {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
          }
    }
    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu honours once the menu is built.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Clears the deferred flag even when no menu item exists, so a cancelled refresh does not
     * start later.
     */
    private void stopRefreshAnimation()  {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Looks the seek bar up again and rebuilds the control state. Without a service playing this
     * list, everything resets to no_track with 0:00 times and rows are redrawn. Otherwise the seek
     * bar range becomes the duration, times come from the position and duration with -1 shown as
     * 0:00, and the one-second updater starts while playing.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist())   {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    int pos;
                    // The service text replaces the title only when the title view is not yet
                    // known, nothing was set, or the placeholder is showing. A message set by the
                    // receiver therefore stays in place through a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh. A drag by the user
                // seeks the service only while it plays this list, but the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Pause shows only while the service is playing this list.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }
    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)    {
        Intent intent = new Intent(
                "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.action.LOAD", null, this, Audioplayer_1591543889_52e5f03c04_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME","Audioplayer_1591543889_52e5f03c04_playlist.json");
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
        startService(intent);
    }
    /**
     * The playlist goes to the manager through its static holder before the save intent starts;
     * the intent itself carries only the file name.
     */
    private void savePlaylist()  {
        Intent intent = new Intent(
                "com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.action.SAVE", null, this, Audioplayer_1591543889_52e5f03c04_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME","Audioplayer_1591543889_52e5f03c04_playlist.json");
        Audioplayer_1591543889_52e5f03c04_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a connected service or a new list. A service with no list simply
        // takes the new one.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.onSync();
                // When the service's list does not match the local one but is the same playlist,
                // the index is carried over. The service's current index is kept if it still
                // points at the playing item; otherwise the playing item is searched in the new
                // list, by item first and then by URI. For example, a playing track that moved
                // from row 2 to row 5 sets index 5.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        // A service playing another playlist keeps its own list untouched.
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            // As everywhere else a list is handed to the service, retryCount is reset to 0.
            audioService.retryCount = 0;
        }
    }
    /**
     * Pause is shown only when playing is true and the service plays this list; every other case
     * shows play. The two buttons swap visibility together, so at most one of them is visible.
     */
    private void setPlayPauseVisible(boolean playing)   {
        boolean playVisible = false;
        if (!playing || !isPlayingPlaylist()) {
            playVisible = true;
        }
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)    {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (null == pauseButton)  {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)    {
            if (playVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * SEQUENTIAL, and any other mode without its own case, resets the icon and uses the inactive
     * tint; SHUFFLE only retints with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
     * and differ by the active or inactive tint, which is the last filter applied.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Null or empty messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(String message)  {
        if (message == null || message.length() == 0) {
            return;
        }
        if (null == toast) {
            toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
        }
        if (null != toast) {
            toast.setText(message);
            toast.show();
        }
    }
    /**
     * The view is looked up on first use and kept; nothing is shown while the layout lacks it.
     */
    private void setTotalTime(String time)   {
        if (totalTimeView == null)  {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)  {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null)  {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)  {
            currentTimeView.setText(time);
        }
    }
    /**
     * The text is recorded in statusText even when no title view is found, so it is still saved
     * and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)  {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)  {
            titleView.setText(title);
        }
    }
    /**
     * Stops the blinker and leaves the time visible. Nothing happens until the time view has been
     * found once.
     */
    private void stopBlinking()    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver  {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_SET".equals(action))   {
            } else if ("com.mivorio.dev804224.app945856.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Updates the controls from the player service's broadcasts, but only while the service plays
     * this list; broadcasts about other lists are dropped before any action is checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver()  {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist())   {
                return;
            }
            if ("com.mivorio.dev804224.app945856.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.STATE");
                // valueOf throws on an unknown state name, and on a missing one, so every
                // STATE_CHANGED broadcast must carry a valid STATE extra.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateValue);
                switch (newState) {
                    // Preparing shows the new title and resets the position. Playing refreshes
                    // everything. Paused shows play and starts the blink. Stopped resets the
                    // position and blanks the title unless the placeholder is showing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null)    {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)    {
                            seekBar = (SeekBar)Audioplayer_1591543889_52e5f03c04.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)    {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))   {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev804224.app945856.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev804224.app945856.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev804224.app945856.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. While the service is
                // stopped with a real title shown, new text is blanked instead.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))   {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev804224.app945856.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev804224.app945856.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the shown title.
                String message = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.ERROR_MESSAGE");
                if (message != null)    {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver()  {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Takes loaded or expanded playlists from the manager's static holder, reapplies the stored
     * modes, syncs the service and redraws the list. A missing saved playlist starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingFromList = false;
                // Decided before the list is replaced: the service counts as playing from this
                // list if it has no list or the same one, and it is then given the new list after
                // the sync.
                if (audioService != null &&
                        (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingFromList = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1591543889_52e5f03c04_PlaylistManager.getCurrentPlaylist();
                if (newList != null)    {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once. An expanded list is not saved here,
                    // because its expand request asked the manager to save after expanding.
                    savePlaylist();
                    if (playingFromList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshControls();
                    // A service paused on the new list restarts the blink, just as the connection
                    // callback does.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingFromList = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingFromList = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1591543889_52e5f03c04_PlaylistManager.getCurrentPlaylist();
                if (newList != null)    {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingFromList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops on expansion even when no list was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591543889_52e5f03c04.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.STATUS");
                if (error != null)  {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING acts, by
                    // stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }
    }
    /**
     * Reconciles each playlist item's cache entry, on a background thread, with the files on disk
     * and with playback. A downloaded entry whose file is gone is marked not cached. DOWNLOADED
     * entries become cached or NONE. PLAYING or STREAMING marks on rows not playing become
     * STOPPED. Queued items resume downloading when the queue is kept. The playing row gets
     * PLAYING, STREAMING or PAUSED. The result tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and both
         * services through it.
         */
        Audioplayer_1591543889_52e5f03c04 audioplayer;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            Playlist playlist = audioplayer.playlist;
            // There is nothing to reconcile without a playlist or a cache service.
            if (playlist == null || audioplayer.audioCacheService == null) {
                return Boolean.valueOf(false);
            }

            // With the cache disabled the file checks are skipped, so every downloaded file counts
            // as missing.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoPreload = CacheSettings.isQueueKept();
            if (audioplayer.audioService != null) {
                boolean playingPlaylist = audioplayer.playlist.isSamePlaylist(audioplayer.audioService.getPlaylist());
                AudioItem currentItem;
                if (playingPlaylist) {
                    currentItem = audioplayer.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int trackCount = audioplayer.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = audioplayer.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String URL = item.uri;
                    boolean isPlayingItem = item.isSameItem(currentItem);
                    // Only URLs for which isDownloading is true are reconciled here; the playing
                    // row is still updated below in any case.
                    if (audioplayer.audioCacheService.isDownloading(URL)) {
                        CacheItem cacheItem = audioplayer.audioCacheService.getCacheItem(URL);
                        if (cacheItem.downloaded) {
                            boolean fileMissing = true;
                            if (cacheEnabled) {
                                if (audioplayer.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioplayer.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileMissing = false;
                                        }
                                    }
                                }
                            }
                            if (fileMissing)  {
                                audioplayer.audioCacheService.setItemCached(URL,false);
                                needRefresh = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if (cacheEnabled) {
                                if (audioplayer.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioplayer.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                            }
                            if (fileExists) {
                                audioplayer.audioCacheService.setItemCached(URL, true);
                            } else {
                                audioplayer.audioCacheService.setItemStatus(URL, CacheItem.CacheState.NONE);
                            }
                            needRefresh = true;
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // With the queue kept, a QUEUED remote, non-live item starts its download
                        // again.
                        if (autoPreload && status == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote()) {
                                if (!item.type.isLiveStream()) {
                                    audioplayer.audioCacheService.download(item.uri);
                                }
                            }
                        } else if (status == CacheItem.CacheState.PLAYING
                                || status == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on any row other than the playing row of
                            // this list becomes STOPPED.
                            if (!playingPlaylist || !isPlayingItem) {
                                audioplayer.audioCacheService.setItemStatus(URL, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }

                    }
                    // The playing row follows the service: STREAMING or PLAYING while playing,
                    // PAUSED while paused. In any other state the row is left as it is and no
                    // refresh is counted.
                    if (playingPlaylist && isPlayingItem) {
                        if (audioplayer.audioService.isPlaying()) {
                            if (audioplayer.audioService.isStreaming()) {
                                audioplayer.audioCacheService.setItemStatus(URL, CacheItem.CacheState.STREAMING);
                            } else {
                                audioplayer.audioCacheService.setItemStatus(URL, CacheItem.CacheState.PLAYING);
                            }
                        } else if (audioplayer.audioService.isPaused()) {
                            audioplayer.audioCacheService.setItemStatus(URL, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        needRefresh = true;
                    }
                }
            } else {
                // Without a player service only file presence is reconciled. A downloaded entry
                // whose file exists is skipped without counting a refresh.
                int trackCount = audioplayer.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = audioplayer.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String URL = item.uri;
                    if (audioplayer.audioCacheService.isDownloading(URL)) {
                        CacheItem cacheItem = audioplayer.audioCacheService.getCacheItem(URL);
                        if (cacheItem.downloaded) {
                            boolean fileExists = false;
                            if (cacheEnabled) {
                                if (audioplayer.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioplayer.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                            }
                            if (fileExists) {
                                continue;
                            }
                            audioplayer.audioCacheService.setItemCached(URL, false);
                        } else {
                            // Entries that are neither downloaded nor DOWNLOADED are left alone.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean fileExists = false;
                            if (cacheEnabled) {
                                if (audioplayer.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioplayer.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                            }
                            if (fileExists) {
                                audioplayer.audioCacheService.setItemCached(URL, true);
                            } else {
                                audioplayer.audioCacheService.setItemStatus(URL, CacheItem.CacheState.NONE);
                            }
                        }
                        needRefresh = true;
                    }
                }
            }
            return Boolean.valueOf(needRefresh);
        }
        /**
         * Runs on the main thread and redraws the list only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)    {
            Boolean doNotify = (Boolean)result;
            if (!isCancelled()) {
                if (doNotify && audioplayer.recyclerView != null) {
                    RecyclerView.Adapter adapter = audioplayer.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled()  {
        }
    }
}
