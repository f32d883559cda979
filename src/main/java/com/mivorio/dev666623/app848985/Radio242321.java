/*
 * Runs a radio playlist screen: it builds or requests a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it play, pause, stop, next and previous
 * intents. The playlist comes either straight from resource arrays in onCreate or from
 * Radio242321_PlaylistManager, which loads, expands and saves it and reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers the receivers, and onStop unbinds and unregisters them, so the bindings and receivers
 * exist only between those two calls. The playlist field and audioService are the shared state
 * most methods consult, and isPlaybackActive decides whether the service is working on this
 * screen's list. Side features fetch track information through async tasks into a dialog,
 * reconcile download state with CacheSyncTask, and set a track as ringtone, notification or alarm
 * sound after a settings and storage permission flow.
 */
package com.mivorio.dev666623.app848985;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Audio activity.
 */
public class Radio242321 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One helper instance shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

    /**
     * Both are assigned in onCreate; savePlaylistState reads the first fully visible row from the
     * layout manager, and updatePlaylistView scrolls it back to the saved row.
     */
    protected @Nullable LinearLayoutManager layoutManager;
    protected @Nullable RecyclerView recyclerView;

    /**
     * True when the resource track arrays need expansion by the playlist manager; it decides
     * whether onCreate loads instead of building, whether onRestart refreshes or reloads, and
     * whether onStop saves to file. It survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Set when the activity is retained across a configuration change; cleared on pause.
     */
    private boolean retainedForConfig;

    /**
     * Whether the first track should be played once the playlist and the service are ready.
     */
    private boolean autoPlayOnStart;

    /* package */ int appLabelId = -1;

    /**
     * Color of the toolbar.
     */
    private int toolbarColor;

    /**
     * Color used to style the playback controls.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;

    /**
     * Color of the controls to use inside the toolbar.
     */
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * These controls are looked up lazily and only when still null; onStop sets the title view and
     * seek bar back to null so the next start finds them again in the current layout.
     */
    private @Nullable TextView trackTitleView;
    private @Nullable SeekBar seekBar;
    private @Nullable TextView currentTimeView;
    private @Nullable ImageButton playButton;
    private @Nullable ImageButton pauseButton;
    private @Nullable ImageButton stopButton;
    /**
     * Assigned in onCreateOptionsMenu only when needRefresh is set, and null otherwise, so every
     * use of it checks for null first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress indicator that was requested before the menu item existed;
     * onCreateOptionsMenu re-applies it once the item is created. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressVisible;

    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved under "NeedRefreshAction".
     */
    private boolean needRefresh;

    /**
     * Assigned when the audio service connects and dropped in onDestroy; most callers check it for
     * null, because it stays null until the asynchronous bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set by the connection callback; cacheBinding holds the result of bindService,
     * so onStop can unbind a bind that was requested but has not yet connected.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private CacheHelper playlistLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Every receiver in this class is registered with this in-process broadcast manager, not with
     * the system, so only broadcasts sent through the same manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list this screen shows; it can be replaced by the audio service's matching copy on
     * connect or by the playlist manager's result on load or expansion.
     */
    private Playlist playlist;

    /**
     * Together with permissionTrack this holds a pending ringtone action (request code 1, 2 or 3
     * and a track index) across the settings screen and permission dialogs; -1 in both means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrack = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Whether the ringtone menu item is shown.
     */
    private boolean ringtoneAllowed = false;

    /**
     * Whether the notification sound menu item is shown.
     */
    private boolean notificationAllowed = false;

    /**
     * Whether the alarm sound menu item is shown.
     */
    private boolean alarmAllowed = false;

    /**
     * The track info fields below feed the info dialog in onPrepareDialog, and onSaveInstanceState
     * writes them out so that an open dialog or a lookup in progress can be rebuilt after
     * recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * A live stream URI whose metadata lookup failed with a recorded error code; isNewUrl rejects
     * a repeat lookup of exactly this URI.
     */
    volatile String lastBadUrl;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched; non-null only while a lookup is pending, and
     * onCreate treats a restored value as a lookup to resume.
     */
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * serviceBinding is raised before bindService and cleared in onStop, so onStart does not bind
     * twice while a connection is still on its way.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Toast to show messages.
     */
    private Toast toast = null;

    /**
     * Text displayed in the track title; this will be the now playing
     * text or a custom message when the player is stopped or displaying an error.
     */
    private String statusText;

    /**
     * Receives the audio service binding; on connect it syncs the playlist in both directions and
     * runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be this app's ServiceBinder; the service instance is read
            // from its service holder.
            ServiceBinder binder = (ServiceBinder) service;
            // Bound to the audio service; get the service instance
            audioService = (AudioService) binder.service.get();
            // The UI is refreshed before the playlist sync, and refreshPlaybackUi does nothing
            // unless the service's list already matches this screen's list.
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // When the service is paused on this screen's list, the time label starts
                // blinking, the same as after a Paused broadcast.
                if (isPlaybackActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            // If we have a playlist, set it in the audio service unless the service already
            // holds a non-empty one; if that one is the same list, use the service's copy.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds a non-empty list; it is only replaced by this screen's
                // list when the service's list is empty or null, so playback of another list is
                // not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same list, the service's copy is adopted so the screen and the
                    // service share one object with its current index and player state, and the
                    // adapter is pointed at that copy.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Show the service's copy in the list
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no list yet, so it is given this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the service is stopped, or paused on a different
                // list. For example, paused on this very list gives false, so the user's paused
                // track is not restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track index from the launching intent wins over plain auto-play of track 0;
                // both flags are cleared whether or not playback started, so a later reconnect
                // does not play again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding; once connected it points the service at its cache files
     * and starts the background cache reconciliation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Bound to the audio cache service; get the service instance
            audioCacheService = (AudioCacheService) binder.service.get();
            // The cache task reads activity.audioCacheService, so it must only be started here,
            // after the reference is set.
            cacheBound = true;
            final String cacheFilename = "Radio242321_cache.dat";
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache(cacheFilename);
            // A new task is created per connection and kept in cacheTask so onStop can cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio242321.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader reference is dropped along with the cache binding.
            playlistLoader = null;
        }
    };

    /**
     * Current visibility of the blinking time label.
     */
    private boolean labelVisible = false;

    /**
     * Timer that makes the current time label blink while the player is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies labelVisible first and flips it afterwards; starting from false,
            // the first tick hides the label, the second shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Running reconciliation task; cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, the UI
     * thread, which removeDialog and showDialog need.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation time, -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra, or -1; consumed by the
     * first place that can auto-play.
     */
    private int autoPlayTrack = -1;

    //------ List callbacks
    @Override
    public void onItemClick(int selectedIndex) {
        // Negative positions, such as a row index that is no longer valid, are ignored.
        if (selectedIndex < 0) {
            return;
        }
        playTrack(selectedIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(@NonNull ContextMenu contextMenu, int position) {
        // Nothing is added for an index outside the list. Each entry's group id selects the action
        // and its item id carries the row position, which onContextItemSelected reads back as the
        // track index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasTelephony counts a missing telephony
            // manager as having one.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    //------ Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters here: controls and the list are set up first, saved state is restored,
        // auto-play is decided, and only then is the playlist built or requested, because
        // updatePlaylistView reads the auto-play fields.
        super.onCreate(savedInstanceState);

        // Local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio242321_activity_title);

        // The music controls stub is filled with the radio control layout; with NO_ID as inflated
        // id, the inflated root keeps the id it has in its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View v = musicControlsStub.inflate();
            if (v == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Connect to controls
        if (playButton == null) {
            // The buttons are looked up only if not already set, and this activity is their click
            // listener; onClick tells them apart by view id.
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

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so layout passes can skip measuring it
        // again on content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app label id as not yet resolved.
        if (appLabelId == -1) {
            // -1 marks the label id as unresolved, so the theme lookup runs only once per
            // instance.
            appLabelId = ThemeColors.appLabelRes(this);
        }

        // The local showingTrackInfo and gettingTrackInfo only decide the playlist load age below;
        // the field copy is restored separately.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was in progress when the state was saved; the busy
            // dialog restored by the framework restarts it in onPrepareDialog.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown right away so the title does not go blank until the
            // service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay
        boolean autoPlayOnStart = savedInstanceState == null;
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Do not auto-play when started from a notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = autoPlayOnStart && !fromNotification;
        this.autoPlayOnStart = autoPlayOnStart;
        if (!autoPlayOnStart) {
            autoPlayTrack = -1;
        }

        // Load or build playlist
        boolean playlistIsExpanding = Radio242321_PlaylistManager.isLoadingOrExpanding(this);
        // If the playlist manager is already loading or expanding this list, no second request is
        // made; its broadcast will deliver the result.
        if (!playlistIsExpanding) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio242321_track_types, R.array.Radio242321_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Passes a maximum age of 0 ms when a track info dialog is open or pending,
                // otherwise 86,400,000 ms, one day; the manager receives it as the
                // MAX_AGE_MILLISECS extra.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            } else {    // Build the playlist directly from the resources
                // A list that needs no expansion is built directly from the file, title,
                // description and type arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageName = "Radio242321/radio_playlist_848985_666623_242321";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio242321_track_files,
                        R.array.Radio242321_track_titles, R.array.Radio242321_track_descriptions,
                        R.array.Radio242321_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // On a fresh instance both playlist and audioService are still null here, so
                // getPlaylistMode falls back to SEQUENTIAL.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerName = getClass().getName();
                playlist = tracks.build();
                updatePlaylistView();
            }
        } else {
            // The playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // With no saved state, expandability is recomputed here because the restore block
                // did not supply it; after recreation the saved values are kept.
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Radio242321_track_types, R.array.Radio242321_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, or records it for when the menu
            // item exists.
            if (Radio242321_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad banner
        LinearLayout linearLayout = (LinearLayout) (findViewById(R.id.contentAdLayout));
        AdManager.loadInto(this, linearLayout);

        // Save the current display rotation
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        Display d = w.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Set up color formatting
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows the gathered track info and dialog 3 is the busy indicator while info
            // is fetched.
            case 2: { // Dialog that shows track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // shown again after the activity is recreated.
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
            }

            case 3: { // Busy dialog
                ProgressDialog busyDialog = new ProgressDialog(this);
                busyDialog.setMessage(getString(R.string.getting_track_info));
                busyDialog.setIndeterminate(true);
                // Cancelling the busy dialog cancels the running lookup and forgets its item;
                // removeDialog discards the dialog so the next showDialog(3) creates and prepares
                // a fresh one, starting a new lookup.
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return busyDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on each showDialog, so dialog 2 is refilled from the current fields
        // and dialog 3 starts a new lookup each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                final View dialogView = trackInfoView;
                // Fields are only applied while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && dialogView != null) {
                    TextView tv = (TextView) dialogView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist, album, year, stream info and description follow one pattern: a
                    // non-empty value shows its heading, divider line and text; an empty or null
                    // value hides all three, so empty sections leave no gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        View heading = dialogView.findViewById(R.id.artist_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        View line = dialogView.findViewById(R.id.artist_line);
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.artist_text);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        View heading = dialogView.findViewById(R.id.artist_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        View line = dialogView.findViewById(R.id.artist_line);
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.artist_text);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        View heading = dialogView.findViewById(R.id.album_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        View line = dialogView.findViewById(R.id.album_line);
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.album_text);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        View heading = dialogView.findViewById(R.id.album_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        View line = dialogView.findViewById(R.id.album_line);
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.album_text);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        View heading = dialogView.findViewById(R.id.year_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        View line = dialogView.findViewById(R.id.year_line);
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.year_text);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        View heading = dialogView.findViewById(R.id.year_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        View line = dialogView.findViewById(R.id.year_line);
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.year_text);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        View heading = dialogView.findViewById(R.id.shoutcast_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        View line = dialogView.findViewById(R.id.shoutcast_line);
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        View heading = dialogView.findViewById(R.id.shoutcast_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        View line = dialogView.findViewById(R.id.shoutcast_line);
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        View heading = dialogView.findViewById(R.id.description_heading);
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        View line = dialogView.findViewById(R.id.description_line);
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.description_text);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description exists.
                            final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than done inline because the dialog
                                // content has not been laid out yet during prepare, and scrolling
                                // now could be clamped to zero.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        View heading = dialogView.findViewById(R.id.description_heading);
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        View line = dialogView.findViewById(R.id.description_line);
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        TextView text = (TextView) dialogView.findViewById(R.id.description_text);
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // trackInfoItem is set before showDialog(3) by the context menu or restored from
                // saved state.
                final AudioItem item = trackInfoItem;
                // With no item there is nothing to fetch; removal is posted so it happens after
                // the current prepare call returns.
                if (item == null) {
                    // Nothing to get information for, so close the busy dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadUrl, or whose URI is null, is not
                    // queried again; ResetTrackInfoRunnable is posted instead.
                    if (!isNewUrl(item.uri)) {
                        handler.post(new ResetTrackInfoRunnable(this, item));
                        return;
                    }
                    trackInfoItem = item;
                    // Live streams get station metadata from MetadataTask2; its listener either
                    // shows the result or records the failed URL.
                    MetadataTask2.ResultListener listener = new TrackInfoResultListener(this, item);
                    MetadataTask metaTask = new MetadataTask2(listener);
                    trackInfoTask = metaTask;
                    metaTask.execute(new String[]{item.uri});
                    return;
                } else {
                    trackInfoItem = item;
                    // Every other item type goes through TrackInfoLoadedCallback, whether its info
                    // comes from a bundled asset or a remote URI.
                    InfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        // Local asset resource
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String theUri = item.uri;
                            // Assets live under the playlist's folder when one is set. For
                            // example, folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the URI as is.
                            String theFolder = playlist != null ? playlist.folder : null;
                            if (theFolder != null && !"".equals(theFolder)) {
                                theUri = theFolder + "/" + theUri;
                            }
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(theUri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the pending lookup is cleared so
                            // the state is not saved as in progress, and a posted runnable reports
                            // the failure.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new UnableToLoadTrackInfoRunnable(this));
                            }
                        }
                    } else {
                        // Get track info from the remote URI
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        // The task is stored before it starts so the busy dialog's cancel listener
                        // and onDestroy can cancel it.
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start so a player type change made on another screen takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we're not doing so already
        if (!serviceBound && !serviceBinding) {
            // The flag is raised before bindService so a second onStart, or playTrack, does not
            // bind again before the connection arrives.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this,
                    AudioService.class);
            // The same player type value is set on the service in many places across this class.
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's result is stored, so onStop unbinds only a bind that was actually
            // accepted.
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receiver for playback broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start; onStop unregisters it and sets it to
            // null, which lets this check register a new one next time.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter, so broadcasts sent with that category, or
            // with no category, still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receiver for ringtone task
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receiver for playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Get playback status
        refreshPlaybackUi();
    }


    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        // The retained flag only covers the configuration change in progress and is cleared on
        // every pause.
        retainedForConfig = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh or reload an expandable playlist, depending on whether it was expanded.
        if (!playlistExpandable) {
            // Only expandable lists depend on the playlist manager's state, so nothing else needs
            // reloading after a restart.
            return;
        }

        AdManager.resume();
        // An EXPANDED list is expanded again from the resources; a SAVED one is loaded from file
        // with the one-day maximum age; any other status is left to pending broadcasts.
        PlaylistStatus pState = Radio242321_PlaylistManager.getStatus(this);
        if (pState == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
        } else if (pState == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The current list is written to file unless the manager is already saving or
            // expanding, which would write the file itself.
            if (!Radio242321_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // The reconciliation task is cancelled because it reads audioCacheService, which stops
        // being valid after the unbind below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbinding also covers a bind still in progress; both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear controls so they are looked up again on the next start
        trackTitleView = null;
        // Dropped together with the title view so both are looked up again in the current layout.
        seekBar = null;

        // A spinning refresh action is collapsed, and the pending flag cleared, while the screen
        // is not visible.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled and its item forgotten so no callback shows a dialog for
        // this destroyed instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Drop the service reference
        audioService = null;
        // The blink timer is stopped so it stops toggling the time label of this destroyed screen.
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded into the same container as in onCreate once the superclass reports a
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) (findViewById(R.id.contentAdLayout));
        AdManager.loadInto(this, linearLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // The pending item is only written when a lookup is running; onCreate uses its presence to
        // resume the lookup.
        if (trackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Stored and read back under the same key as in onCreate, so a URL that failed before is
        // still skipped after recreation.
        saveState.putString("LastBad7Html", lastBadUrl);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured from the live view only while it is showing;
        // otherwise the last known offset is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh progress flag, refresh menu flag and expandability are written so onCreate
        // can restore the menu and loading state.
        saveState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        saveState.putBoolean("NeedRefreshAction", needRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saveInstance) {
        super.onRestoreInstanceState(saveInstance);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it
        // again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an always visible action with its icon, or removed entirely
        // when sharing is hidden.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists; a progress request recorded earlier
        // is applied now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled tells which items this method dealt with; anything else goes to the superclass,
        // whose result decides the return value.
        boolean handled = false;

        int itemId = item.getItemId();

        if (itemId == R.id.share) {
            String shareText = "";

            // The share text comes from the service's now-playing text plus the item's shareable
            // URI. For example, "Song" and URI "u" give the listening_to text for "Song" followed
            // by " u".
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += track.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a loaded service track, the playlist's current item is formatted
                // instead, when one is selected.
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            // With nothing else to share, the text names the app through appLabelId.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(sendIntent);
            handled = true;

        } else if (itemId == R.id.stop) {
            // Stop goes to the service as an intent built from the service's own stop action and
            // class.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;

        } else if (itemId == R.id.refresh) {
            // The scroll and player state are saved before the playlist manager rebuilds the list.
            savePlaylistState();
            refreshPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle choices leave handled false, so the superclass also receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat choices are only handled when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position stored by onCreateItemContextMenu; -1 means an entry
        // not built there and is passed to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: { // Set ringtone
                if (!ringtoneAllowed) {
                    break;
                }
                // Ringtone, notification and alarm entries first need permission to write system
                // settings, then storage permission; the group id doubles as the request code,
                // matching the RQS constants.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, index);
                } else {
                    requestSettingsPermission(1, index);
                }
                // Returns true once a request is started, even though the ringtone is set later,
                // after the permission steps finish.
                return true;
            }

            case 2: { // Set notification sound
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(2, index);
                } else {
                    requestSettingsPermission(2, index);
                }
                return true;
            }

            case 3: { // Set alarm sound
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(3, index);
                } else {
                    requestSettingsPermission(3, index);
                }
                return true;
            }

            case 4: { // Share item
                if (!shareAllowed) {
                    break;
                }

                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // The share text for a row is formatted the same way as the options menu's
                        // playlist fallback.
                        String shareText = buildNowPlayingText(track);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Only a built intent returns true; errors fall through with a toast already
                // shown.
                if (sendIntent != null) {
                    startActivity(sendIntent);
                    return true;
                }
                break;
            }

            // Download then play: the track is downloaded and, when done, the pending intent
            // starts playback of that index in AudioService.
            case 11: { // Download the track and play it when done
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Live streams and items not marked downloadable cannot be downloaded, so the
                    // entry falls through.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // intents for different tracks do not replace one another.
                        int wrapperId = IdGenerator.nextId();
                        AudioItem trackToSend = track;
                        final Playlist thePlaylist = playlist;
                        Intent playerIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY",
                                null, this, AudioService.class);
                        playerIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
                        playerIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        if (thePlaylist != null) {
                            // The playlist id and the playlist manager prefix let the service find
                            // or reload the right list when the download finishes.
                            playerIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        playerIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio242321_PlaylistManager.getActionPrefix());
                        String trackToSendName = trackToSend.title;
                        if (trackToSendName != null && !trackToSendName.isEmpty()) {
                            playerIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", trackToSendName);
                        }
                        // A nested pending intent lets the service ask the playlist manager to
                        // load the saved playlist file before playing.
                        Intent loadIntent = Radio242321_PlaylistManager.createLoadIntent(this, "Radio242321_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0);
                        playerIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                wrapperId, playerIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent starts it, carrying the URI, the auto-play flag and
                            // the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                // AudioCacheService not started yet
                                Intent cacheIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", trackToSend.uri);
                                cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            // Download only: the same eligibility check, but no playback afterwards, and AUTOPLAY
            // false when started by intent.
            case 12: { // Download the track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 13: { // Cancel the download
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it the entry falls
                    // through.
                    if (audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                }
                break;
            }

            // Both groups simply play the chosen row.
            case 14:
            case 15: {
                playTrack(index);   // Just play the track
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: { // Pause
                // Pause is only sent when the service is working on this list and the row is its
                // current track; otherwise the entry falls through.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            // Stop has the same condition as pause: this list must be active and the row must be
            // its current track.
            case 17: { // Stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resets saved progress to zero; when the row is the playing track, playback
                    // is stopped first. The list is redrawn only if something changed and an
                    // adapter exists.
                    boolean doPlay = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (doPlay) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when the service is not bound.
            case 19: { // Delete the downloaded file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 6: { // Get track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The item is stored before showDialog(3); onPrepareDialog reads it and
                        // starts the lookup.
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                // Returns true even when no playlist or item exists.
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Entries that break out of the switch because an action was not allowed or not possible
        // still count as handled.
        return true;
    }


    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Controls are told apart by view id; prev, next and the shuffle and repeat indicators
        // also use this listener when they are wired to it.
        int viewId = v.getId();

        Intent intent;
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's list to the service and starts at the list's current
                // index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", startTrack);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // Previous and next go to the service while it works on this list; otherwise only the
            // local selection moves and the rows are redrawn.
            if (isPlaybackActive()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isPlaybackActive()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with
            // a toast.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode rmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
            switch (rmode) {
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
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body, so the superclass version does not run when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaylistState() {
        // Nothing can be saved before onCreate has created the layout manager.
        if (layoutManager == null) {
            return;
        }

        // Save the selected track
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, so position 0 is saved
        // instead.
        if (listPosition == -1) {
            listPosition = 0;
        }

        // getPreferences uses a file private to this activity, separate from the shared audio
        // preferences; updatePlaylistView reads "listIndex" back.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listPosition);
                if (playlist != null) {
                    // The player state name and the current track are only saved when a playlist
                    // exists.
                    AudioService.PlaybackState theState = playlist.playerState;
                    editor.putString("playerState", theState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds the share text. Title "Song", artist "A" and year "1999" give "Song (A, 1999)", and a
     * title alone gives "Song". Without a title the URI is used, and with neither the result is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item == null) {
            return "";
        }

        String theTitle = item.title;
        // Without a title the URI is wrapped alone; with neither title nor URI the result is
        // empty, which callers treat as nothing to share.
        if (theTitle == null || theTitle.length() <= 0) {
            String uri = item.uri;
            if (uri == null || uri.length() <= 0) {
                return "";
            }
            text = item.uri;
            return getString(R.string.listening_to, text);
        }

        String theArtist = item.artist;
        String theAlbum = item.album;
        String theYear = item.year;

        // Each part counts only when non-null and non-empty.
        boolean hasArtist = theArtist != null && theArtist.length() > 0;
        boolean hasAlbum = theAlbum != null && theAlbum.length() > 0;
        boolean hasYear = theYear != null && theYear.length() > 0;

        // Parts are joined with ", " inside parentheses in the order artist, album, year. For
        // example, title "Song", album "B" and year "1999" with no artist give "Song (B, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
            text = theTitle + " (";
            if (hasArtist) {
                text += theArtist;
                if (hasAlbum) {
                    text += ", " + theAlbum;
                }
                if (hasYear) {
                    text += ", " + theYear;
                }
            } else if (hasAlbum) {
                text += theAlbum;
                if (hasYear) {
                    text += ", " + theYear;
                }
            } else if (hasYear) {
                text += theYear;
            }
            text += ")";

        } else {
            text = theTitle;
        }

        // A shareable URI is appended after a space, and the whole text is then passed through the
        // listening_to format.
        if (item.hasShareableUri()) {
            if (text.length() > 0) {
                text += " ";
            }
            text += item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Constants for triggering setting ringtone permission request
    private static final int CHECK_SETTINGS_REQUEST = 50;
    /**
     * The three request codes equal the context menu group ids 1 to 3, so a group id can be passed
     * on directly as the permission request code.
     */
    private static final int RQS_GET_AUDIO_FOR_RINGTONE = 1;
    private static final int RQS_GET_AUDIO_FOR_NOTIFICATION_SOUND = 2;
    private static final int RQS_GET_AUDIO_FOR_ALARM_SOUND = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write settings screen: if writing is now allowed, the pending
        // action moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == CHECK_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // The pending action is only resumed when both its code and its track were
                // recorded.
                if (permissionRequestCode != -1 && permissionTrack != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending action is stored first, because the settings screen returns later through
     * onActivityResult.
     */
    private void requestSettingsPermission(int rqsNo, int trackIndex) {
        permissionRequestCode = rqsNo;
        permissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen for this package's write settings
                                // permission; any other button, or cancelling the dialog, drops
                                // the pending action.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                                startActivityForResult(intent, CHECK_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below Android M there is no separate write settings grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending action, then needs storage write permission. Without it, either a
     * rationale dialog is shown first or the permission is requested directly; the answer arrives
     * in onRequestPermissionsResult under the same code.
     */
    private void requestRingtonePermission(int rqsNo, int trackIndex) {
        this.permissionRequestCode = rqsNo;
        this.permissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation for why we need this?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, which equals rqsNo from
                                        // the outer call.
                                        ActivityCompat.requestPermissions(Radio242321.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrack = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rqsNo);
            }
        } else {
            // Permission has already been granted
            switch (rqsNo) {
                // Permission already held: the ringtone type is chosen from the request code and
                // set at once, and the pending action is cleared.
                case RQS_GET_AUDIO_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RQS_GET_AUDIO_FOR_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RQS_GET_AUDIO_FOR_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The request code selects the ringtone type, and the track comes from permissionTrack
        // stored earlier. Nothing is set when the grant array is empty or denied.
        switch (requestCode) {
            case RQS_GET_AUDIO_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case RQS_GET_AUDIO_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case RQS_GET_AUDIO_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending action is cleared after every result, including codes passed to the
        // superclass.
        this.permissionRequestCode = -1;
        this.permissionTrack = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Gives the same title string used for the toolbar.
        return getString(R.string.Radio242321_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means no toolbar color was found; the controls keep their background
        // then, but their tint is still updated.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout mcc = (LinearLayout) findViewById(R.id.music_controls);
            if (mcc != null) {
                mcc.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int textColor) {
        // A text color of -1 is resolved from the toolbar theme's primary color; when the theme
        // attribute does not resolve, the previous color, initially 0xDFFFFFFF, stays.
        if (textColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, theme));
                toolbarThemeColor = textColor;
            }
        } else {
            toolbarThemeColor = textColor;
        }

        toolbarIconColor = toolbarThemeColor;
        // The icon color is tinted from the same toolbar theme when it resolves.
        int iconTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            toolbarIconColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, iconTheme),
                    toolbarThemeColor);
        }

        // Play, pause and stop are tinted, and the title and time text colored, with
        // toolbarThemeColor; each view is skipped if the layout lacks it.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarThemeColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isNewUrl(String uri) {
        // False for a null URI or for the URI that last failed, so the lookup is skipped in both
        // cases.
        return uri != null && !uri.equals(lastBadUrl);
    }

    private void setCurrentTime(String timeText) {
        // Looked up lazily because onStop clears it and the controls come from an inflated stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
        // the receivers can compare against it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void setRingtone(int trackNo, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for the ringtone type a phone radio; each failure shows a toast and stops.
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            // External storage not available
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem theTrack = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (!playlist.isValidIndex(trackNo)) {
            theTrack = null;
        } else {
            theTrack = playlist.getItem(trackNo);
        }

        if (theTrack == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (theTrack.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService does the work; it gets the item, the playlist folder for asset paths,
        // and the ringtone type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", theTrack);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only the three ringtone manager types are accepted; callers here pass nothing
                // else.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventKey() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, @Nullable String msg) {
        // The mode is set on this screen's list and on the service's list, which may be a
        // different object, so both follow the choice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // The mode is saved by enum name under "PLAYLIST_MODE" in the shared audio preferences.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and stay silent; indicator taps pass a message and show it.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, @Nullable String msg) {
        // The service gets the mode through its setter, the local list by field; the name is saved
        // under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String aMessage) {
        if (aMessage != null && aMessage.length() > 0) {
            // One Toast is created lazily and reused, its text replaced on each call.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(aMessage);
                toast.show();
            }
        }
    }

    private void refreshPlaylist() {
        // Expansion runs in the playlist manager service, which reports back with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Radio242321_PlaylistManager.class);
        // The manager is first given a bare list carrying the storage name, modes and owner,
        // without resource arrays; the arrays go in the intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageName = "Radio242321/radio_playlist_848985_666623_242321";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = getClass().getName();
        Radio242321_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242321_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242321_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242321_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242321_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242321_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file itself, which is why the
        // EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress shows at once, or is recorded if the refresh menu item does not exist yet.
        updateRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
        // expansion.
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.action.LOAD",
                null, this, Radio242321_PlaylistManager.class);
        final String playlistFilename = "Radio242321_playlist.json";
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", playlistFilename);
        // maxAgeMillis is passed unchanged; onCreate and onRestart use 0 or 86,400,000.
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void playTrack(int index) {
        // The current index is set even when no service is connected, so the selection still
        // moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The track is taken from the adapter; with no adapter or no item nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes refreshPlaybackUi fetch and show the new now-playing
            // text.
            trackTitleView = null;
            // When the service is not bound yet, the play intent is also used to bind; the
            // connection callback refreshes the UI, so this returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void updatePlaylistView() {
        // Nothing can be shown before onCreate has created the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio242321);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listPosition = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The row saved in savePlaylistState is scrolled to, 0 if none was saved.
            listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Play now?
        boolean doPlay = false;
        // Auto-play here covers the case where the service connected before the playlist arrived;
        // the same rules apply as in the connection callback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = false;
                isCurrentList = playlist.matches(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on another list; for example,
                // stopped gives true whatever list it holds.
                doPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentList);
                if (doPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isCurrentList = false;
                isCurrentList = playlist.matches(audioService.getPlaylist());
                doPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentList);
                if (doPlay) {
                    playTrack(0);
                }
            }
            // Cleared only once both the list and the service exist, so whichever of them arrives
            // last still gets the chance to auto-play.
            autoPlayOnStart = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // Order of preference: this screen's list, then the service, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isPlaybackActive() {
        // Means the service holds a list matching this screen's list, not that audio is playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button replaces play only when asked for and this list is active; otherwise
        // play shows. Exactly one of the two is visible when both exist.
        if (showPause && isPlaybackActive()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // Does nothing until the service is connected and working on this list.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {       // Now playing
                // The title is set only when the view reference was cleared, by onStop or
                // playTrack, so a status or error message already shown is kept.
                if (trackTitleView == null) {
                    String currentTrackName = audioService.getNowPlayingText();
                    setTrackTitle(currentTrackName);
                }
                int duration = audioService.getPosition();
                // A position of -1 means none is known and shows as "0:00".
                String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setCurrentTime(durationText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // While playing, progressUpdater is scheduled one second later and then
                        // keeps rescheduling itself.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistToFile() {
        // The manager saves whatever list setCurrentPlaylist handed it, so the list is passed
        // before the intent is sent.
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.action.SAVE",
                null, this, Radio242321_PlaylistManager.class);
        final String playlistFilename = "Radio242321_playlist.json";
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio242321_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service. If the service holds the same list,
     * its selected track is carried over; if it holds a different list, nothing is changed.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Only when the service holds another object than this screen's list does its
                // current track need carrying over to the new list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or points at a different item than the one
                    // actually loaded, the loaded item is looked up in the new list, first by
                    // identity, then by URI.
                    if (newTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            newTrackIndex = newPlaylist.indexOf(selectedItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that is not found, -1, leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new list takes the service's player state, so rows show the correct play or
                // pause state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showTrackInfo(AudioItem original, StreamInfo info) {
        // Clearing the pending lookup at once keeps onSaveInstanceState from saving it as still
        // running.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The result may arrive off the UI thread, so the dialogs are changed in a posted
            // runnable.
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    String line1 = "";
                    // StreamInfo.empty() is compared by reference, so only that shared instance
                    // counts as no data.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title from the stream is shown under the station title
                        // after a blank line. For example, station "Station" playing "Live" gives
                        // "Station", an empty line, then "Live".
                        line1 = info.getSongTitle().length() > 0 ?
                                original.title + nl + nl + info.getSongTitle() : original.title;
                        // The stream summary lists online or offline status, current and unique
                        // listeners, peak, maximum listeners and bitrate, one per line.
                        String shoutcastText = getString(info.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + nl + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + nl + getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoTitle = line1;
                        trackInfoShoutcast = shoutcastText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = original.description;
                    } else {
                        // Without stream data only the item's title and description are shown.
                        line1 = original.title;
                        trackInfoTitle = line1;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = original.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is raised before showDialog because onPrepareDialog fills
                    // the view only while it is set.
                    showDialog(2);
                    isNewUrl(original.uri);
                }
            });
        }
    }

    private void updateRefreshProgress() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the refresh progress in the menu item.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // The flag is true only when the item did not exist yet, so onCreateOptionsMenu applies
        // the progress later.
        refreshProgressVisible = refreshMenuItem == null;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    /**
     * Continuously run by the UI handler to update the current position UI
     * during playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run shows the current position and reschedules itself one second later while
            // the service is playing; a stop ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is passed to the seek bar as is but shown as "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, the time label alone is updated and carries the next
                    // tick.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Broadcast receiver that handles AudioService broadcasts during playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles state, position, now-playing text and error broadcasts from the audio
            // service.
            String action = intent.getAction();

            // We only react to broadcasts while our playlist is the active one
            boolean isCurrentList = isPlaybackActive();
            // Broadcasts about another list are ignored, so a service playing elsewhere does not
            // change this screen.
            if (!isCurrentList) {
                return;
            }

            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String sval = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sval);
                switch (state) {
                    // Preparing shows the new title, shows pause, stops the blinking and resets
                    // the position.
                    case Preparing:
                        if (audioService != null) {
                            String currentTrackName = audioService.getNowPlayingText();
                            setTrackTitle(currentTrackName);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the position and buttons and stops the blinking; the title is
                    // cleared unless it is unset or already the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            ;   // Leave it unless not set
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the title and time, which also starts the progress
                    // updates, and makes the time label steady.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and goes to the seek bar when it exists, and
                // always to the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, new text is blanked unless the title is unset or showing
                    // no_track. For example, a stopped service sending "Song" while the title
                    // shows "Old" gives an empty title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            ;   // Leave it unless not set
                        } else {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The mode is read before the list is replaced, so the new list keeps the previous
            // shuffle mode; repeat is reset to OFF.
            if ("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use the latest list if it was changed
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Decided before the swap: the service gets the new list if it has none or holds
                // the old version of this list.
                boolean doPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The manager keeps the loaded list; if it has none, nothing changes.
                Playlist thePlaylist = Radio242321_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the new list to the audio service
                    updateServicePlaylist(playlist);

                    // The list is shown and then written to file.
                    updatePlaylistView();
                    savePlaylistToFile();

                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the UI is refreshed, and blinking resumes if the service is
                    // paused on this list.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion from the resources.
                refreshPlaylist();

            } else if ("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Use the latest list if it was changed
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Handled like a load, but without saving, because the expansion request asked the
                // manager to save; the refresh progress ends either way.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                boolean doPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist thePlaylist = Radio242321_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the new list to the audio service
                    updateServicePlaylist(playlist);

                    updatePlaylistView();

                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                hideRefreshProgress();

            } else if ("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.Radio242321.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; only an expansion error ends the refresh
                // progress.
                String sval = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (sval != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sval);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
    }

    /**
     * Reconciles the cache service's records for each playlist track with files on disk and with
     * the player's state in the background, then redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background work reads the list and both services through
         * it.
         */
        Radio242321 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean itemsChanged = false;
            // Without a list or a bound cache service there is nothing to check and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                // With caching disabled every fileExists test below is false, so available entries
                // are marked unavailable and DOWNLOADED ones are reset to NONE.
                boolean cacheEnabled = CachePrefs.isCacheEnabled() ? true : false;
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled() ? true : false;
                final AudioService service = activity.audioService;
                if (service != null) {
                    // Track states are only matched against the player when the service is working
                    // on this list; otherwise an empty placeholder item stands in as current item.
                    boolean isCurrent = playlist.matches(service.getPlaylist());
                    AudioItem currentItem = isCurrent ? service.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = playlist.size();
                    // The loop also ends as soon as the task is cancelled, as onStop does.
                    for (int trackNo = 0; trackNo < itemCount && !isCancelled(); ++trackNo) {
                        AudioItem trackItem = playlist.getItem(trackNo);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentItem);
                            // Only URLs the cache service already tracks are checked.
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                // An entry marked available whose file is missing becomes
                                // unavailable.
                                if (cacheItem.available) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(trackUrl, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked available becomes
                                    // available if its file exists, otherwise it goes back to
                                    // NONE.
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams start downloading.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(trackItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A track still marked as playing or streaming that is not the
                                    // service's current track is marked STOPPED.
                                    if (!isCurrent || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // Set state of current track to match playlist if playlist is current
                            if (isCurrent && isCurrentTrack) {
                                // The current track's cache state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused, and unchanged
                                // otherwise.
                                CacheItem.CacheState newState = null;
                                if (service.isPlaying()) {
                                    newState = service.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (service.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setStatus(trackUrl, newState);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {    // No audio service
                    // Without the audio service only the file checks run; entries that need no
                    // change skip itemsChanged through continue.
                    int itemCount = playlist.size();
                    for (int trackNo = 0; trackNo < itemCount && !isCancelled(); ++trackNo) {
                        AudioItem trackItem = playlist.getItem(trackNo);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.available) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(trackUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result tells onPostExecute whether the rows need redrawing.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && itemsChanged
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Receives info for non-live items, closes the busy dialog, fills the dialog fields from the item
 * and the info, and shows the info dialog.
 */
static final class TrackInfoLoadedCallback implements InfoCallback {
  final Radio242321 outer;
	final AudioItem item;

	TrackInfoLoadedCallback( final Radio242321 outer,
			                     final AudioItem item)
	{
    this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo info )
	{
		// The busy dialog is removed and the task reference cleared before the info dialog is
		// shown.
		this.outer.removeDialog( 3 );
		this.outer.trackInfoTask = null;

    this.outer.trackInfoTitle = this.item.title;
		// A null info leaves artist, album and year empty, so those sections are hidden.
		if( info != null )
		{
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
		}
		else
		{
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
		}

    // Non-live items have no stream summary; the description comes from the playlist item.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// Clearing the item marks the lookup as done, so it is not resumed after recreation.
		this.outer.trackInfoItem = null;

		this.outer.showDialog( 2 );
	}

}

/**
 * Receives live stream metadata from MetadataTask2 and either shows it or records the failing URL.
 */
static final class TrackInfoResultListener implements MetadataTask2.ResultListener
{
  final Radio242321 outer;
	final AudioItem item;

	TrackInfoResultListener( final Radio242321 outer,
			                     final AudioItem item )
	{
	  this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult( final StreamInfo streamInfo )
	{
		// The result goes to showTrackInfo, which posts its UI work to the handler.
		this.outer.showTrackInfo( this.item, streamInfo );
	}

	@Override
	public final void onError( final String url, final int errorCode )
	{
		// Only error codes -1 and -3 record the URL, making isNewUrl skip it next time; other
		// codes record nothing.
		switch( errorCode )
		{
		case -3:
		case -1:
			this.outer.lastBadUrl = url;
		}
	}

}
}
