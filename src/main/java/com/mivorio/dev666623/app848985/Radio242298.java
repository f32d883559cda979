/*
 * Runs a radio-track screen. A RecyclerView lists a Playlist, and taps, transport buttons and
 * menus become Intents sent to AudioService. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers. onStop saves an expandable playlist, cancels
 * CacheSyncTask, unbinds both services and unregisters the receivers, so the callbacks below
 * mostly run between those two calls. When the tracks need expansion, Radio242298_PlaylistManager
 * loads or expands them, hands the result over through its static current playlist and announces
 * it by broadcast. Playback state returns through AudioServiceReceiver, which updates the title,
 * time text, play/pause buttons and a blinking time view.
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

import com.mivorio.dev666623.app848985.Playlist.AdvanceMode;
import com.mivorio.dev666623.app848985.Playlist.LoadMode;
import com.mivorio.dev666623.app848985.Playlist.PlaylistExpander;
import com.mivorio.dev666623.app848985.Playlist.RepeatMode;
import com.mivorio.dev666623.app848985.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Sets itself as the click listener of the transport buttons in onCreate. It also passes itself
 * three times to the PlaylistAdapter constructor in updateList, so row taps arrive in onItemClick
 * and row menus in onCreateItemContextMenu.
 */
public class Radio242298 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

    private static boolean sendAnalytics = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 in this field and the next means no request is pending. handleStoragePermission and
     * requestSettingsPermission store the sound type here (1 ringtone, 2 notification, 3 alarm,
     * the same numbers as the context-menu groups) together with the track index. The answer from
     * the system settings screen or the permission prompt can then resume the same request. The
     * paths that finish or abandon a request reset both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerPreference = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Compared by isNewUrl: a live-stream URL equal to this value skips the metadata fetch in
     * onPrepareDialog and opens the info dialog with empty stream info. In this class it is
     * assigned only from saved instance state, under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Colour applied by applyToolbarTheme to the play, pause and stop icons and to the title and
     * time text. The start value is replaced once the toolbar theme attribute resolves or a
     * palette swatch arrives.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted as the background of the
     * music_controls bar.
     */
    private int toolbarColor;
    private int toolbarTint = 0xdfffffff;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each "Bound" flag is set in onServiceConnected and each "Starting" flag when bindService is
     * issued. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind that has not yet connected is released as well.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    private CacheHelper pendingTask;
    private CacheSyncTask cacheSyncTask;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * True when Playlist.needsExpansion reports that the resource arrays must be expanded by the
     * playlist manager service. It gates the reload in onRestart and the save in onStop, and it
     * survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. None is reassigned in this class, so with these start
     * values only the share entry is added next to track info.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * that a refresh spinner was asked for before that menu item existed, so onCreateOptionsMenu
     * starts the spinner once it finds the item.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Non-null only while the options menu holds a refresh item; the start and stop refresh
     * methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2). showTrackInfo fills it and onPrepareDialog reads
     * it. All of it is written to the saved state, so a recreated dialog shows the same text at
     * the same scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. onContextItemSelected sets it
     * before showDialog(3), and onPrepareDialog reads it. showTrackInfo, a cancelled progress
     * dialog, a failed asset open or onDestroy clears it.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task; cancelling progress dialog 3 or destroying the activity cancels it.
     */
    MetadataTask infoTask;
    /**
     * -1 until onCreate resolves it through ThemeColors. ThemeColors.nameFor turns it into the app
     * name used as fallback share text.
     */
    int appLabelId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text passed to setTitleText. It is saved and restored so the title survives recreation,
     * and the Stopped and NOW_PLAYING_TEXT handlers compare it with no_track.
     */
    private String statusText;
    private boolean titleVisible = false;
    /**
     * Each tick of the timer swaps currentTimeView between visible and invisible. titleVisible
     * holds the state the next tick applies: starting from false, the first tick hides the view
     * and the second shows it again. The timer only toggles when the time view has been found.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int newVisibility = View.INVISIBLE;
                if (titleVisible) {
                    newVisibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(newVisibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * autoPlayTrack comes from the AutoPlayTrack launch extra. autoStartPending is true only for a
     * fresh creation that was not started from the notification. Whichever of onServiceConnected
     * or updateList first has both the service and the playlist consumes and resets them, so each
     * creation auto-plays at most once.
     */
    private boolean autoStartPending;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables that
     * task callbacks post here run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the position once a second while the service is playing. Each run writes the
     * position to the seek bar (if found) and to the time text, then schedules itself again on the
     * same view. A position of -1 shows "0:00". When playback stops or pauses, the chain ends, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Rescheduling only while playing lets the chain stop by itself; a paused
                    // service leaves the last position on screen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioService. On connect it reconciles the playlists, refreshes the UI and may
     * start the pending auto-play; on disconnect it only clears serviceBound, so audioService
     * keeps its last reference.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the ServiceBinder handed out by the service; service.get() yields the
            // AudioService instance that all later calls go through.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                // If the service is paused on this playlist, the time view stops blinking, which
                // matches the Paused branch of AudioServiceReceiver.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.stop();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist adopts this one. If the service holds a
                    // matching list, the activity switches to the service's instance, so both
                    // share the current index and state, and the adapter is repointed to it. A
                    // different, non-empty service list is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play may start only when the service is stopped, or paused on a
                    // different playlist, so coming back to this screen does not interrupt or
                    // restart what is playing. Example: service paused on this very playlist, then
                    // canAutoPlay is false and nothing is started, but the pending flags are still
                    // cleared.
                    boolean canAutoPlay = audioService.isStopped() || ((audioService.isPaused()) && (!playlist.matches(audioService.getPlaylist())));
                    // An explicit AutoPlayTrack index takes priority over the plain auto-start,
                    // which plays index 0.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoStartPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connect starts a new CacheSyncTask that reconciles
     * cache state with the playlist; onStop cancels it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            // The current cache file and prefetched cache file are fixed names; the sync task
            // starts only after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242298_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, audioService and audioCacheService through this reference
            // while it runs, not at creation time.
            cacheSyncTask.owner = Radio242298.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping pendingTask with the connection keeps work queued for a gone service from
            // being reused.
            pendingTask = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; every receiver in onStart is registered
        // through this same manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242298_activity_title);

        // The transport controls come from a ViewStub. setInflatedId(NO_ID) leaves the inflated
        // root with the id given in radio_controls, and the stub is hidden if inflation yields
        // nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The buttons are found only when still null and get this activity as click listener;
        // missing buttons are skipped rather than failing.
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not change its own size, so
        // it can skip a full relayout when rows update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ThemeColors.appLabelRes(this);
        }

        boolean hasRestoreInfo = false;

        // Restores the track-info dialog content, the status title and the refresh flags saved by
        // onSaveInstanceState. The keys must match those written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // hasRestoreInfo marks that a track-info fetch was running when the state was saved;
            // it later shortens the playlist load age to 0.
            if (pendingAudioItem != null)
                hasRestoreInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation brings non-null savedInstanceState, so autoStartPending is false and
        // nothing new plays; a launch from the notification also skips auto-start.
        autoStartPending = (fromNotification == false) && (savedInstanceState == null);

        // If the manager is idle, the playlist is decided here: expandable lists are loaded from
        // the saved JSON file, and the others are built at once from the resource arrays. If the
        // manager is busy, its result arrives later as a broadcast. Then only a fresh start
        // recomputes expandability, and the spinner starts if an expansion is running.
        if (!Radio242298_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio242298_track_types,
                    R.array.Radio242298_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when a track-info dialog was open or being fetched, otherwise 86400000 ms (24
                // hours); the manager receives it as MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo || hasRestoreInfo) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the list is built from the files, titles, descriptions and
                // types arrays under a fixed storage name. Repeat mode is always OFF. On a new
                // instance, playlist and audioService are both still null, so getShuffleMode
                // returns SEQUENTIAL here.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.storageName = "Radio242298/radio_playlist_848985_666623_242298";
                PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio242298_track_files,
                        R.array.Radio242298_track_titles,
                        R.array.Radio242298_track_descriptions,
                        R.array.Radio242298_track_types);
                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();

                // Builds or updates the adapter and restores the scroll position; auto-play waits
                // for the service connection, because audioService is still null.
                updateList();
            }
        } else if (savedInstanceState == null) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio242298_track_types,
                    R.array.Radio242298_track_files);
            needRefreshAction = playlistExpandable;

            if (Radio242298_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        } else if (Radio242298_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, banner);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is recorded once at creation; getDefaultDisplay may return null, which
        // leaves -1.
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyToolbarTheme to resolve the colour from the toolbar_theme attribute instead
        // of a palette swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning from the stopped state, an expandable playlist is refreshed from the
        // manager's status: EXPANDED re-runs the expansion and SAVED reloads with a 24-hour
        // maximum age. Any other status leaves the current list.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242298_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending, so onCreate sees null and does not
        // treat the save as an interrupted fetch.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    protected void onStart() {
        super.onStart();

        // The player preference is read again at each start, so a change made in settings takes
        // effect when the screen returns.
        playerPreference = PodcastPreferences.getPlayerType(this);

        // bindService with BIND_AUTO_CREATE creates the service if needed. A bind delivers the
        // intent to onBind, not onStartCommand, so the START action and PLAYER_TYPE extra travel
        // with the binding only. serviceStarting blocks a second bind before onServiceConnected.
        if ((serviceBound == false) && (serviceStarting == false)) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and sets the fields back to null, so each start/stop cycle registers them exactly
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; a broadcast must carry only categories the
            // filter lists to match it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connects; audioService is still null then unless an earlier
        // connection set it, and the connect callback refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row is stored here so updateList can scroll back to it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hands the playlist to the manager for saving when it can be expanded, unless the manager
        // is already saving or expanding.
        if ((playlistExpandable) && (Radio242298_PlaylistManager.isSavingOrExpanding(this) == false))
            savePlaylist();

        // The sync task reads fields that are cleared when the services unbind, so it is cancelled
        // before unbinding.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still connecting, then resets both flags so the next onStart binds
        // again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound || cacheServiceStarting) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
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
        // Clearing the cached views makes the next lookups find them again. A null trackTitleView
        // also lets refreshPlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears startProgressWhenReady, so a restart does not
        // bring back a stale spinner.
        stopRefreshProgress();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or index 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent action = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    action.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    action.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                    startService(action);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent action = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(action);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent action = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(action);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the rows redraw. Without any
                // playlist a toast reports it.
                if (isPlayingThisPlaylist()) {
                    Intent action = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(action);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent action = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(action);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SHUFFLE and SEQUENTIAL starting from getShuffleMode, and
                // confirms with a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the mode
                // counts as OFF, so the first press selects ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes 1, 2 and 3 are the sound types that handleStoragePermission passed to
        // requestPermissions. Only one permission is requested, so index 0 holds its result; a
        // denial sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, whether granted, denied or
        // handled by the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the inflated menu.
        if (shareMenuVisible) {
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
        // The refresh item exists only for expandable playlists. If a refresh started before the
        // menu was built, its spinner is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        int menuItemId = item.getItemId();

        // Shuffle items apply their mode without a toast, because the text passed is null.
        if (menuItemId == R.id.shuffle_mode_on) {
            shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = true;
        } else if (menuItemId == R.id.shuffle_mode_off) {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = true;
        } else if (menuItemId == R.id.repeat_mode_single) {
            // Repeat items need a playlist; without one they stay unhandled and go to the
            // superclass.
            if (playlist != null) {
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (menuItemId == R.id.refresh) {
            // Refresh stores the list position, then re-expands the playlist through the manager
            // and starts the spinner.
            saveListState();
            expandPlaylist();
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
        } else if (menuItemId == R.id.share) {
            String shareBody = "";
            // The share text uses the service's now-playing text, skipped when empty or equal to
            // no_track, followed by a space and the current item's shareable URI. Example: text
            // "Jazz FM" and URI u give listening_to("Jazz FM") + " " + u. Without a service track
            // it falls back to the playlist's current item.
            if ((audioService != null) && (audioService.hasTrack())) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) &&
                        (nowPlaying.length() > 0) &&
                        (nowPlaying.equals(getString(R.string.no_track)) == false)) {
                    shareBody = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.hasShareableUri())) {
                    if (shareBody.length() > 0) {
                        shareBody = shareBody + " ";
                    }
                    shareBody = shareBody + currentItem.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    shareBody = describeItem(playlist.getCurrentItem());
                }
            }
            // If nothing could be described, the app name from appLabelId fills the listening_to
            // text, so the share is never empty.
            if (shareBody.length() == 0) {
                shareBody = getString(R.string.listening_to,
                        ThemeColors.nameFor(this, appLabelId));
            }
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT,
                    shareBody);
            startActivity(share);
            handled = true;
        } else if (menuItemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                Intent action = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(action);
            }
            handled = true;
        }
        // Only items left unhandled reach the superclass; its answer is returned as is.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and the view was inflated
                // in onCreateDialog.
                if ((showingTrackInfo == false) || (trackInfoView == null)) {
                    return;
                }
                TextView textViewTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textViewTitle != null) {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        textViewTitle.setText(getString(R.string.track_has_no_title));
                    } else {
                        textViewTitle.setText(trackInfoTitle);
                    }
                }
                // Each section (artist, album, year, stream stats, description) works the same
                // way: heading, divider and text show only when the value is non-empty; otherwise
                // all three are GONE.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textViewArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textViewArtist != null) {
                        textViewArtist.setText(trackInfoArtist);
                        textViewArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textViewArtist != null) {
                        textViewArtist.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView textViewAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textViewAlbum != null) {
                        textViewAlbum.setText(trackInfoAlbum);
                        textViewAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textViewAlbum != null) {
                        textViewAlbum.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView textViewYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textViewYear != null) {
                        textViewYear.setText(trackInfoYear);
                        textViewYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textViewYear != null) {
                        textViewYear.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textViewShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textViewShoutcast != null) {
                        textViewShoutcast.setText(trackInfoShoutcast);
                        textViewShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textViewShoutcast != null) {
                        textViewShoutcast.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView textViewDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textViewDescription != null) {
                        textViewDescription.setText(trackInfoDescription);
                        textViewDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would clamp to an unmeasured height. It
                            // restores trackInfoScrollY, which is 0 for new info.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textViewDescription != null) {
                        textViewDescription.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the fetch that matches the item: stream metadata for live URLs,
                // file info for assets or other URIs. The result arrives through showTrackInfo.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live URL equal to lastBadUrl, or a null URL, skips the network fetch
                        // and shows the dialog with empty stream info.
                        if (isNewUrl(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            Radio242298$15 caller = new Radio242298$15(this, audioItem);
                            MetadataTask2 task = new MetadataTask2(caller);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        Radio242298$16 caller = new Radio242298$16(this, audioItem);

                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3". If opening
                        // fails, the task and pending item are cleared and a runnable is posted to
                        // the handler.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(caller);
                            infoTask = task;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = (folder != null && "".equals(folder) == false)
                                        ? folder + "/" + url : url;
                                task.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Radio242298$17(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are read by StreamInfoTask
                            // from their URI.
                            StreamInfoTask task = new StreamInfoTask(caller);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item, dialog 3 is dropped and the failure is reported in a toast.
                    handler.post(new Radio242298$18(this));
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not reopen the dialog after recreation.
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
                return dialog;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and calls removeDialog(3), so
                // the next showDialog(3) builds a fresh dialog. The cleanup runs only while a task
                // is recorded.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled so it cannot post a dialog to a destroyed activity, and the
        // blinker is stopped so its runnable no longer fires.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        int backgroundColor = swatchColor;
        // -1 means no swatch; the controls bar then keeps its current background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            int bottomBarId = R.id.music_controls;
            LinearLayout controls = (LinearLayout) findViewById(bottomBarId);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The title colour goes to applyToolbarTheme; a title colour of -1 makes it resolve the
        // colour from the theme.
        applyToolbarTheme(titleColor);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item id carries the track index and the group id the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected reads both back.
        // Invalid indexes get no menu.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem selected = playlist.getItem(index);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone radio, as reported by
            // hasTelephony.
            if ((ringtoneEnabled) && (hasTelephony()))
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the track index set in onCreateItemContextMenu; -1 skips every action.
        int index = item.getItemId();
        AudioItem selected = null;
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        selected = playlist.getItem(index);
                        if (selected != null) {
                            boolean isLiveSource = selected.type.isLiveStream();
                            // pendingAudioItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose the fetch.
                            pendingAudioItem = selected;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound first needs the system write-settings permission and
                        // then storage permission; the settings screen answer resumes the flow in
                        // onActivityResult.
                        if (canWriteSettings())
                            handleStoragePermission(1, index);
                        else
                            requestSettingsPermission(1, index);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            handleStoragePermission(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            handleStoragePermission(3, index);
                        else
                            requestSettingsPermission(3, index);
                    }
                    handled = true;
                    break;
                case 4:
                    // Sharing from a row uses describeItem, falling back to the app name; a
                    // missing playlist or item shows an error toast instead.
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            selected = playlist.getItem(index);
                            if (selected != null) {
                                String shareBody = "";
                                shareBody = describeItem(selected);
                                if (shareBody.length() == 0) {
                                    shareBody = getString(R.string.listening_to,
                                            ThemeColors.nameFor(this, appLabelId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    handled = true;
                    break;
                // Group 11 downloads a cacheable, non-live track and plays it when done. The PLAY
                // intent carries the index, playlist id, manager prefix, optional title and a
                // pending load intent, so the service can play without this screen. Fresh ids from
                // IdGenerator keep each PendingIntent separate, since requests with equal intents
                // and request codes would be merged.
                case 11:
                    if (playlist != null) {
                        selected = playlist.getItem(index);
                        if ((selected != null) && (selected.isCacheable()) && (!selected.type.isLiveStream())) {
                            int notificationId = IdGenerator.nextId();
                            String title = selected.title;
                            Intent clickAction = new Intent(
                                    "com.mivorio.dev666623.app848985.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            clickAction.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
                            clickAction.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                            clickAction.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", playlist.id);
                            String playlistManagerPrefix = Radio242298_PlaylistManager.getActionPrefix();
                            clickAction.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                    playlistManagerPrefix);
                            if ((title != null) && (title.isEmpty() == false)) {
                                clickAction.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                            }
                            Intent load = Radio242298_PlaylistManager.createLoadIntent(this, "Radio242298_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.nextId(), load, 0);
                            clickAction.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent pendingClickAction = PendingIntent.getService(this, notificationId, clickAction, 0);
                            if (pendingClickAction == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // With the cache service bound the call goes direct; otherwise a
                                // DOWNLOAD intent with the same URI and autoplay intent starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.uri, false, true, pendingClickAction);
                                } else {
                                    Intent download = new Intent(
                                            "com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                                    download.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT",
                                            pendingClickAction);
                                    startService(download);
                                }

                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Group 12 downloads without playing; only cacheable non-live tracks qualify.
                case 12:
                    if (playlist != null) {
                        selected = playlist.getItem(index);
                        if ((selected != null) && (selected.isCacheable()) && (!selected.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri);
                            } else {
                                Intent download = new Intent(
                                        "com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                                download.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    handled = true;
                    break;
                // Pause (16) and stop (17) act only when the service is on this playlist and the
                // row is its current index.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(pause);
                    }
                    handled = true;
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(stop);
                    }
                    handled = true;
                    break;
                // Group 18 resets the saved progress to 0. If the row is playing in the service,
                // playback is stopped first. The rows redraw only when something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean sync = false;
                        if ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(index))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            sync = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            sync = true;
                        }
                        if (sync) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Group 19 deletes the cached file directly, or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        selected = playlist.getItem(index);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                            } else {
                                Intent delete = new Intent(
                                        "com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                                startService(delete);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(index);
                    handled = true;
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
            }
        }
        if (handled == false) {
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so a tap with no position does not reach playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyToolbarTheme(int nativeTint) {
        // -1 means no colour was given: the colour comes from the primary colour of the
        // toolbar_theme attribute, and themeColor stays unchanged if the attribute is missing.
        if (nativeTint == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                nativeTint = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeId));
                themeColor = nativeTint;
            }
        } else {
            themeColor = nativeTint;
        }
        toolbarTint = themeColor;
        int themeId = ThemeUtils.resolveThemeAttr(
                this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // toolbarTint is derived from the theme and themeColor; themeColor is what gets
            // painted on the icons and text below.
            toolbarTint = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeId), themeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN replaces the icon's colours with themeColor while keeping its shape.
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242298_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Always yields "radio_event".
        String eventPrefix = "Radio".toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append(eventPrefix);
        sb.append("_event");
        return sb.toString();
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built without the resource arrays, then asks it to
        // expand the arrays and save the result to the JSON file. PLAYLIST_EXPANDED or ERROR later
        // stops the spinner this starts.
        Intent expand = new Intent("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio242298_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.storageName = "Radio242298/radio_playlist_848985_666623_242298";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerName = getClass().getName();

        Radio242298_PlaylistManager.setCurrentPlaylist(expander.build());

        expand.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242298_track_files);
        expand.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242298_track_titles);
        expand.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242298_track_descriptions);
        expand.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242298_track_types);
        expand.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242298_playlist.json");
        expand.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);
        startRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the JSON file if it is newer than maxAgeMillis; PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED answers.
        Intent load = new Intent("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.action.LOAD", null,
                this, Radio242298_PlaylistManager.class);
        load.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242298_playlist.json");
        load.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.action.SAVE", null,
                this, Radio242298_PlaylistManager.class);
        save.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242298_playlist.json");
        // The playlist travels to the manager through its static setter, which has to run before
        // startService.
        Radio242298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void updateList() {
        if (recyclerView == null)
            return;

        // The adapter is created once and afterwards only receives the new playlist, which keeps
        // the RecyclerView's scroll and view state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio242298));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Activity-private preferences hold the scroll index from saveListState; the repeat and
        // shuffle modes live in getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Same one-time auto-play as in onServiceConnected, but the condition here is that
                // the service is preparing, or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() ||
                            ((audioService.isPaused()) &&
                                    (!samePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() ||
                            ((audioService.isPaused()) &&
                                    (!samePlaylist))) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that setRepeatMode and setShuffleMode write to.
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        // Order: the playlist's mode, then the service's mode, then SEQUENTIAL when neither
        // exists.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }

        }
        return shuffleMode;
    }

    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = 0;
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which stores 0.
            if (firstVisible == -1)
                firstVisible = 0;

            android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Besides the scroll index, the player state name and current track are
                        // stored; commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshProgress() {
        boolean readyNow = true;
        // With the menu item present the spinner starts now and nothing is deferred; without it
        // the request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            readyNow = false;
        }
        startProgressWhenReady = readyNow;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        if (audioService != null) {
            // Updates only when the service plays this playlist; another playlist's state is not
            // shown here.
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is taken from the service only while trackTitleView is null, which
                    // happens after onStop or playTrack. Later titles come from the
                    // NOW_PLAYING_TEXT broadcast.
                    if (trackTitleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    setTimeText(((pos != -1) ? TimeFormatter.format(pos) : "0:00"));
                    // Starts the once-a-second progress chain when playing.
                    if (audioService.isPlaying() &&
                            (currentTimeView != null)) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void playTrack(int trackIndex) {
        // The row is selected in the playlist first, and the item is then read from the adapter.
        // Without an adapter or a bound service, nothing is sent.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null)
            selected = adapter.getItem(trackIndex);

        if ((selected != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent action = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            action.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
            startService(action);

            // Clearing the cached title view lets refreshPlaybackUi write the new track's
            // now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent binds it; the connect callback
            // then refreshes the UI.
            if (serviceBound == false) {
                serviceStarting = true;
                bindService(action, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTitleText(String newTitle) {
        // Stored even when the view is missing, so it can be saved and shown after recreation.
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    private void setTimeText(String newText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(newText);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing this playlist; play and pause are always set to opposite
        // visibility.
        boolean showPause = false;
        if (isPlaying) {
            if (isPlayingThisPlaylist())
                showPause = true;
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

    private boolean isPlayingThisPlaylist() {
        boolean isThis = false;
        if ((audioService != null) && (playlist != null))
            if (playlist.matches(audioService.getPlaylist()))
                isThis = true;
        return isThis;
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // the resolved cached path on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the track that is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylistOld = audioService.getPlaylist();
            if (servicePlaylistOld != null) {
                // Callers set playlist to newPlaylist before calling, so this checks whether the
                // service already holds that same list; in that case no index is moved. A service
                // list that does not match the new one is left in place, and the method returns
                // without handing over.
                if (!servicePlaylistOld.equals(playlist)) {
                    if (!servicePlaylistOld.matches(newPlaylist)) {
                        return;
                    }
                    int nowPlayingIndex = servicePlaylistOld.getCurrentIndex();
                    // The old index is kept when its item is still the service's current item.
                    // Otherwise the current item is searched in the new list by item, then by URI.
                    // Example: old index 3, playing item now at 5, then index 5 is selected.
                    if ((nowPlayingIndex == -1) ||
                            (AudioItem.areSame(servicePlaylistOld.getItem(nowPlayingIndex),
                                    audioService.getCurrentItem()) == false)) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlaying);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // The new list takes the service's playback state so its rows show the right
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();
            if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so this screen
            // never shows foreign state.
            if (isPlayingThisPlaylist() == false)
                return;

            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = aIntent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                int playerType = aIntent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an exact PlaybackState name; valueOf throws for
                // anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        // The time view blinks in Playing, Stopped and Preparing and stops
                        // blinking only in Paused; it is made visible as blinking starts.
                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;
                    }
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On Stopped the title is cleared, unless it already shows no_track.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if ((titleBlinker != null) && (currentTimeView != null)) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so their playing or paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0, which shows as the formatted zero
                // position.
                if (seekBar != null) {
                    int seekPosition = aIntent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int pos = aIntent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = aIntent.getStringExtra(
                        "com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While stopped, any other text is
                // blanked, unless the title already shows no_track.
                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                String errorMessage = aIntent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String action = aIntent.getAction();
            // restoreCurrent is computed before the playlist is replaced: it is true when the
            // service has no list or one matching the old list. The loaded list then gets repeat
            // OFF and the shuffle mode of the previous state.
            if ("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean restoreCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) ||
                            (servicePlaylist.matches(playlist))) {
                        restoreCurrent = true;
                    }
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio242298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first keeps the playing index in the new list; updateList then
                    // redraws and may auto-play.
                    syncServicePlaylist(playlist);

                    updateList();

                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (restoreCurrent) {
                        // audioService cannot be null here, because restoreCurrent is only true
                        // when it was present.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null)
                                    titleBlinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If no saved list could be loaded, the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for LOADED, but without a save, since the expand intent asked
                // the manager to save after expanding. The spinner stops even when no playlist
                // came back.
                boolean restoreCurrent = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) ||
                            (servicePlaylist.matches(playlist))) {
                        restoreCurrent = true;
                    }
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio242298_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    if (restoreCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.Radio242298.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = aIntent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // An expansion error stops the spinner and then falls through to the
                        // shared break; save and load errors do nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // The mode goes to the service, the playlist and the preferences file; a null or empty
        // toast text shows nothing, which is how the menu items stay silent.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0)
                showToast(toastText);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        // Both the activity's playlist and the service's playlist get the mode, because they may
        // be different objects.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0)
                showToast(toastText);
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) writing system settings needs no runtime grant, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package; its result returns
                                // with request code 50 to onActivityResult.
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                                startActivityForResult(writeSettings, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the grant is checked again, since the settings screen
        // reports no grant itself. A valid pending request then moves on to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    handleStoragePermission(pendingRequestType, pendingTrackIndex);
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Without a TelephonyManager the device counts as having telephony; PHONE_TYPE_NONE
            // means no phone radio.
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private void handleStoragePermission(int audioType, int trackIndex) {
        // The request is recorded first so that the permission answer can resume it with the same
        // type and track.
        pendingRequestType = audioType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the prompt is asked for only after
            // the user confirms. The request code is the pending sound type, which
            // onRequestPermissionsResult maps back to the same sound.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio242298.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    audioType);
        } else {
            // Permission already held: sets the sound at once and clears the pending request.
            switch (audioType) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void setAsSound(int trackIndex, int settingsType) {
        String storage = Environment.getExternalStorageState();
        // External storage must be mounted. Live streams cannot be set, and a ringtone needs
        // telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the
        // RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(storage)) {
            AudioItem selected = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    selected = playlist.getItem(trackIndex);

                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(settingsType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony() == false) &&
                            (settingsType == RingtoneManager.TYPE_RINGTONE)) {
                        String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Radio242298.this, toastText, Toast.LENGTH_LONG).show();
                    } else {
                        Intent makeRingtone = new Intent(this, SetRingtoneService.class);
                        makeRingtone.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", selected);
                        makeRingtone.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        makeRingtone.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE",
                                settingsType);
                        startService(makeRingtone);
                    }
                } else {
                    String toastText = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                }
            } else {
                String toastText = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(settingsType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int soundType) {
        int resId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types used by setAsSound are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * item.detail fills the year slot. Title "Song" with artist "Band" and album "Live" gives
     * "Song (Band, Live)", and with only the album, "Song (Live)". A shareable item adds a space
     * and its URL. Without a title only the URL is used. A non-empty result goes through
     * listening_to; an empty one gives "".
     */
    private String describeItem(AudioItem item) {
        String shareBody = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0))
                    hasArtist = true;
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0))
                    hasAlbum = true;
                boolean hasYear = false;
                if ((year != null) && (year.length() > 0))
                    hasYear = true;

                // More examples: artist and year give "Song (Band, 1999)", all three give "Song
                // (Band, Live, 1999)", and only the year gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder extra = new StringBuilder();
                    extra.append(title);
                    extra.append(" (");
                    if (hasArtist) {
                        extra.append(artist);
                        if (hasAlbum) {
                            extra.append(", ");
                            extra.append(album);
                        }
                        if (hasYear) {
                            extra.append(", ");
                            extra.append(year);
                        }
                    } else if (hasAlbum) {
                        extra.append(album);
                        if (hasYear) {
                            extra.append(", ");
                            extra.append(year);
                        }
                    } else if (hasYear) {
                        extra.append(year);
                    }
                    extra.append(")");
                    title = extra.toString();
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                shareBody = title;
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    shareBody = item.uri;
                }
            }
        }
        // Wraps the text in listening_to, for example "Song (Live)" passed as its format argument.
        return shareBody.length() > 0 ? getString(R.string.listening_to, shareBody) : "";
    }

    private boolean isNewUrl(String newUrl) {
        boolean isNewBad = false;
        // A null URL is not new, so a live item without a URL shows the dialog with empty info
        // instead of fetching.
        if (newUrl != null) {
            if (newUrl.equals(lastBadUrl) == false)
                isNewBad = true;
        }
        return isNewBad;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        // Called from the info task callbacks. The task and pending item are cleared at once, and
        // the dialog work is posted to the UI thread.
        infoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes progress dialog 3 so that its next showDialog builds a new one.
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity and means no stream data. A
                    // non-empty song title is appended after a blank line under the station title.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        StringBuilder stringBuilder = new StringBuilder();
                        // The stream block lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line, using the metadata string
                        // resources.
                        stringBuilder.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        stringBuilder.append(newline);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        stringBuilder.append(newline);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        stringBuilder.append(newline);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        stringBuilder.append(newline);
                        stringBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = stringBuilder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                // A single Toast is reused, so quick toggles replace its text instead of queueing
                // several toasts.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    // Reconciles the cache state of every track with the files on storage and the current playback.
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Set by cacheConnection before execute; every field read in the background goes through
         * it.
         */
        Radio242298 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            AudioService player = owner.audioService;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // storageReadable holds the cache-enabled setting and storageWritable the
                // auto-download setting.
                boolean storageReadable = CachePrefs.isCacheEnabled();
                boolean storageWritable = CachePrefs.isAutoDownloadEnabled();
                if (player != null) {
                    boolean isCurrentPlaylist = currentPlaylist.matches(player.getPlaylist());
                    // The service's current item counts only when it plays this playlist;
                    // otherwise AudioItem.empty() stands in as the current item.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // An available entry whose file is gone, or whose cache is
                                // disabled, becomes unavailable. A DOWNLOADED entry that is not
                                // available becomes available if its file exists, and is otherwise
                                // reset to NONE.
                                if (cacheItem.available) {
                                    if (!(storageReadable && owner.isCachedFilePresent(cacheItem.path))) {
                                        owner.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && owner.isCachedFilePresent(cacheItem.path)) {
                                        owner.audioCacheService.setAvailable(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED entries of cacheable, non-live
                                // tracks start downloading. PLAYING or STREAMING entries that are
                                // not the current item become STOPPED.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only file availability is reconciled; play statuses
                    // stay as they are.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (storageReadable && owner.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && owner.isCachedFilePresent(cacheItem.path)) {
                                        owner.audioCacheService.setAvailable(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // changed tells onPostExecute whether the rows need a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean aResult) {
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && aResult && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
