/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks cached copies. onCreate builds the list from
 * string-array resources, or asks the PlaylistManager service to load or expand it;
 * PlaylistManagerReceiver then installs the result and hands it to the player service. onStart
 * binds both services and registers local receivers, and onStop undoes each of those, so the two
 * must stay paired. A row context menu sets ringtone, notification or alarm sounds after
 * permission round trips, shares tracks, or fetches track info into managed dialogs that survive
 * recreation.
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
import android.text.format.DateUtils;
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
 * This activity passes itself to PlaylistAdapter as the click listener, the row listener and the
 * context-menu listener all at once, so row taps arrive in onItemClick and menu building in
 * buildRowMenu, while the buttons of the control bar arrive in onClick.
 */
public class Audioplayer_1591541863_d2d2721244 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Context menu groups; the first three are also used as permission request codes
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    /**
     * Each row-menu item is added under one of these groups, with the track index as its item id,
     * so onContextItemSelected reads the action from getGroupId and the row from getItemId.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * These ids are for managed dialogs. The progress dialog starts a track-info fetch every time
     * onPrepareDialog runs for it, and the info dialog is filled from the trackInfo fields each
     * time it is prepared.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * This is the request code for the system write-settings screen, and only onActivityResult
     * matches on it. It stays apart from the group ids 1 to 3, which serve as storage-permission
     * request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * This checker is static, so every instance shares it; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheService audioCacheService;
    /**
     * This flag is set from the return value of bindService in onStart and set again when the
     * connection arrives; onStop unbinds the cache connection only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheListener audioCacheListener;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started each time the cache service connects, and onStop cancels it before the
     * services are unbound, because it reads activity fields from a background thread.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * This is the list the adapter shows. onServiceConnected can replace it with the service's own
     * queue object when isSamePlaylist matches, and from then on the activity and the player share
     * one object for index, order and modes.
     */
    private Playlist playlist;
    private MenuItem refreshItem;

    /**
     * This is true when Playlist.isExpandable says the list must be built by the manager service.
     * It picks the load-or-expand path, and it decides whether onStop saves the list and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * This records a spinner request that came before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * This decides whether the refresh item stays in the options menu; onCreate sets it only on
     * the expandable path.
     */
    private boolean needRefreshAction;

    // Used for persisting the TrackInfo Dialog
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * This holds the URL of the last live stream whose info download failed. It is written in the
     * loader's error callback, which posts its UI work through the handler.
     */
    volatile String lastBadStreamUrl;

    // Track info
    boolean showingTrackInfo;
    /**
     * This view is inflated once in onCreateDialog for the info dialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * This is the scroll offset of the info dialog, saved on rotation and applied again through a
     * posted runnable in onPrepareDialog. Every new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the info dialog's text. setTrackInfo fills them, and they are saved in
     * the instance state so the dialog can be rebuilt after recreation; a null or empty string
     * hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The setters below look these views up lazily. onStop clears trackTitleView and seekBar, and
     * playTrack also clears trackTitleView, so the next updatePlayerUi looks them up again and
     * rewrites the status from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * onRetainCustomNonConfigurationInstance sets this flag, and onPause clears it.
     */
    private boolean configChanging;
    /**
     * onStart reads this again from PodcastPreferences on every start, so a change to the
     * preference takes effect the next time the activity returns.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * This stays -1 until onCreate fills it from NameResolver. It picks the app title used when a
     * share has no track text.
     */
    int nameIndex = -1;

    /**
     * When this is true, track 0 should start once a playlist and the service both exist. onCreate
     * sets it to false; refreshPlaylist and onServiceConnected clear it once they have both
     * objects.
     */
    private boolean playPending;

    /**
     * Together with pendingTrackIndex, this remembers which request and track a permission or
     * settings round trip is for. -1 means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * updatePlayButtons keeps exactly one of these visible: pause while the service plays this
     * list, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is reused for all messages, so repeated mode toggles replace the text on screen
     * instead of queuing a series of toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same value until applyToolbarColors derives them from the toolbar
     * theme or from the palette swatch.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff, swatchColor;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStart binds only while both are false, and onStop unbinds while either
     * is true, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags are all true here. They gate which entries buildRowMenu adds and which
     * selections onContextItemSelected acts on; the ringtone entry also needs hasTelephony.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareMenu = true;

    /**
     * This is the phase of the blink. Each blinker tick shows the elapsed-time label when it is
     * true and hides the label when it is false, then flips it, so the label alternates while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made without a Looper argument binds to the looper of the thread that creates it.
     * Activities are created on the main thread, so runnables posted here from task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * onCreate records the display rotation here.
     */
    private int lastRotation = -1;

    /**
     * This mirrors the text last put into the title view. It is saved across recreation, and it is
     * compared with R.string.no_track to decide whether the service's now-playing text should
     * replace it.
     */
    private String statusText;

    /**
     * This is the track index from the AutoPlayTrack extra of the launching intent, or -1 when the
     * extra is absent. A non-negative value asks for that track to start once both the playlist
     * and the service exist.
     */
    private int autoPlayIndex = -1;

    /**
     * This callback receives the player service by casting the binder to ServiceBinder and reading
     * serviceRef. A cleared reference leaves audioService null, so the playlist hand-over below is
     * skipped and only the controls and indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused player on this same list makes the elapsed time blink, as the Paused branch
            // of AudioServiceReceiver does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty queue for this same list, the activity
            // adopts that object so both sides share index and order. If the service has no queue
            // or an empty one, it gets this list. A non-empty queue for a different list is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist playingQueue = audioService.getPlaylist();
                if (playingQueue != null && playingQueue.size() != 0) {
                    if (playlist.isSamePlaylist(playingQueue)) {
                        playlist = playingQueue;
                        // The retry count and auto-resume are reset each time the activity hands a
                        // queue to the service or takes the service's queue.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingQueue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A pending auto-play index wins over playPending. Both are consumed here, so
                // refreshPlaylist will not start playback a second time.
                // As in refreshPlaylist, only a stopped service, or one paused on another list,
                // starts the track: a notification tap or a rotation never interrupts playback.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    playPending = false;
                } else if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
            // This runs after any adoption above. Both mode getters prefer the stored preference,
            // so the indicators show what the user last chose rather than the queue's own fields.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at the shared cache file and this activity's
     * own cache file is merged in. Then a CacheSyncTask reconciles the cache state of each item.
     * owner must be set before execute, because doInBackground reads everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audioplayer_1591541863_d2d2721244_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audioplayer_1591541863_d2d2721244.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheListener = null;
        }
    };

    /**
     * startBlinking and stopBlinking drive this blinker, and onDestroy stops it. stopBlinking also
     * forces the label visible, so a stop in mid-cycle never leaves the time hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * While the service reports that it is playing, this runnable polls the position once a second
     * and posts itself again on the seek bar. The chain ends when playback stops, or when onStop
     * clears seekBar, because it then does not post again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. SeekBar clamps progress to its range,
                    // so the bar shows 0 and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591541863_d2d2721244_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * onCreate inflates the controls, wires the buttons, sets up the list and restores the saved
     * dialog and refresh state. It then either builds the playlist at once or asks the manager
     * service for it, and applies the toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is needed before onStart, which registers all four receivers through this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591541863_d2d2721244_activity_title);

        // The control bar is a ViewStub replaced by R.layout.music_controls. If inflation returns
        // null, the stub is hidden so no empty gap remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID tells the stub not to override the id of the inflated root, so the root
            // keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if unset and wired only if found, so the layout may leave
        // out any control.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }
        ImageButton repeatModeIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so
        // item updates skip a full layout of the view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This is resolved once per instance; both share handlers pass it to
        // NameResolver.resolveName when they have no track text.
        if (nameIndex == -1) {
            nameIndex = NameResolver.getIndex(this);
        }

        boolean trackInfoPending;

        // This restores the info-dialog text and flags. A saved pendingTrackInfoItem means a fetch
        // was still running, so trackInfoPending becomes true even if no dialog was showing, which
        // changes the maxAge chosen below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // This keeps a stream whose info fetch failed from being queried again after
            // recreation; isNewStreamUrl compares with it.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setStatusText stores the text and also writes it into the title view, which the
            // content view already holds at this point.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // A missing extra gives -1, which means nothing starts automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playPending = false;

        // When no load or expansion is already running, the path is chosen afresh: an expandable
        // list is read from its saved JSON by the manager service, and any other list is built
        // here from the four resource arrays and shown at once. The else branch relies on the
        // running operation's broadcast to deliver the list.
        if (!Audioplayer_1591541863_d2d2721244_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591541863_d2d2721244_track_types, R.array.Audioplayer_1591541863_d2d2721244_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing or pending, 0 is passed as the maximum age instead of
                // a day.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fields are set on the object that addTracks returns, and build is called on
                // that same object.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audioplayer_1591541863_d2d2721244/playlist_2";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1591541863_d2d2721244_track_files,
                        R.array.Audioplayer_1591541863_d2d2721244_track_titles,
                        R.array.Audioplayer_1591541863_d2d2721244_track_descriptions,
                        R.array.Audioplayer_1591541863_d2d2721244_track_types);
                // The shuffle and repeat modes come from the stored preferences first, so a
                // rebuilt list keeps the modes the user chose.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();
                // This shows the list now; if the service is already bound, it also honours
                // autoPlayIndex.
                refreshPlaylist();
            }
        } else {
            // After recreation, the flags restored from the bundle are kept, so only a fresh start
            // recomputes them while an operation is still running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591541863_d2d2721244_track_types, R.array.Audioplayer_1591541863_d2d2721244_track_files);
            }
            if (Audioplayer_1591541863_d2d2721244_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the active colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * This sets activeColor from the argument, or from the toolbar theme's control colour when
     * given -1, and keeps the previous value if no toolbar theme is found. inactiveColor is
     * derived from the theme, or else equals activeColor. The transport buttons, title and times
     * get activeColor, and the mode indicators get inactiveColor until their update methods tint
     * them for an active mode.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.activeColor = ThemeUtils.getControlColor(ThemeUtils.createTheme(this, toolbarThemeResId));
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarThemeResId), this.activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * The swatch colours the background of the control bar unless it is -1; the control colours
     * are applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int activeColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(activeColor);
    }

    /**
     * This builds the analytics event name from the activity type, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio"
                .toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // This is read on every start, so a change to the player-type preference takes effect
        // after the activity returns.
        streamingMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0, so the service sees them
        // when it is created by this bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev804224.app945856.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and cacheBound records whether bindService
        // accepted, which onStop checks before unbinding.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev804224.app945856.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // This receiver is registered without a null check, and onStop unregisters it without one,
        // so the two calls have to stay paired.
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver = new AudioCacheServiceReceiver(), cacheFilter);

        // The null check stops double registration; onStop sets the field back to null after
        // unregistering, so each start registers a new receiver.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev804224.app945856.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev804224.app945856.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev804224.app945856.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev804224.app945856.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev804224.app945856.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev804224.app945856.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Before the connection arrives, this may show the idle state; onServiceConnected calls it
        // again with the live service.
        updatePlayerUi();
    }

    /**
     * When a stopped activity comes back, an expandable list follows the manager's saved status:
     * EXPANDED starts a new expansion, and SAVED reloads the file with a one-day age limit. Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audioplayer_1591541863_d2d2721244_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * This saves the scroll position and playback index each time the activity leaves the
     * foreground, and then clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The current list is written to its JSON file unless the manager reports a save or an
        // expansion under way, so two writes are not started at once.
        if (playlistExpandable && !Audioplayer_1591541863_d2d2721244_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task reads activity fields in the background, so it is cancelled before the
        // services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audioService itself is kept after unbinding; only the flags are reset, so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these cached views makes the next updatePlayerUi look them up again and rewrite
        // the status text, and it makes progressRunnable stop posting itself.
        trackTitleView = null;
        seekBar = null;

        // Broadcasts that arrive after this point are missed, because the receivers are gone;
        // onRestart reads the manager's saved status to catch up on an expansion that finished
        // meanwhile.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // This cancels any running info fetch and drops the pending item before the activity is
        // torn down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The blinker repeats until stopped, and it holds this activity.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The support library calls this while tearing down for a configuration change, so the flag
     * marks a rotation or a similar recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // On restore, the presence of this item is what tells onCreate that a fetch was running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This asks the manager service to build the playlist from the four resource arrays and save
     * it to the JSON file. A playlist carrying the id, source, modes and owner is put in the
     * manager's static current-playlist slot before the service starts. The result comes back as
     * PLAYLIST_EXPANDED, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1591541863_d2d2721244_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audioplayer_1591541863_d2d2721244/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audioplayer_1591541863_d2d2721244_PlaylistManager.setCurrentPlaylist(builder.build());
        expanderIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591541863_d2d2721244_track_files);
        expanderIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591541863_d2d2721244_track_titles);
        expanderIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591541863_d2d2721244_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591541863_d2d2721244_track_types);
        expanderIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", "Audioplayer_1591541863_d2d2721244_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        showRefreshing();
    }

    /**
     * This binds the playlist to the adapter, creating the adapter on first use with this activity
     * as all three listeners, then scrolls back to the saved row. Playback is started only when
     * both a playlist and a service exist.
     */
    private void refreshPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591541863_d2d2721244));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if (playlist != null && audioService != null) {
            // For example, with autoPlayIndex 3 and the service paused on this same list, nothing
            // starts, but the index is still cleared so a later call cannot start it either.
            if (autoPlayIndex >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a play request there is nothing more to do, and playPending is left as
                // it is.
                if (!playPending) {
                    return;
                }
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }
            playPending = false;
        }
    }

    /**
     * A negative index is ignored before playTrack, which would otherwise move the playlist's
     * current index.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * This moves the playlist's current index first, even if no item or service is available. It
     * then gives the whole list to the service and starts the track with an explicit intent that
     * carries the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev804224.app945856.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the title view makes updatePlayerUi rewrite the status from the service's
            // now-playing text.
            trackTitleView = null;
            // If the connection was lost, the activity binds again with the same intent and
            // returns; onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * The mode preferences live in a file with a fixed name. getPreferences, used for the scroll
     * position, is scoped to this activity class instead.
     */
    private SharedPreferences appPrefs() {
        return getSharedPreferences("com.mivorio.dev804224.app945856.AudioActivity", MODE_PRIVATE);
    }

    /**
     * This applies the mode to the service and to the local list, retints the indicator and saves
     * the mode with commit, which writes synchronously. A null or empty message skips the toast,
     * which is how menu selections stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = appPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on shuffles the local list, and then the service's queue is updated as well.
     * The queue is shuffled only when hasSameOrder reports an order different from the local list,
     * or when there is no local list, which covers the case where both are the same object.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingQueue;
        if (audioService != null) {
            playingQueue = audioService.getPlaylist();
        } else {
            playingQueue = null;
        }
        if (playingQueue != null) {
            playingQueue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playingQueue.hasSameOrder(playlist) : true)) {
                playingQueue.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = appPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. getStoredRepeatMode returns null only if the preference file
     * cannot be opened, and otherwise it defaults to OFF, so the fallbacks run only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * This follows the same order as getRepeatMode: the stored preference first, defaulting to
     * SEQUENTIAL, and the playlist, the service or SEQUENTIAL only if the preference file is
     * unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = appPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = appPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * This scrolls to the first fully visible row that saveState recorded, or to row 0 when
     * nothing has been saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * This saves the scroll row, and when a playlist exists it also saves the player-state name
     * and the current index, in one commit.
     */
    private void saveState() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for instance with an empty
            // list, and it is stored as 0.
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share action is forced into the toolbar with its icon;
        // otherwise the item is removed from the menu.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept for the spinner. A refresh that was requested before the menu
        // existed is replayed here through startProgressWhenReady.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, this checks the submenu items that match the current modes. Any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem checkableItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkableItem = submenu.findItem(itemId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            // The scroll row is saved before the expansion replaces the list, so refreshPlaylist
            // can scroll back to it.
            case R.id.refresh:
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            // The repeat items count as handled only when a playlist exists; otherwise done stays
            // false and the base class receives them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            // The text comes from the service when it is prepared: "listening to" plus the
            // now-playing title, unless that title is the no-track placeholder, followed by the
            // URL for web items. Without a prepared service, the current item of the playlist is
            // described. An empty result falls back to the app name from NameResolver.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = listeningToText(playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, NameResolver.resolveName(this, nameIndex)) : nowPlayingText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                done = true;
                break;
            }

            // The shuffle items leave done false, so they also reach super.onOptionsItemSelected
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;

            default:
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Most updates of the controls depend on this check, so the controls react only while the
     * service plays this same list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's id is the row index. The header falls back to a generic title when the row has
     * no item, and the info entry needs an item. An index that fails isValidIndex yields an empty
     * menu.
     */
    @Override
    public final void buildRowMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This dispatches on the group id, with the track index in the item id. For the sound groups,
     * the write-settings check comes before the storage permission, and canWriteSettings is true
     * below Android 6, so older devices go straight to requestStorageThenSet.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        AudioItem audioItem;
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(GROUP_RINGTONE, position);
                            break;
                        }
                        requestWriteSettings(GROUP_RINGTONE, position);
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(GROUP_NOTIFICATION, position);
                            break;
                        }
                        requestWriteSettings(GROUP_NOTIFICATION, position);
                    }
                    break;
                case GROUP_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(GROUP_ALARM, position);
                            break;
                        }
                        requestWriteSettings(GROUP_ALARM, position);
                    }
                    break;
                case GROUP_SHARE:
                    if (allowShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String nowPlayingText = listeningToText(track);
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, NameResolver.resolveName(this, nameIndex))
                                        : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // This downloads a remote track that is not a live stream and plays it when the
                // download is done. The play intent carries the index, playlist id, manager
                // prefix, title and a pending load intent.
                case 11:
                    // play and cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Extras do not make PendingIntents distinct, so a new request code
                            // for each call keeps an earlier track's play intent from being reused
                            // with its old extras.
                            int requestId = RequestCodes.next();
                            Playlist playQueue = playlist;
                            String audioTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev804224.app945856.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev804224.app945856.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYER_TYPE", 0);
                            if (playQueue != null) {
                                playIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYLIST_ID", playQueue.id);
                            }
                            playIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1591541863_d2d2721244_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev804224.app945856.extra.TITLE", audioTitle);
                            }
                            Intent loadIntent = Audioplayer_1591541863_d2d2721244_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1591541863_d2d2721244_playlist.json");
                            playIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // With the cache service bound, the download is asked for directly
                                // with autoplay; otherwise a DOWNLOAD intent starts the service
                                // with the same pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev804224.app945856.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // This caches only: the same filter for remote tracks that are not live streams
                // applies, and autoplay is off.
                case 12:
                    // cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev804224.app945856.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev804224.app945856.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one, this does nothing.
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row through playTrack.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16:
                    // pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track of the playing list, this seeks to 0 and clears the saved
                // progress. For any other row, it only clears the saved progress, which needs the
                // cache service. The list redraws only when something changed.
                case 18:
                    // restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // This deletes the cached copy directly through the bound service, or through a
                // DELETE intent when the service is not bound.
                case 19:
                    // delete cached audio
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev804224.app945856.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev804224.app945856.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class, and so does any item with id -1, which
                // skips the switch entirely.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above consumes the event, whether or not it acted.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * This records the request and the track, then asks for the storage permission if it is
     * missing, through a rationale dialog when Android says one should be shown. If the permission
     * is already granted, the sound is set at once and the record is cleared.
     */
    private void requestStorageThenSet(int requestType, int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType still equals the group passed in, so
                                        // the request code lets onRequestPermissionsResult map the
                                        // answer back to ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audioplayer_1591541863_d2d2721244.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        return;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The group passed as the request code is what onRequestPermissionsResult switches on;
            // the track index comes from pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Any group outside 1 to 3 only clears the pending record.
        switch (requestType) {
            case GROUP_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons, and callers switch on which. Dismissing the dialog with
     * back or a touch outside it reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A denied or empty result, which happens when the request is interrupted, sets nothing. The
     * record is cleared in every case, and any other request code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * This explains why the grant is needed and then opens the system screen for this package;
     * onActivityResult resumes with the stored group and index. Declining, cancelling or any other
     * button clears the record.
     */
    private void requestWriteSettings(int requestType, int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev804224.app945856"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                return;
                            }
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The write-settings grant does not exist before Android 6, so there it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * This is called when a fetch ends. The task and the pending item are cleared at once, and the
     * dialog swap is posted to the handler, so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final AudioInfo loadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, loadResult);
                    // A new result opens at the top rather than at the previous dialog's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * A result that is non-null and not AudioInfo.empty() adds its song title to the title after a
     * blank line: for "Radio" and "Tune" the title is "Radio", two line separators, then "Tune".
     * Status 0 reads as offline and any other value as online, followed by lines for listeners and
     * bitrate. Artist, album and year are cleared in both branches.
     */
    private void setTrackInfo(AudioItem item, AudioInfo loadResult) {
        if (loadResult != null && loadResult != AudioInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + loadResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int statusResId = loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoShoutcast = getString(statusResId) + newline
                    + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, loadResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL is never new. Any other URL is new unless it equals the last failed one.
     */
    private boolean isNewStreamUrl(String url) {
        return (url != null) && !url.equals(lastBadStreamUrl);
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
        updatePlayerUi();
    }

    /**
     * Managed dialogs are built once per id and reused, and onPrepareDialog refreshes them before
     * each showing. Both OK and cancel on the info dialog clear showingTrackInfo, so it is not
     * restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling during a fetch stops the task and removes the dialog, so the next
                // request creates and prepares a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each of the five optional sections shows its heading, its divider and
     * its text only when its string is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track-has-no-title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved offset is applied after layout, through post, because
                        // ScrollView clamps scrollTo to its content size. Only the description
                        // section restores it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Track info is fetched here rather than where the dialog is requested. After
            // recreation onCreate restores pendingTrackInfoItem, and the managed dialog is shown
            // again, so this branch starts a new fetch for the same item. Each task clears
            // pendingTrackInfoItem once it finishes, through showTrackInfo or the failure paths.
            final AudioItem taskItem = pendingTrackInfoItem;
            if (taskItem != null) {
                // A live stream is queried through AudioLoader unless its URL equals the last one
                // that failed, in which case a fallback runnable is posted instead. Other items
                // read their tags from an asset or from a file.
                if (taskItem.type.isLiveStream()) {
                    if (isNewStreamUrl(taskItem.uri)) {
                        pendingTrackInfoItem = taskItem;
                        AudioLoader.LoadListener loadHandler = new Audioplayer_1591541863_d2d2721244_TrackLoadListener(this, taskItem);
                        AudioLoader audioLoader = new AudioLoader(loadHandler);
                        trackInfoTask = audioLoader;
                        audioLoader.execute(new String[]{taskItem.uri});
                        return;
                    }
                    handler.post(new Audioplayer_1591541863_d2d2721244_TrackInfoFallbackRunnable(this, taskItem));
                    return;
                }
                pendingTrackInfoItem = taskItem;
                // The asset task and the file task share this handler, which passes the tags to
                // the callback listener created with this item.
                TrackInfoTaskHandler infoHandler = new TrackInfoTaskHandler() {
                    @Override
                    public void onTrackInfoLoaded(AudioInfo info) {
                        new Audioplayer_1591541863_d2d2721244_TrackInfoCallbackListener(Audioplayer_1591541863_d2d2721244.this, taskItem).onTrackInfo(info.tags);
                    }
                };
                if (taskItem.isAsset()) {
                    AssetMetadataTask metadataTask = new AssetMetadataTask(infoHandler);
                    trackInfoTask = metadataTask;
                    try {
                        String filename = taskItem.uri;
                        // An asset path is joined to the playlist folder when that folder is
                        // non-empty. For example, folder "music" and path "a.mp3" give
                        // "music/a.mp3". A playlist still loading after a restore gives no folder.
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String filepath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1591541863_d2d2721244_TrackInfoErrorRunnable(this));
                        }
                        return;
                    }
                }
                // Any item that is not an asset passes its uri string to FileMetadataTask.
                FileMetadataTask metadataTask = new FileMetadataTask(infoHandler);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{taskItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the removal of the progress
            // dialog is posted instead of being done while the dialog is being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * On return from the write-settings screen, the grant is checked directly rather than through
     * resultCode. If it now exists, the storage step continues with the stored group and index;
     * otherwise both are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and for ringtones the device has a phone. Each failure
     * shows its own toast. On success, SetRingtoneService gets the item, the folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev804224.app945856.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev804224.app945856.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * This throws for anything other than the three RingtoneManager types, which are the only
     * values the callers here pass.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This builds "title (album, artist, year)" from the non-empty parts, appends the URL for web
     * items, and falls back to the uri when there is no title. For example, title "Song", album
     * "Live" and artist "Band" give "Song (Live, Band)". A null item still gives the listening-to
     * string with an empty track.
     */
    private String listeningToText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a space always separates it from the URL.
                trackTitle = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            // Play hands the whole list to the service and starts the playlist's current index, or
            // 0 when there is no playlist. Unlike playTrack, it does not reset auto-resume.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev804224.app945856.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev804224.app945856.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this list. Otherwise they
            // only move the local index and redraw the rows, so nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This expands the refresh action view as a spinner. Before the menu exists, the request is
     * remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * This collapses the spinner if the menu exists, and it always drops a remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the service plays this list, this refreshes the seek bar, the times, the status and the
     * buttons from it. Otherwise it resets everything to idle, stops the blinking and redraws the
     * rows. Positions and durations serve as seek bar units, and a value of -1 from the service
     * shows 0:00.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the status only when the title view was dropped,
                    // no status is stored, or the status is the no-track placeholder, so a message
                    // set earlier is otherwise kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int currentTrackTime = audioService.getPosition();
                    if (currentTrackTime != -1) {
                        seekBar.setProgress(currentTrackTime);
                        setCurrentTime(TimeFormat.format(currentTrackTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTrackTime = audioService.getDuration();
                    if (totalTrackTime != -1) {
                        setTotalTime(TimeFormat.format(totalTrackTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only a drag by the user seeks, and only
                // while this list is playing; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int value, boolean touched) {
                        if (touched && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTime(TimeFormat.format(value));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * This asks the manager to read the saved JSON file, passing maxAge as MAX_AGE_MILLISECS. The
     * outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1591541863_d2d2721244_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", "Audioplayer_1591541863_d2d2721244_playlist.json");
        loadIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The list reaches the manager through its static slot rather than through the intent, so the
     * slot is set just before the service starts.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1591541863_d2d2721244_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", "Audioplayer_1591541863_d2d2721244_playlist.json");
        Audioplayer_1591541863_d2d2721244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Even with true as the argument, the play button stays shown unless the service plays this
     * list.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown value reset the plain drawable with the inactive tint; SHUFFLE
     * keeps the current drawable and switches only the tint to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS uses the plain drawable; both
     * end with the active tint, while OFF and any other value use the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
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
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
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
     * Null or empty messages are dropped, and the shared toast is created on first use with an
     * empty text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setStatusText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * This is true only with a bound cache service, a non-empty name and a file at the path the
     * service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * This resets the bar and the elapsed label to 0, looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * This is called after a list is installed or the service connects, so both indicators reflect
     * the effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track if it is the same list
    private void synchronizeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the queue does not match the activity's list but isSamePlaylist says it is the
            // same playlist, the current index is carried over to the new list. The queue's index
            // is used if it still points at the service's current item; otherwise that item is
            // searched for in the new list, first by item and then by uri.
            if (servicePlaylist != null) {
                Playlist.onSync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // This is reached when the service had no queue or held the same playlist; a queue for
            // another playlist returned above and is kept.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev804224.app945856.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This installs lists delivered by the manager service. updateService is decided from the old
     * list before the swap: the service is given the list again only when it has no queue or is
     * playing the old list. The new list takes the stored modes, is synced to the service, shown
     * and saved again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleMode();
                Playlist filePlaylist = Audioplayer_1591541863_d2d2721244_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    synchronizeServicePlaylist(playlist);
                    refreshPlaylist();
                    updateModeIndicators();
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Only the load path refreshes the controls and the blinking; the expansion
                    // path only stops the spinner.
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // Any failure to load falls back to a full expansion, which also saves the new list
            // because SAVE_AFTER_EXPANDING is true.
            if ("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatModeSetting = getRepeatMode();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleMode();
                Playlist filePlaylist = Audioplayer_1591541863_d2d2721244_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    synchronizeServicePlaylist(playlist);
                    refreshPlaylist();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // SAVED needs no action. ERROR carries the name of a PlaylistStatus, and only an
            // expansion error changes the UI, by stopping the spinner; valueOf throws on a name
            // that is not a constant.
            if (!"com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev804224.app945856.Audioplayer_1591541863_d2d2721244.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev804224.app945856.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This applies player broadcasts to the controls, dropping every broadcast while the service
     * plays a list other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev804224.app945856.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.STATE");
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the playing buttons before any sound starts, and it resets
                    // the bar and the time.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no-track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the elapsed time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change, the rows are redrawn, so the per-row state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra gives 0.
            if ("com.mivorio.dev804224.app945856.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev804224.app945856.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // Empty text becomes the no-track placeholder. Non-empty text is blanked while the
            // service is stopped, unless the status is the placeholder, which matches the Stopped
            // branch.
            if ("com.mivorio.dev804224.app945856.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            // TRACK_CHANGED is ignored, and an ERROR shows its message, if any, in the title.
            if (!"com.mivorio.dev804224.app945856.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev804224.app945856.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * This reconciles each item's cache record with the files on disk and with what the player is
     * doing, off the main thread, and redraws the list if anything changed. It reads all state
     * through owner, and it checks for cancellation between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1591541863_d2d2721244 owner;

        @Override
        protected final void onPostExecute(Object data) {
            Boolean playlistChanged = (Boolean) data;
            // A cancelled task skips the redraw; onStop cancels it before the activity stops.
            if (!isCancelled() && playlistChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = owner.playlist;
            boolean playlistChanged = false;
            if (playlist != null && owner.audioCacheService != null) {
                // The cache settings are read once per run and apply to every item.
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean retryDownload = CacheSettings.isQueueKept();
                // With a player, the current item is the service's item only while it plays this
                // list; otherwise it is AudioItem.empty(), which isSameItem compares against.
                if (owner.audioService != null) {
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            // Only items the cache service reports through isDownloading are
                            // checked. A downloaded record whose file is gone, or with caching
                            // off, is unmarked; a DOWNLOADED state becomes cached when the file
                            // exists and NONE when it does not.
                            if (owner.audioCacheService.isDownloading(mediaUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(mediaUri);
                                if (cacheItem.downloaded) {
                                    if (!(enableCache && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCached(mediaUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(mediaUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                // When the queue is kept, a QUEUED remote track that is not a live
                                // stream is downloaded again. A PLAYING or STREAMING mark on
                                // anything but the current item of this list becomes STOPPED.
                                if (retryDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING
                                        || cacheItemStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current item of this list is marked STREAMING or PLAYING while
                            // the service plays, and PAUSED while it is paused; in any other state
                            // it is skipped without changing playlistChanged.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run, with the same rules as above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            if (owner.audioCacheService.isDownloading(mediaUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(mediaUri);
                                if (cacheItem.downloaded) {
                                    if (enableCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemCached(mediaUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCache && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(mediaUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The result is boxed to Boolean for onPostExecute, which casts it back.
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
