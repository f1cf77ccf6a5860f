/*
 * Shows a playlist built from the track arrays in resources and drives a bound audio player
 * service from it, while a separate cache service tracks downloads and playback state per track.
 * onCreate either builds the list directly from the arrays or, when Playlist.isExpandable says so,
 * asks the playlist manager service to load or expand it. In that case the result comes back as a
 * local broadcast to PlaylistManagerReceiver, which adopts the manager's current playlist and
 * hands it to the player. onStart binds both services and registers four receivers, and onStop
 * undoes each step, so the two must stay paired. Shuffle and repeat modes persist in shared
 * preferences, and the activity and player share one Playlist object once both are on the same
 * list.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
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
 * Presents a playlist created from array resources and controls a music player service
 * that will play them in sequence. 
 */
public class Audioplayer_1591543064_71f6fbb660 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Held statically, so one checker serves every instance of this activity, including the
     * instance recreated after a rotation.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource, so the list of parents changes
        // by editing that array rather than this method.
        return this.getResources().getStringArray(R.array.activity_000_classes );
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591543064_71f6fbb660_activity_title);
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

    /**
     * Lower-cases the joined text, so "Audio" plus "_event" yields "audio_event"; the type string
     * must stay in step with getActivityTypeForAnalytics by hand.
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    @Override
    protected void setContentView() {
        // The layout must hold the music_controls stub, the recycler and the contentAdLayout that
        // onCreate looks up, since onCreate casts and uses them.
        setContentView(R.layout.audio_main);
    }

    /**
     * Group id of a pending ringtone, notification or alarm request (1, 2 or 3), also used as the
     * permission request code; -1 means no request is in progress.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending sound request applies to; it is set and reset together with
     * permissionRequestCode, so one is never -1 while the other holds a row.
     */
    private int permissionRowIndex = -1;
    /**
     * Used until applyToolbarColors replaces it with the toolbar theme's control color or an
     * accent from the swatch.
     */
    private int activeTint = 0xdfffffff;

    /**
     * Stays -1 until onCreate resolves it once; the share actions pass it to
     * NameResolver.resolveName when they have no track text of their own.
     */
    int nameIndex = -1;
    /**
     * Background for the controls bar, set only when onToolbarSwatchReady receives a background
     * color other than -1.
     */
    private int controlsColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        // The local broadcast manager must exist before onStart registers receivers on it and
        // before onStop unregisters them.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle(R.string.Audioplayer_1591543064_71f6fbb660_activity_title);

        // When findViewById returns null the stub has already been inflated or is absent, and the
        // button lookups below search the hierarchy directly either way.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // Inflate the layout and change the View#mInflatedId
            stub.setInflatedId( View.NO_ID );

            // With View.NO_ID the inflated root keeps the id from its own
            // layout file. The stub leaves the hierarchy on inflate. Later lookups of
            // R.id.music_controls therefore find the controls only if that root carries the id.
            View inflated = stub.inflate();
            // If inflation yields no view the stub is hidden so it takes no space in the layout.
            if ( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // The buttons are kept in fields so setPlayPauseVisible can swap their visibility later; a
        // null lookup here just means the layout lacks that control.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        // Previous and next are only wired here; onClick decides on each press whether the service
        // steps the track or only the local playlist index moves.
        ImageButton prev = (ImageButton) findViewById( R.id.prev );
        if ( prev != null ) {
            prev.setOnClickListener( this );
        }

        ImageButton next = (ImageButton) findViewById( R.id.next );
        if ( next != null ) {
            next.setOnClickListener(this);
        }

        // Tapping either indicator cycles its mode in onClick, which also stores the new mode in
        // preferences.
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null ) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null ) repeatIndicator.setOnClickListener(this);

        // Declares that adapter changes never change the list's own size, which suits the frequent
        // notifyDataSetChanged calls from receivers and tasks.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 marks nameIndex as not yet resolved, so it is resolved once per instance.
        if ( nameIndex == -1 ) nameIndex = NameResolver.getIndex(this);

        // Set when a track-info lookup was in progress at save time; together with
        // showingTrackInfo it forces an immediate playlist reload below.
        boolean pendingTrackInfo = false;
        // Reads back what onSaveInstanceState wrote under the same keys; a key renamed on only one
        // side silently yields null, false or 0 here.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            this.lastBadStreamUrl = savedInstanceState.getString( "LastBad7Html" );

            // The assignment inside the test both restores gettingTrackItem and records whether a
            // lookup item was saved, since it is only put into the bundle when non-null.
            pendingTrackInfo = ( gettingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" ) ) != null;
            this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // setTrackTitle also stores statusText again, so the restored title shows before the
            // service connects and updateSeekBar decides whether to replace it.
            if ( statusText != null ) setTrackTitle( statusText );

            // A refresh animation that was waiting for the menu resumes once onCreateOptionsMenu
            // finds the refresh item.
            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );

        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // A caller may ask for a track by index; -1 means none, and the request is acted on by
            // refreshPlaylistView or onServiceConnected, whichever first has both playlist and
            // service.
            autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
        }

        // Cleared on each creation so that a first-track start is only made when set again after
        // this point.
        startFromFirstTrack = false;
        // While the manager is still loading or expanding, no second request is sent; its
        // broadcast will reach the receiver that onStart registers.
        if ( ! Audioplayer_1591543064_71f6fbb660_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track types and files arrays whether the list must be built by the
            // manager service instead of directly here.
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audioplayer_1591543064_71f6fbb660_track_types, R.array.Audioplayer_1591543064_71f6fbb660_track_files );
            if ( playlistExpandable ) {
                // Keeps the refresh menu item, which onCreateOptionsMenu removes when this flag is
                // false.
                needRefreshAction = true;

                // if we just rotated or if we have a track info pending or active, then refresh immediately
                // otherwise refresh only if current playlist is older than a day old
                long maxAge = showingTrackInfo || pendingTrackInfo ? 0 : 60 * 60 * 24 * 1000;
                // A day is 60 * 60 * 24 * 1000 = 86,400,000 ms; the age is sent as
                // MAX_AGE_MILLISECS, and the reply arrives later as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(maxAge);

            } else {

                // For a fixed list the playlist is built synchronously from the four arrays and
                // shown at once, without any round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is given to the playlist built in expandPlaylist, so both
                // paths label the playlist alike.
                expander.playlistId = "Audioplayer_1591543064_71f6fbb660/playlist_3";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audioplayer_1591543064_71f6fbb660_track_files,
                        R.array.Audioplayer_1591543064_71f6fbb660_track_titles,
                        R.array.Audioplayer_1591543064_71f6fbb660_track_descriptions,
                        R.array.Audioplayer_1591543064_71f6fbb660_track_types );
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                // Both modes come from the saved preferences first, so a list built here opens
                // with the user's last choices.
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClass = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // probably rotating...
            if ( savedInstanceState == null ) {
                // first time loading activity
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audioplayer_1591543064_71f6fbb660_track_types,
                        R.array.Audioplayer_1591543064_71f6fbb660_track_files);
            }
            // If the menu is not created yet, startRefreshAnimation only sets progressPending and
            // onCreateOptionsMenu starts the animation later.
            if ( Audioplayer_1591543064_71f6fbb660_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) (this.findViewById(R.id.contentAdLayout));
        AdManager.loadContentAd(this, adLayout);

        // Records the display rotation at creation in lastRotation.
        Display defaultDisplay = (( WindowManager ) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( defaultDisplay != null ) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to take the tint from the toolbar theme, as no swatch has
        // arrived yet.
        applyToolbarColors(-1);

    }


    /**
     * With -1 the active tint comes from the toolbar theme's control color, and stays at its
     * current value if the theme attribute is missing; any other value is used as given. Because
     * -1 is also 0xffffffff, an opaque white accent is taken as a request for the theme color. The
     * inactive tint is then derived from the active one for the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int accentColor) {
        if ( accentColor == -1 ) {
            int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( themeResId != 0 ) {
                Context toolbarTheme = ThemeUtils.createTheme( this, themeResId );
                activeTint = ThemeUtils.getControlColor( toolbarTheme );
            }
        } else {
            activeTint = accentColor;
        }

        // Starts equal to the active tint so the indicators still get a color when no toolbar
        // theme is found below.
        inactiveTint = activeTint;

        int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( themeResId != 0 ) {
            Context toolbarTheme = ThemeUtils.createTheme( this, themeResId );
            inactiveTint = ThemeUtils.getInactiveColor( toolbarTheme, activeTint );
        }

        {
            // tint the player controls and texts

            ImageView view = (ImageView) findViewById( R.id.play );
            if ( view != null ) {
                view.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
            }

            view = (ImageView) findViewById( R.id.pause );
            if ( view != null ) {
                view.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
            }

            TextView titleView = (TextView) findViewById( R.id.track_title );
            if ( titleView != null ) {
                titleView.setTextColor( activeTint );
            }

            titleView = (TextView) findViewById( R.id.time_current );
            if ( titleView != null ) {
                titleView.setTextColor( activeTint );
            }

            view = (ImageView) findViewById( R.id.prev );
            if ( view != null ) {
                view.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
            }
            view = (ImageView) findViewById( R.id.next );
            if ( view != null ) {
                view.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
            }

            // The indicators start at the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to the active tint when a mode is on.
            view = (ImageView) findViewById( R.id.indicator_shuffle );
            if ( view != null ) {
                view.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
            }

            view = (ImageView) findViewById( R.id.indicator_repeat );
            if ( view != null ) {
                view.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN );
            }

            titleView = (TextView) findViewById( R.id.time_total );
            if ( titleView != null ) {
                titleView.setTextColor( activeTint );
            }
        }

    }

    /**
     * A backgroundColor of -1 leaves the controls background as it is, and an accentColor of -1
     * makes applyToolbarColors fall back to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if ( backgroundColor != -1 ) {
            controlsColor = backgroundColor;
            // Finds the controls only if the inflated root still carries the music_controls id, as
            // the comment in onCreate explains.
            LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( controlsLayout != null ) controlsLayout.setBackgroundColor( controlsColor );
        }
        applyToolbarColors( accentColor );
    }

    @Override
    public void onStart() {

        super.onStart();

        {
            // get player type from preferences
            this.playerType = PodcastPreferences.getPlayerType(this);
        }

        // bindRequested stops a second bind while the first is still pending; serviceBound turns
        // true only in onServiceConnected.
        if ( !this.serviceBound ) {
            if ( ! bindRequested ) {
                bindRequested = true;
                // The START action and player type 0 travel in the bind intent itself;
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent intent = new Intent( "com.mivorio.dev804224.app945856.audio.action.START", null, this, AudioService.class );
                intent.putExtra( "com.mivorio.dev804224.app945856.extra.PLAYER_TYPE", 0 );
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
        }
        // cacheBound keeps bindService's result, so a failed bind is tried again next start and is
        // never unbound in onStop.
        if ( !cacheBound ) cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        // A null receiver means none is registered; onStop nulls each one after unregistering, so
        // each start registers at most one of each.
        if ( cacheReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev804224.app945856.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.broadcastManager.registerReceiver( cacheReceiver = new AudioCacheServiceReceiver(), filter );
        }

        // The service's state, text, position, track and error broadcasts are all taken, but
        // AudioServiceReceiver acts on them only while the service plays this activity's playlist.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app945856.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev804224.app945856.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev804224.app945856.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev804224.app945856.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev804224.app945856.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Broadcast receiver and register it
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( this.audioServiceReceiver != null ) {
                this.broadcastManager.registerReceiver( this.audioServiceReceiver, filter );
            }
        }

        // Results of the SetRingtoneService requests sent from setAsSound arrive here.
        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev804224.app945856.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Broadcast receiver and register it
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if ( this.ringtoneReceiver != null ) {
                this.broadcastManager.registerReceiver( this.ringtoneReceiver, filter );
            }
        }

        // Load, not-loaded, save, expand and error replies from the playlist manager are all
        // routed to PlaylistManagerReceiver.
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new Broadcast receiver and register it
            this.playlistReceiver = new PlaylistManagerReceiver();
            if ( this.playlistReceiver != null ) {
                this.broadcastManager.registerReceiver( this.playlistReceiver, filter );
            }
        }

        // Before the service connects, audioService is null and the seek bar shows the disabled
        // no-track state; onServiceConnected calls this again.
        this.updateSeekBar();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: a manager status of EXPANDED starts a fresh expansion,
        // SAVED a load that accepts a file up to 24 * 60 * 60 * 1000 = 86,400,000 ms old, and any
        // other status does nothing.
        if ( playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audioplayer_1591543064_71f6fbb660_PlaylistManager.readStatus(this);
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

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the first fully visible row so the list reopens at the same place when
        // refreshPlaylistView restores it.
        saveListPosition();

        // Cleared on each pause and set again only by onRetainCustomNonConfigurationInstance,
        // which runs later when the activity is being recreated for a configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) (this.findViewById(R.id.contentAdLayout));
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop() {
    	super.onStop();
        // Skipped while the manager is saving or expanding, because expandPlaylist sends
        // SAVE_AFTER_EXPANDING and the manager writes the file itself.
        if (playlistExpandable && !Audioplayer_1591543064_71f6fbb660_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads this activity's fields from a background thread, so it is cancelled
        // before the services it uses are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the bind was only requested, since bindService was already called;
        // both flags reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver is unregistered and nulled so onStart registers a fresh one next time.
        if ( cacheBound ) { unbindService( cacheConnection ); cacheBound = false; }
        if ( cacheReceiver != null ) { broadcastManager.unregisterReceiver( cacheReceiver ); cacheReceiver = null; }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped; setTrackTitle and updateSeekBar look them up again, and
        // updateSeekBar treats a null trackTitleView as a reason to refresh the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh item, if any, and clears progressPending so no animation is
        // pending while stopped.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // A running lookup would later post its result to this destroyed activity, so it is
        // cancelled and its item cleared first.
        if ( pendingInfoTask != null ) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        gettingTrackItem = null;
        // The blinker repeats until stopped, and it holds this activity.
        blinkHelper.stop();

        // Drops the reference to the service instance so it is not held past the activity's life.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // activity is in the process of changing
    	configChanging = true;
        // configChanging stays true until the next onPause clears it.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is in progress, so onCreate's null test tells whether one was
        // pending.
        if ( gettingTrackItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        // Saved under the key "LastBad7Html", which onCreate reads back unchanged.
        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the details dialog is showing; otherwise the
        // key is absent and onCreate reads the default 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if ( sv != null ) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Text shown in the track info dialog; onTrackInfoReady fills these, onCreate restores them
     * from the bundle, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details view, restored by a posted scrollTo once the description is
     * laid out.
     */
    int trackInfoScrollY;

    /**
     * Item whose details are being fetched; non-null means a lookup is pending, and it is what
     * onPrepareDialog reads when the progress dialog opens.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task, cancelled from the progress dialog's cancel listener or in
     * onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True from onTrackInfoReady until the details dialog is dismissed by OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Marked volatile, so a write from any thread is seen by the UI thread without locking;
     * isNewStreamUrl compares against it.
     */
    volatile String lastBadStreamUrl;

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState( savedState );

    }

    /**
     * True when the playlist must come from the manager service; it also decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean startFromFirstTrack;

    /**
     * Asks the manager to load the saved file; the reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        // send intent to playlist manager
        Intent intent = new Intent( "com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.action.LOAD", null, this, Audioplayer_1591543064_71f6fbb660_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", playlistFilename );
        intent.putExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    private boolean configChanging;

    /**
     * Places a playlist with the same id and modes but no added tracks in the manager's current
     * slot, then sends the ids of the four arrays for the manager to fill in and save. The result
     * returns as PLAYLIST_EXPANDED, which stops the animation started here.
     */
    private void expandPlaylist()
	{
        // send intent to playlist manager
        Intent intent = new Intent( "com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591543064_71f6fbb660_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audioplayer_1591543064_71f6fbb660/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audioplayer_1591543064_71f6fbb660_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591543064_71f6fbb660_track_files );
        intent.putExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591543064_71f6fbb660_track_titles );
        intent.putExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591543064_71f6fbb660_track_descriptions );
        intent.putExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591543064_71f6fbb660_track_types );
        intent.putExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", playlistFilename );
        // With this flag the manager saves after expanding, which is why the EXPANDED branch of
        // the receiver does not call savePlaylist.
        intent.putExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        startRefreshAnimation();
    }

    /**
     * The manager takes the playlist from its current slot, so setCurrentPlaylist runs before the
     * save request is sent; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {

        // send intent to playlist manager
        Intent intent = new Intent( "com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.action.SAVE", null, this, Audioplayer_1591543064_71f6fbb660_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.FILENAME", playlistFilename );

        Audioplayer_1591543064_71f6fbb660_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Last text given to setTrackTitle; comparing it with the no_track string decides whether the
     * service's text may replace the title.
     */
    private String statusText;
    /**
     * The refresh menu item, or null before the menu exists or when the item was removed; both
     * animation methods check it.
     */
    private MenuItem refreshItem;

    /**
     * True when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The adapter is created once and afterwards only handed the new playlist. A pending autoplay
     * runs only when both playlist and service exist. Otherwise autoPlayIndex or
     * startFromFirstTrack is left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        // Called only while the view exists; the adapter is created once and later calls just hand
        // it the new playlist.
        if ( recyclerView == null ) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591543064_71f6fbb660));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row that saveListPosition stored, or to row 0 when none was stored.
        restoreListPosition();

        if ( playlist != null && audioService != null ) {
            // A stopped service always starts the requested track; a paused one only when paused
            // on another playlist; a playing service is left alone. Example: autoPlayIndex 3 with
            // the service paused on this list plays nothing and just clears the index.
            if (autoPlayIndex >= 0) {
                // if we got here from notification, go to the selected track and play it
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                } else if ( audioService.isPaused() ) {
                    if (!alreadyPlaying) playTrack(autoPlayIndex);
                }
                // Cleared in every case, so the request is acted on at most once.
                autoPlayIndex = -1;
                startFromFirstTrack = false;
            } else  if ( startFromFirstTrack ) {
                // if we are creating the playlist, start playing the first track
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if ( audioService.isPaused() ) {
                    if (!alreadyPlaying) playTrack(0);
                }
                startFromFirstTrack = false;
            }
        }
    }

    /**
     * These flags decide which entries buildRowMenu adds and are checked again when an entry is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private Playlist playlist;
    /**
     * File name the manager loads from and saves to for this activity's playlist.
     */
    private String playlistFilename = "Audioplayer_1591543064_71f6fbb660_playlist.json";

    /**
     * Ignores the playback state: a stopped service that still holds this playlist also counts as
     * playing it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    // Receives playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * LocalBroadcastManager delivers on the main thread, so the playlist and views can be
         * changed here directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // hand the new playlist to the service only if it has no playlist or is on this one
                boolean serviceOnSamePlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
                // Modes are captured before the playlist is replaced and then forced onto the
                // loaded list, so the saved preferences win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a shared current slot rather than in the
                // broadcast, so the list is read from there.
                Playlist loaded = Audioplayer_1591543064_71f6fbb660_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track into the new list and gives the new list
                    // to the service.
                    syncPlaylist( playlist );

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back at once so the file holds the modes just applied.
                    savePlaylist();

                    if ( serviceOnSamePlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list makes the elapsed time blink, as in the Paused
                    // state broadcast.
                    if ( audioService != null && isPlayingThisPlaylist() ) {
                        if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                            if ( blinkHelper != null ) blinkHelper.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Decided before playlist is replaced, since it compares the service's list with
                // the list shown until now.
                boolean serviceOnSamePlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1591543064_71f6fbb660_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist( playlist );

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( serviceOnSamePlaylist ) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no list came back, so the animation never stays on after an
                // expansion reply.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev804224.app945856.Audioplayer_1591543064_71f6fbb660.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra( "com.mivorio.dev804224.app945856.PlaylistManager.extra.STATUS" );

                if ( statusName != null ) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send exact constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansions start the refresh animation, so only their failure
                            // has to stop it.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Index requested through the AutoPlayTrack extra, or -1 when there is none.
     */
    private int autoPlayIndex = -1;

    /**
     * Moves the local current index first; playback is only requested when the adapter returns an
     * item for the row and the service is known. Otherwise just the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
        AudioItem audioItem = null;
        if ( adapter != null ) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if ( audioItem != null && this.audioService != null ) {
            // The service is given this playlist with a zero retry count and auto resume off
            // before the play intent is sent.
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.dev804224.app945856.extra.TRACK_INDEX", trackIndex);
            startService( intent );

            // Clearing the cached view makes the next updateSeekBar take the title from the
            // service.
            this.trackTitleView = null;

            // If the service is not bound yet, binding with the same intent lets
            // onServiceConnected refresh the seek bar once it arrives.
            if ( !this.serviceBound ) {
                this.bindRequested = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * A named preference file shared by any component that opens the same name, unlike
     * getPreferences used for the list position, which is per activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.mivorio.dev804224.app945856.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores it; commit
     * writes synchronously before the toast shows.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMsg )
    {
        if ( this.audioService != null ) this.audioService.setRepeatMode( mode );
        if ( this.playlist != null ) this.playlist.repeatMode = mode;
        updateRepeatIndicator( mode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * The local list is shuffled first. The service's list is shuffled separately only when its
     * order differs from the freshly shuffled local one, so a list shared by both, as after
     * onServiceConnected, is not shuffled twice.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String toastMsg )
    {
        if ( this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) this.playlist.shuffle();
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || ! servicePlaylist.hasSameOrder( playlist ) ) ) servicePlaylist.shuffle();
        }
        updateShuffleIndicator( mode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);

    }

    /**
     * Preferences come first, and loadSavedRepeatMode gives OFF whenever getPrefs returns a file,
     * so the playlist, service and OFF fallbacks apply only when no preference file is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if ( mode == null ) {
            if ( this.playlist != null ) {
                mode = this.playlist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preferences, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if ( mode == null ) {
            if ( this.playlist != null ) {
                mode = this.playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if ( prefs != null ) {
            // An unset key reads as OFF; valueOf throws for a stored name that is not a RepeatMode
            // constant.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if ( prefs != null ) {
            // Stored under "PLAYLIST_MODE"; an unset key reads as SEQUENTIAL.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences written by saveListPosition; with nothing stored, row
        // 0.
        SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );
        if ( prefs != null ) {
            int savedIndex = prefs.getInt( "listIndex", 0 );

            if ( this.layoutManager != null ) this.layoutManager.scrollToPosition(savedIndex);
        }
    }

    private void saveListPosition()
    {
        if ( layoutManager != null ) {
            // RecyclerView.NO_POSITION, returned when no row is fully visible, is stored as 0
            // instead.
            int firstShown = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstShown == RecyclerView.NO_POSITION ) firstShown = 0;

            SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", firstShown );
                    // The player state and current index are stored alongside the scroll row when
                    // a playlist exists.
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu); // inflate xml-based menu

        // With sharing enabled the share item always shows in the toolbar with its icon; otherwise
        // it is removed from the menu.
        if ( shareMenuEnabled ) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        // Only expandable lists keep a refresh item; otherwise refreshItem is nulled so the
        // animation methods do nothing to the menu.
        if ( needRefreshAction) {
            // refresh playlist
            refreshItem = menu.findItem( R.id.refresh );
            // Starts an animation that was asked for before the menu existed.
            if ( progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null ) {
            SubMenu shuffleMenu = item.getSubMenu();
            if ( shuffleMenu != null ) {
                MenuItem modeItem = shuffleMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( modeItem != null ) {
                    modeItem.setChecked( true );
                }
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null ) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if ( repeatMenu != null ) {
                // Starts at the off entry, which stays checked for any mode the switch does not
                // list.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch ( mode ) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemToCheck = repeatMenu.findItem( itemId );
                if ( itemToCheck != null ) itemToCheck.setChecked( true );
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
            {
                // Saves the row first so refreshPlaylistView, which runs when PLAYLIST_EXPANDED
                // arrives, scrolls back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // While the service has a prepared track, the text is built from its now-playing
                // text plus any web url; otherwise from the playlist's current item.
                String trackDesc = "";
                if ( this.audioService != null && this.audioService.isPrepared() ) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track string counts as no title, so it is never shared as a track
                    // name.
                    if ( trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals( getString( R.string.no_track) ) ) {
                        trackDesc = getString(R.string.listening_to, trackTitle );
                    }
                    AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                    if ( nowPlayingItem != null && nowPlayingItem.isWebUrl() ) {
                        if ( trackDesc.length() > 0 ) trackDesc += " ";
                        trackDesc += nowPlayingItem.uri;
                    }
                } else {
                    if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 ) {
                        trackDesc = describeItem( this.playlist.getCurrentItem() );
                    }
                }
                // Used when no text came from the service or playlist, for example a prepared
                // track with no title and no web url.
                if ( trackDesc.length() == 0 ) trackDesc = getString( R.string.listening_to, NameResolver.resolveName(this, nameIndex ));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The stop action goes to the service through startService; nothing happens without a
            // service.
            case R.id.stop:
            {
                if ( this.audioService != null ) {
                    Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    startService( intent );
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist; without one the item is left unhandled and
                // passed to the base class.
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                // Reported as unhandled, so the base class still receives the selection after the
                // mode is set.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            }
        }
        if ( handled ) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener audioCacheListener;


    /* BEGIN PLAYLIST ITEM ACTIONS */


    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos < 0) return;

        this.playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
   }

    /**
     * The group id of each entry names the action and the item id carries the row, which
     * onContextItemSelected decodes. Example: the ringtone entry for row 5 has group 1 and item id
     * 5.
     */
    @Override
    public final void buildRowMenu(ContextMenu menu, int selectedIndex) {
        if (playlist == null || !playlist.isValidIndex(selectedIndex)) return;

        int id = selectedIndex;
        AudioItem currentItem = playlist.getItem(selectedIndex);

        if (currentItem != null) {
            menu.setHeaderTitle( currentItem.title );
            menu.add(CONTEXT_TRACK_INFO, id, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only when hasPhoneHardware reports a phone, or when the
        // telephony service is unavailable.
        if ( ringtoneEnabled && hasPhoneHardware() ) menu.add(CONTEXT_SET_RINGTONE, id, Menu.NONE, R.string.audio_context_menu_ringtone);
        if ( notificationEnabled )
            menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if ( alarmEnabled ) menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if ( shareEnabled ) menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share );
    }

    /**
     * Group ids 1, 2 and 3 also serve as permission request codes, so onRequestPermissionsResult
     * maps them back to ringtone, notification and alarm.
     */
    static final int CONTEXT_SET_RINGTONE = 1;

    static final int CONTEXT_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the playlist row chosen in buildRowMenu; AdapterView.INVALID_POSITION
        // (-1) is passed to the base class.
        int rowIndex = item.getItemId();
        if ( rowIndex == AdapterView.INVALID_POSITION) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

            case CONTEXT_TRACK_INFO:
            {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( rowIndex );
                    if ( audioItem != null ) {
                        // The progress dialog's prepare step reads gettingTrackItem and starts the
                        // lookup, so it is set before showDialog.
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case CONTEXT_SET_RINGTONE:
            {
                // Set the selected file as the ringtone

                if ( ! ringtoneEnabled ) break;

                // Writing system settings is checked first; checkWriteSettings sends the user to
                // settings and onActivityResult continues with the storage check.
                if(canWriteSettings()) {
                    checkStoragePermission( item.getGroupId(), rowIndex );
                } else {
                    this.checkWriteSettings(            item.getGroupId(), rowIndex        );
                }
                break;
            }
            case 2:
            {
                // Set the selected file as the notification sound

                if ( ! notificationEnabled ) break;

                if(canWriteSettings()) {
                    checkStoragePermission( item.getGroupId(), rowIndex
                    );
                } else {
                    this.checkWriteSettings(            item.getGroupId(), rowIndex        );
                }
                break;
            }
            case 3:
            {
                // Set the selected file as the alarm sound

                if ( ! alarmEnabled ) break;

                if(canWriteSettings()) {
                    checkStoragePermission( item.getGroupId(), rowIndex
                    );
                } else {
                    this.checkWriteSettings(            item.getGroupId(), rowIndex        );
                }
                break;
            }
            case 4:
            {
                Intent sendIntent = null;
                if(shareEnabled) {
                    if ( playlist != null ) {
                        AudioItem currentItem = playlist.getItem( rowIndex );
                        if ( currentItem != null ) {
                            String trackDesc = describeItem(currentItem);

                            if ( trackDesc.length() == 0 ) trackDesc = getString( R.string.listening_to, NameResolver.resolveName(this, nameIndex ));

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if ( sendIntent != null ) startActivity(sendIntent);
                }
                break;
            }
            case 11:
            {
                // Download the selected track and play it when done
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( rowIndex );
                    // only remote tracks that aren't live streams can be downloaded
                    if ( audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream() ) {

                        // The play and load pending intents get separate request codes, since
                        // PendingIntent treats intents differing only in extras as the same and
                        // would overwrite one with the other.
                        int pendingIntentId = RequestCodes.next();
                        Playlist pendingPlaylist = playlist;
                        String pendingTitle = audioItem.title;

                        // The play intent names the track, player type, playlist id and manager
                        // prefix, and carries a pending load intent so the service can reload the
                        // playlist after the download.
                        Intent startIntent = new Intent( "com.mivorio.dev804224.app945856.audio.action.PLAY", null, this, AudioService.class );
                        startIntent.putExtra("com.mivorio.dev804224.app945856.extra.TRACK_INDEX", rowIndex );
                        startIntent.putExtra( "com.mivorio.dev804224.app945856.extra.PLAYER_TYPE", 0 );
                        if ( pendingPlaylist != null ) {
                            startIntent.putExtra( "com.mivorio.dev804224.app945856.extra.PLAYLIST_ID", pendingPlaylist.id );
                        }
                        startIntent.putExtra( "com.mivorio.dev804224.app945856.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591543064_71f6fbb660_PlaylistManager.getActionPrefix() );

                        if ( pendingTitle != null && ! pendingTitle.isEmpty() ) {
                            startIntent.putExtra( "com.mivorio.dev804224.app945856.extra.TITLE", pendingTitle );
                        }
                        Intent loadIntent = Audioplayer_1591543064_71f6fbb660_PlaylistManager.createLoadIntent( this, playlistFilename );
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        startIntent.putExtra( "com.mivorio.dev804224.app945856.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent );

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, startIntent, 0);

                        // With the cache bound the download is started directly; otherwise a
                        // DOWNLOAD intent with the autoplay flag and pending intent is sent to the
                        // cache service.
                        if ( autoPlayIntent != null ) {
                            // Download the stream and autoplay when done
                            if ( this.cacheService != null ) {
                                this.cacheService.downloadWithOptions( audioItem.uri, false, true, autoPlayIntent );
                            } else {
                                // just send the intent, the service will handle the download
                                Intent intent = new Intent( "com.mivorio.dev804224.app945856.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.mivorio.dev804224.app945856.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.mivorio.dev804224.app945856.extra.AUTOPLAY", true );
                                intent.putExtra( "com.mivorio.dev804224.app945856.extra.AUTOPLAY_INTENT", autoPlayIntent );
                                startService( intent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:// Download track
            {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( rowIndex );
                    // Only remote tracks that are not live streams are downloaded; other rows are
                    // ignored without a message.
                    if ( audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream() ) {
                        if ( this.cacheService != null ) {
                            this.cacheService.download( audioItem.uri );
                        } else {
                            // just send the intent, the service will handle the download
                            Intent intent = new Intent( "com.mivorio.dev804224.app945856.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev804224.app945856.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.mivorio.dev804224.app945856.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
                break;
            }
            case 13:// Cancel download
            {
                // Cancelling needs the bound cache service; without it nothing is sent.
                if ( playlist != null && cacheService != null ) {
                    AudioItem audioItem = playlist.getItem( rowIndex );
                    if ( audioItem != null ) {
                        cacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;
            }
            case 14:
            {
                playTrack( rowIndex );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                playTrack( rowIndex );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:// Pause the selected track if it is the current one
            {
                // Acts only when the row is the current track of the playlist the service is on.
                if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex) ) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;
            }
            case 17:// Stop the selected track if it is the current one
            {
                if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex) ) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            }
            case 18:// Rewind the selected track
            {
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    // The current track is rewound in the player and its stored progress reset;
                    // any other row only has its stored progress set to 0 in the cache.
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex) ) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if ( cacheService != null ) {
                            cacheService.setItemProgress( playlist.getUri(rowIndex), 0 );
                        }
                        changed = true;
                    } else if ( cacheService != null ) {
                        cacheService.setItemProgress( playlist.getUri(rowIndex), 0 );
                        changed = true;
                    }

                    // Rows are redrawn only when a position was actually reset.
                    if ( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:// Delete track from cache
            {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( rowIndex );
                    if ( audioItem != null ) {
                        // Deletes through the bound service when present, otherwise by sending a
                        // DELETE intent with the track uri.
                        if ( cacheService != null ) {
                            cacheService.deleteCache( audioItem.uri );
                        } else {
                            Intent intent = new Intent( "com.mivorio.dev804224.app945856.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev804224.app945856.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group counts as handled, even when its conditions left nothing to do.
        return true;
    }

    /**
     * The type and row are stored first so the dialog buttons and onRequestPermissionsResult can
     * find them. Without the storage permission the user is asked, with a rationale dialog when
     * the system recommends one; with it the sound is set at once and both fields reset.
     */
    private void checkStoragePermission(int ringtoneType, int rowIndex) {
        permissionRequestCode = ringtoneType;
        permissionRowIndex = rowIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode holds the same value as ringtoneType, so
                                // the request code names the sound type.
                                ActivityCompat.requestPermissions(Audioplayer_1591543064_71f6fbb660.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing clears both fields so a later result
                                // cannot act on a stale row.
                                permissionRequestCode = -1;
                                permissionRowIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRowIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRowIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch(ringtoneType) {
                case 1:
                    setAsSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRowIndex = -1;
        }

    }

    /**
     * OK and cancel share one listener, which tells them apart by the button argument; a back
     * press or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, yesClickListener)
                .setNegativeButton(android.R.string.cancel, yesClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * permissionRowIndex still holds the row stored by checkStoragePermission, so it must be read
     * before the reset at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the context menu group ids passed through
        // checkStoragePermission.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRowIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRowIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRowIndex, RingtoneManager.TYPE_ALARM );
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Reset after every result, granted or not, so each request is used at most once.
        permissionRequestCode = -1;
        permissionRowIndex = -1;
    }

    /**
     * Stores the request code and row, then offers the system write-settings screen for this package.
     * The flow continues in onActivityResult with request 50.
     */
    private void checkWriteSettings(int ringtoneType, int rowIndex) {
        permissionRequestCode = ringtoneType;
        permissionRowIndex = rowIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out here and must match the installed
                        // application id for the settings screen to open this app's page.
                        intent.setData(Uri.parse("package:com.mivorio.dev804224.app945856"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult( intent, 50 );

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRowIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRowIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRowIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing settings, so it is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the main-thread handler,
     * since the result can arrive from another thread. Without stream info the title is the item
     * title; with a song title it becomes the item title, two line separators and the song title,
     * for example "T" then a blank line then "S".
     */
    void onTrackInfoReady( final AudioItem pendingAudioItem, final AudioInfo info )
    {
        pendingInfoTask = null;
        gettingTrackItem = null;
        if ( handler != null ) {
            // after executing in the foreground, cleanup the task
            Runnable proc = new Runnable()
            {
                @Override
                public void run()
                {

                    // Closes the progress dialog before the details open.
                    removeDialog(3);

                    if ( info == null || info == AudioInfo.empty() ) {

                        trackInfoTitle = pendingAudioItem.title;
                        trackInfoShoutcast = "";

                    } else {
                        String newLine = System.getProperty("line.separator");
                        if ( info.getSongTitle().length() > 0 ) {
                            trackInfoTitle = pendingAudioItem.title + newLine + newLine +
                                    info.getSongTitle();
                        } else trackInfoTitle = pendingAudioItem.title;
                        // A status of 0 reads as offline and any other as online, followed by
                        // listener, peak, maximum and bitrate lines joined by line separators.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newLine +
                                getString( R.string.metadata_peak_listeners, info.peakListeners ) + newLine +
                                getString( R.string.metadata_max_listeners, info.maxListeners ) + newLine +
                                getString( R.string.metadata_bitrate, info.bitrate );
                    }

                    // Lookups do not supply artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingAudioItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the fields only while it
                    // is true.
                    showingTrackInfo = true;
                    showDialog( 2 );
                }
            };
            handler.post( proc );
        }
    }

    /** Ends the lookup in hand. */
    void resetTrackInfoView() {
        pendingInfoTask = null;
        gettingTrackItem = null;
    }

    /** New details open at their top. */
    void applyTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** The player controls are shown afresh under the details. */
    void updateTrackInfoDisplay() {
        updateSeekBar();
    }

    /**
     * True only for a non-null uri that differs from lastBadStreamUrl. A null uri never triggers a
     * lookup.
     */
    private boolean isNewStreamUrl( String url )
    {
        // Example: with lastBadStreamUrl "u", a uri "u" returns false and the item is shown
        // without stream details, while "v" returns true and starts a lookup.
        return url != null && ! url.equals( lastBadStreamUrl );
    }

    /**
     * Id 2 is the details dialog and id 3 the progress dialog; each is created once and filled or
     * started in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dlg = null;

        switch ( id ) {
            case 2: // track info dialog
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // text and scroll views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog d = new AlertDialog.Builder( this )
                        .setTitle( R.string.audio_context_menu_track_info )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismissing by OK or cancel clears the flag, so the next save no
                                // longer records the details as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dlg = d;
                break;
            }
            case 3: // progress dialog
            {
                ProgressDialog d = new ProgressDialog( this );
                d.setMessage( getString( R.string.getting_track_info ) );
                d.setIndeterminate( true );
                d.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {

                        // cancel the info task
                        if ( pendingInfoTask != null ) {
                            pendingInfoTask.cancel( true );
                            pendingInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                } );

                dlg = d;
                break;
            }
            default:
            {
                dlg = super.onCreateDialog( id );
                break;
            }
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if ( id == 2 ) {

            // Each section below is shown only when its text is non-empty, and its heading and
            // divider go with it.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView text = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( text != null ) {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        text.setText( trackInfoTitle );
                    } else {
                        text.setText( getString( R.string.track_has_no_title ));
                    }
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
                View artistLine = trackInfoView.findViewById( R.id.artist_line);
                text = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE);
                    if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE);
                    if (text != null) {
                        text.setText( trackInfoArtist );
                        text.setVisibility( View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) artistHeading.setVisibility( View.GONE);
                    if ( artistLine != null ) artistLine.setVisibility( View.GONE);
                    if (text != null) text.setVisibility( View.GONE);
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                text = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE);
                    if ( albumLine != null ) albumLine.setVisibility( View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( albumHeading != null ) albumHeading.setVisibility( View.GONE);
                    if ( albumLine != null ) albumLine.setVisibility( View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading);
                View yearLine = trackInfoView.findViewById( R.id.year_line);
                text = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE);
                    if ( yearLine != null ) yearLine.setVisibility( View.VISIBLE);
                    if (text != null) {
                        text.setText( trackInfoYear );
                        text.setVisibility( View.VISIBLE);
                    }
                } else {
                    if ( yearHeading != null ) yearHeading.setVisibility( View.GONE);
                    if ( yearLine != null ) yearLine.setVisibility( View.GONE);
                    if (text != null) text.setVisibility( View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE);
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE);
                    if (text != null) {
                        text.setText( trackInfoShoutcast );
                        text.setVisibility( View.VISIBLE);
                    }
                } else {
                    if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE);
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE);
                    if (text != null) text.setVisibility( View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById( R.id.description_line);
                text = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE);
                    if ( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE);
                    if (text != null) {
                        text.setText( trackInfoDescription );
                        text.setVisibility( View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        // Posted so the scroll happens after the text is laid out; before layout
                        // the scroll range is too short for the stored offset.
                        if ( sv != null ) sv.post( new Runnable() { @Override public void run() { sv.scrollTo(0, trackInfoScrollY); } } );
                    }
                } else {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE);
                    if ( descriptionLine != null ) descriptionLine.setVisibility( View.GONE);
                    if (text != null) text.setVisibility( View.GONE);
                }

            }

        } else if ( id == 3 ) {
            // The item chosen in onContextItemSelected or restored after recreation; null means
            // nothing is left to look up.
            AudioItem audioItem = gettingTrackItem;

            if ( audioItem == null ) {
                // Removal is posted so it runs after the show now in progress has finished.
                if ( handler != null ) {
                    // nothing to look up, just close the progress dialog
                    Runnable proc = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog( 3 );
                        }
                    };
                    handler.post( proc );
                }
            } else if ( audioItem.type.isLiveStream() ) {
                // get info for shoutcast/icecast stream

                if ( isNewStreamUrl(audioItem.uri) ) {
                    final AudioItem pendingAudio = audioItem;
                    gettingTrackItem = pendingAudio;

                    AudioLoader task = new AudioLoader(new TrackLoadListener(this, pendingAudio));
                    pendingInfoTask = task;
                    task.execute(new String[] {pendingAudio.uri});
                } else {
                    onTrackInfoReady(audioItem, AudioInfo.empty());
                }
            } else {
                // get info for an asset or a file
                final AudioItem pendingAudio = audioItem;
                gettingTrackItem = pendingAudio;

                // For assets and files the tags read by the task go to TrackInfoCallbackListener
                // with the item.
                TrackInfoTaskHandler proc = new TrackInfoTaskHandler() {
                    @Override
                    public void onTrackInfoLoaded(final AudioInfo info) {
                        new TrackInfoCallbackListener(Audioplayer_1591543064_71f6fbb660.this, audioItem).onTrackInfo(info.tags);
                    }
                };

                if ( audioItem.isAsset() ) {
                    AssetMetadataTask task = new AssetMetadataTask(proc);
                    pendingInfoTask = task;
                    try {

                        String trackId = pendingAudio.uri;

                        // When the playlist has a folder, asset tracks live under it: folder
                        // "music" and uri "a.mp3" open "music/a.mp3". A playlist still loading
                        // after a restore gives no folder.
                        String subPath = playlist != null ? playlist.folder : null;

                        if ( subPath != null && ! "".equals( subPath ) ) {
                            trackId = subPath + "/" + trackId;
                        }

                        // openFd throws for a missing asset or one stored compressed; the catch
                        // then shows the details without metadata.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackId)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        gettingTrackItem = null;
                        if ( handler != null ) {
                            // show the track info without metadata
                            handler.post(new TrackInfoFallbackRunnable(this, pendingAudio));
                        }
                    }
                } else {
                    // Non-asset tracks are read from their uri by a file metadata task.
                    FileMetadataTask task = new FileMetadataTask(proc);
                    pendingInfoTask = task;
                    task.execute(new String[] {pendingAudio.uri});
                }
            }
        }
    }

    private int lastRotation = -1;

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch(requestCode) {
            case 50:
            {
                // Back from the settings screen: if writing is now allowed the stored request
                // continues with the storage check, otherwise it is dropped.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRowIndex != -1) {
                        checkStoragePermission(permissionRequestCode, permissionRowIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRowIndex = -1;
                }
            }
        }

        // The base class sees every result, including request 50.
        super.onActivityResult( requestCode, resultCode, data );
    }

    private boolean hasPhoneHardware() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having a phone; only an explicit PHONE_TYPE_NONE
        // means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * This will set the audio as a ringtone, notification sound, or alarm sound depending on integer type
     */
    private void setAsSound(int rowIndex, int type) {
        if(isStorageMounted()) {
            if(this.playlist != null) {
                AudioItem currentItem = this.playlist.isValidIndex( rowIndex ) ? this.playlist.getItem( rowIndex ) : null;
                if ( currentItem != null ) {

                    if ( currentItem.type.isLiveStream() ) {
                        // getSoundTypeName accepts only the ringtone, notification and alarm types
                        // and throws for any other.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ( (! this.hasPhoneHardware()) && ( type == RingtoneManager.TYPE_RINGTONE ) ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.mivorio.dev804224.app945856.SetRingtoneService.AUDIO_ITEM", currentItem);
                        startIntent.putExtra("com.mivorio.dev804224.app945856.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(startIntent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item , Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /*
     * This will return a string with the type of the sound relating to the integer passed in
     */
    private String getSoundTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /*
     * This will return if the SDcard is mounted.
     */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only storage is treated as not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))   {
            return true;
        } else {
			return false;
		}
    }

    /*
     * Returns a string describing the playlist item
     */
    private String describeItem(AudioItem item) {
        String trackDesc = "";
        if ( item != null ) {
            String album = item.album;
            String year = item.year;
            String artist = item.artist;
            String title = item.title;
            String url = item.uri;

            if (title != null && title.length() > 0) {
                boolean isUrlValid = item.isWebUrl();
                if (album != null && album.length() > 0 || artist != null && artist.length() > 0 || year != null && year.length() > 0) {
                    trackDesc = title + " (";
                    if (artist != null && artist.length() > 0) {
                        trackDesc += artist;
                        if (album != null && album.length() > 0) {
                            trackDesc += ", " + album;
                        }
                        if (year != null && year.length() > 0) {
                            trackDesc += ", " + year;
                        }
                    } else {
                        if (album != null && album.length() > 0) {
                            trackDesc += album;
                            if (year != null && year.length() > 0) {
                                trackDesc += ", " + year;
                            }
                        } else if (year != null && year.length() > 0) {
                            trackDesc += year;
                        }
                    }
                    trackDesc += ")";
                } else {
                    trackDesc = title;
                }
                if (isUrlValid) {
                    if (trackDesc.length() > 0) trackDesc += " ";
                    trackDesc += item.uri;
                }
            } else if (url != null && url.length() > 0) {
                // if there is no title, just send the url
                trackDesc = item.uri;
            }
        }
        return getString( R.string.listening_to, trackDesc );

    }

    @Override
    public void onClick(View v) {
        if ( v != null ) {
            int id = v.getId();
            if ( id == R.id.play ) {
                if ( this.audioService != null ) {

                    // The service is handed this playlist before play, so the play button always
                    // starts this activity's list.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.retryCount = 0;

                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra( "com.mivorio.dev804224.app945856.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra( "com.mivorio.dev804224.app945856.extra.PLAYER_TYPE", 0 );
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( this.audioService != null ) {
                    Intent intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
                    startService( intent );
                }
            } else if ( id == R.id.stop ) {
                if ( this.audioService != null ) {
                    Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    startService( intent );
                }
            } else if ( id == R.id.prev ) {
                // When the service is on this list it steps the track; otherwise only the local
                // index moves and the rows redraw, with nothing played.
                if ( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent( this.audioService.getPreviousAction(), null, this, this.audioService.getClass() );
                    startService( intent );
                } else {
                    if ( this.playlist != null ) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() );
                    startService( intent );
                } else {
                    if ( this.playlist != null ) {
                        this.playlist.next( Playlist.AdvanceType.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                Playlist.ShuffleMode nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                switch ( getShuffleMode() ) {
                    case SEQUENTIAL:
                        nextShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode( nextShuffleMode, getString( R.string.audio_shuffle_is_on ) );
                        break;
                    default:
                        nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode( nextShuffleMode, getString(R.string.audio_shuffle_is_off) );
                        break;
                }
            } else if ( id == R.id.indicator_repeat ) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {

                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( nextRepeatMode, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode( nextRepeatMode, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode( nextRepeatMode, getString(R.string.repeat_is_off) );
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress animation, or remembers the request
     * until the menu exists.
     */
    private void startRefreshAnimation() {
        if ( refreshItem != null ) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // the menu isn't ready yet; start when it is created
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu, so a pending start cannot fire later.
     */
    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            MenuItemCompat.collapseActionView( refreshItem );
        }
        progressPending = false;
    }

    // Moves the current track of the service's playlist over to the given playlist
    private void syncPlaylist( Playlist newPlaylist ) {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.onSync();
                // When the service's list differs from the activity's list it must still be the
                // same playlist as the new one, or nothing is handed over.
                if ( ! servicePlaylist.matches( playlist ) ) {
                    if ( ! servicePlaylist.isSamePlaylist( newPlaylist ) ) return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is the one now playing;
                    // otherwise the new list is searched for that item, then for its uri. Example:
                    // the service's item moved from row 4 to row 2 in the new list, so row 2
                    // becomes current.
                    if ( index == -1 || ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem current = audioService.getCurrentItem();
                        if ( current != null ) {
                            index = newPlaylist.indexOf( current );
                            if ( index == -1 ) index = newPlaylist.indexOf( current.uri );
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) ) newPlaylist.setCurrentIndex( index );
                }
                // The new list takes the service's playback state, so rows can show the right
                // state before the next broadcast.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.retryCount = 0;
        }
    }


    /* BEGIN PLAYER SERVICE CONNECTION */

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the AudioService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's reference and may be null, which every
            // use below checks.
            audioService = ( AudioService ) ( binder.serviceRef.get() );
            serviceBound = true;
            updateSeekBar();

            if ( audioService != null && isPlayingThisPlaylist() ) {
                if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                    if ( blinkHelper != null ) blinkHelper.start();
                }
            }

            // An empty service list takes this playlist; a service already on the same playlist
            // has its object adopted, so activity and service share one list and its current
            // index.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) adapter.setPlaylist(serviceList);
                }
                // As in refreshPlaylistView, only a stopped service, or one paused on another
                // list, starts the track: a notification tap or a rotation never interrupts
                // playback.
                if ( autoPlayIndex >= 0 ) {
                    if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()) ) ) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    startFromFirstTrack = false;
                } else if ( startFromFirstTrack ) {
                    // Unlike the autoplay branch, track 0 is played whatever the service state.
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }

            // Done after connecting because the mode getters may fall back to the service when no
            // preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    private AudioService audioService;

    /**
     * True from the bind call until onStop, so a second bind is not issued while the first is
     * pending.
     */
    private boolean bindRequested = false;


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the AudioCacheService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = ( AudioCacheService ) ( binder.serviceRef.get() );
            cacheBound = true;

            // Each connection selects the shared cache file, merges this activity's cache file
            // into it and then starts a new sync task, which onStop cancels.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audioplayer_1591543064_71f6fbb660_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1591543064_71f6fbb660.this;
            cacheTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheListener = null;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheServiceReceiver cacheReceiver;

    // Receives audio cache service broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only handle broadcasts while the service is playing this playlist
            if ( ! isPlayingThisPlaylist() ) return;

            if ( "com.mivorio.dev804224.app945856.broadcast.STATE_CHANGED".equals(action)) {

                String playerState = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.STATE");

                // The STATE extra must hold the exact name of a PlaybackState constant for valueOf
                // to succeed.
                switch ( AudioService.PlaybackState.valueOf(playerState) ) {

                    case Preparing:
                        // Preparing shows the service's text, the pause button and a zeroed
                        // position, and stops any blinking.
                        if ( audioService != null ) setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible( true );
                        stopBlink();

                        if ( seekBar != null ) seekBar.setProgress(0);
                        setTimeCurrent("0:00");

                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible( false );
                        stopBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar starts the one-second ticker when the service is playing.
                        updateSeekBar();
                        setPlayPauseVisible( true );
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible( false );
                        // Paused shows the play button and starts the elapsed time blinking.
                        if ( blinkHelper != null ) blinkHelper.start();
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so each row's play state is current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            } else if ( "com.mivorio.dev804224.app945856.broadcast.POSITION_CHANGED".equals(action)) {
                if ( seekBar != null ) {
                    // The position goes straight into the seek bar, whose maximum updateSeekBar
                    // set from the track duration.
                    int pos = intent.getIntExtra("com.mivorio.dev804224.app945856.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormat.format(pos));
                }
            } else if ( "com.mivorio.dev804224.app945856.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, any text other than no_track is
                // blanked, matching the Stopped handling above.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ( "com.mivorio.dev804224.app945856.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ( "com.mivorio.dev804224.app945856.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app945856.extra.ERROR_MESSAGE");
                // Errors are shown in the title line; a missing message leaves the title as it
                // was.
                if ( errorMessage != null ) setTrackTitle( errorMessage);

            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matches both ringtone outcomes but takes no action on either.
            if ("com.mivorio.dev804224.app945856.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev804224.app945856.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }
    
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private void updateSeekBar() {
        // Looks up the seek bar each time, since onStop drops the cached one.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( this.seekBar != null ) {
            // Active only while the service holds this playlist; otherwise the controls show a
            // disabled bar, zero times and the no_track title.
            if ( audioService != null && this.isPlayingThisPlaylist() ) {
                this.seekBar.setEnabled( true );
                if (audioService.isPrepared()) {
                    // The maximum is the duration, so progress values are in the same units as
                    // getPosition; a position of -1 shows 0 and "0:00".
                    this.seekBar.setMax( audioService.getDuration() );
                    // The title is refreshed from the service when the view was dropped or still
                    // shows no_track, leaving an error or restored title in place otherwise.
                    if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    int seekPos = audioService.getPosition();
                    if ( seekPos != -1 ) {
                        this.seekBar.setProgress(seekPos);
                        setTimeCurrent(TimeFormat.format(seekPos));
                    } else {
                        this.seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 ) {
                        setTimeTotal( TimeFormat.format( duration ) );
                    } else {
                        setTimeTotal("0:00");
                    }

                    // The ticker refreshes the bar one second later and reposts itself while the
                    // service keeps playing.
                    if ( audioService.isPlaying() ) seekBar.postDelayed(progressTicker, 1000);

                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; progress set by code
                        // does not call back into the service.
                        if ( fromUser && audioService != null ) {
                            if ( isPlayingThisPlaylist() ) audioService.seekTo(progress);
                            setTimeCurrent( TimeFormat.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                } );
                // Shows pause while the service is playing and play otherwise.
                setPlayPauseVisible( audioService.isPlaying() );

            } else {
                this.seekBar.setEnabled( false );
                this.seekBar.setProgress(0);
                setPlayPauseVisible( false );
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString( R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }

        }

    }

    private void resetSeekBar() {
        // Looks up the seek bar if onStop dropped it, then zeroes it and the elapsed time.
        if ( this.seekBar == null ) this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( this.seekBar != null ) this.seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setPlayPauseVisible( boolean playIsVisible )
    {
        // True hides play and shows pause, but only when the service is on this list; otherwise
        // play is shown whatever was passed.
        boolean active = playIsVisible && isPlayingThisPlaylist();

        if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) {
            if ( active ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) {
            if (active ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            switch ( mode ) {

                case SEQUENTIAL:
                    // SEQUENTIAL and any other mode reset the icon and tint it inactive; SHUFFLE
                    // keeps the icon and only tints it active.
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator( Playlist.RepeatMode mode )
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            switch ( mode ) {

                // ONE_TRACK has its own icon; OFF and ALL_TRACKS share the repeat icon and differ
                // only by tint.
                case OFF:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
                    repeatIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }
    /**
     * One toast is reused, so quick mode changes replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty messages show nothing; the toast is created on first use.
     */
    private void showToast( String msg ) {
        if( msg != null && msg.length() > 0 ) {
            if( toast==null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast!=null ) {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    /**
     * Tint for mode indicators that are off; set in applyToolbarColors from the toolbar theme.
     */
    private int inactiveTint = 0xdfffffff;

    private void setTimeTotal( String timeStr )
    {
        // Each setter looks up its view once and caches it; a layout without the view makes the
        // call do nothing.
        if ( this.timeTotalView == null ) this.timeTotalView = (TextView) findViewById(R.id.time_total);
        if ( this.timeTotalView != null ) this.timeTotalView.setText(timeStr);
    }

    private void setTimeCurrent( String timeStr )
    {
        if ( this.timeCurrentView == null ) this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        if ( this.timeCurrentView != null ) this.timeCurrentView.setText(timeStr);
    }

    private void setTrackTitle( String titleStr )
    {
        // statusText is stored even when the view is missing, so it is still saved and compared
        // later.
        statusText = titleStr;
        if ( this.trackTitleView == null ) this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if ( this.trackTitleView != null ) this.trackTitleView.setText(titleStr);
    }

    /**
     * Visibility applied on the blinker's next run; it flips after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();

    // stops blinking and leaves the current time visible
    private void stopBlink() {
        if ( blinkHelper != null ) {
            if ( timeCurrentView != null ) {
                blinkHelper.stop();
                timeCurrentView.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Each run toggles the elapsed time between visible and invisible, and does nothing until
     * timeCurrentView exists.
     */
    private Blinker blinkHelper = new Blinker( new Runnable() {
        @Override
        public void run() {
            if ( timeCurrentView != null ) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service and seek bar afresh on each run, so it stops once onStop has dropped the
     * seek bar or the service stops playing.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            final AudioService service = audioService;
            if (service != null) {
                SeekBar localBar = seekBar;
                if ( localBar != null ) {
                    int seekPos = service.getPosition();
                    if ( seekPos != -1 ) {
                        localBar.setProgress( seekPos );
                        setTimeCurrent( TimeFormat.format( seekPos ) );
                    } else {
                        localBar.setProgress( seekPos );
                        setTimeCurrent("0:00");
                    }

                    if ( service.isPlaying() ) localBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * True only with a bound cache service, a non-empty path and a file at the cache service's
     * path for it.
     */
    private static boolean isCachedFile( Audioplayer_1591543064_71f6fbb660 activity, String path ) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File( activity.cacheService.getFilePath( path ) ).exists();
    }

    /**
     * Runs off the main thread to bring the cache service's entries for this playlist in line with
     * the files on disk and with what the player is doing. The activity field must be set before
     * execute, as the cache connection does. It returns whether any entry changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {

        Audioplayer_1591543064_71f6fbb660 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // Needs both a playlist and the cache service; otherwise it reports no change.
            if ( activity.playlist != null && activity.cacheService != null ) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();

                boolean keepAllQueued = CacheSettings.isQueueKept();

                if ( this.activity.audioService != null ) {

                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // On another playlist AudioItem.empty() is used as the current item for every
                    // comparison below.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();

                    int i = 0;

                    while ( i < n && ! isCancelled() ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String trackId = item.uri;
                            boolean isPlayingItem = item.isSameItem(currentItem);
                            if ( activity.cacheService.isDownloading(trackId) ) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackId);
                                // An entry marked downloaded is unmarked when caching is off or
                                // its file is gone.
                                if ( cacheItem.downloaded ) {
                                    // stand-alone item only enabled when cache is enabled and file exist
                                    boolean fileExists = cacheEnabled && isCachedFile( activity, cacheItem.fileName );
                                    if ( !fileExists ) {
                                        activity.cacheService.setItemCached( trackId, false );
                                        result = true;
                                    }

                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    // An entry whose state is DOWNLOADED but whose flag is not set
                                    // is marked cached if the file exists, or reset to NONE if
                                    // not.
                                    if ( state == CacheItem.CacheState.DOWNLOADED ) {
                                        boolean fileExists = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                        if ( fileExists ) {
                                            activity.cacheService.setItemCached(trackId, true );
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE );
                                        }
                                        result = true;
                                    }
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With the keep-queued setting, queued remote non-live tracks have
                                // their download started again.
                                if ( keepAllQueued && state == CacheItem.CacheState.QUEUED ) {
                                    // restart the download of queued remote tracks
                                    if (item.isRemote() && ! item.type.isLiveStream()) {

                                        activity.cacheService.download(item.uri);

                                    }
                                } else if  (
                                        ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                                &&
                                                ( !sameList || !isPlayingItem )
                                        ) {
                                    activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if ( sameList && isPlayingItem ) {

                                if ( activity.audioService.isPlaying() ) {

                                    if ( activity.audioService.isStreaming() ) {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;

                                } else if ( activity.audioService.isPaused() ) {
                                    activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {

                    // go through entire playlist and check all cacheStates
                    int n = activity.playlist.size();
                    int i = 0;
                    while ( i < n && ! isCancelled() ) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if ( audioItem != null ) {
                            String trackId = audioItem.uri;
                            if ( activity.cacheService.isDownloading(trackId) ) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem( trackId );

                                if ( cacheItem.downloaded ) {
                                    boolean fileExists = cacheEnabled && isCachedFile( activity, cacheItem.fileName );
                                    if ( ! fileExists ) {
                                        activity.cacheService.setItemCached( trackId, false );
                                        result = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if ( state == CacheItem.CacheState.DOWNLOADED ) {
                                        boolean fileExists = cacheEnabled && isCachedFile( activity, cacheItem.fileName );
                                        if ( fileExists ) {
                                            activity.cacheService.setItemCached(trackId, true );
                                        } else {
                                            activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE );
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }

                        i++;
                    }
                }
            } else if (activity.playlist != null) {

                AudioCacheService cacheService = activity.cacheService;
            }


            return Boolean.valueOf( result );
        }

        @Override
        protected final void onPostExecute(Object results) {
            // The background result is always a Boolean, so the cast holds; rows redraw only if
            // the task was not cancelled and something changed.
            boolean contentChanged = (Boolean) results;
            if ( ! isCancelled() && contentChanged && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    private AudioCacheService cacheService;

    /**
     * Overwritten from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    @Override
    protected void onUserLeaveHint() {

    }
}
