/*
 * Drives a radio playlist screen: it shows tracks in a RecyclerView, hands the activity's Playlist
 * to a bound AudioService and mirrors that service's state into a play, pause and stop row through
 * local broadcasts. onStart binds the audio and cache services and registers three receivers;
 * onStop saves the list when it needs expansion, cancels the cache sync task, unbinds and
 * unregisters, so each start is paired with a stop. The list comes either straight from resource
 * arrays or from a playlist manager service that loads, expands and saves it and reports back by
 * broadcast. A per-row context menu fetches track info, sets ringtones after permission prompts,
 * shares, and downloads or deletes cached copies.
 */
package com.mivorio.dev666623.app848985;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the control ids and as the adapter's row-click and context-menu
 * listener, which is why refreshPlaylistView hands this activity to the adapter constructor more
 * than once.
 */
public class Radio242289 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ActivityHelper libraryHelper;
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and nulled in onDestroy. Until a connection arrives
     * it is null, so every use either checks it or sits behind isPlayingCurrentPlaylist, which
     * does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound turns true when the cache service connects; cacheBinding turns true when onStart
     * calls bindService and stays true until onStop, so together they stop onStart from binding a
     * second time.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Rebuilt each time the cache service connects and cancelled, with its reference dropped, in
     * onStop, so this field holds at most one task at a time.
     */
    private SyncTask syncTask;
    private View trackInfoView;
    /**
     * With the trackInfo strings below it holds the content of the track info dialog (id 2):
     * showTrackInfo fills them, onPrepareDialog renders them, and onSaveInstanceState writes them
     * out so a recreated activity can show the same dialog. This one is the dialog's vertical
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is parcelled under
     * "GettingTrackInfo" on save, and a restored value makes onCreate pass a zero max age to the
     * playlist load.
     */
    AudioItem pendingItem;
    /**
     * Task fetching metadata for pendingItem; cancelling the progress dialog or destroying the
     * activity calls cancel(true) on it and drops it.
     */
    MetadataTask currentTask;
    /**
     * A URL equal to this value skips the stream-metadata fetch in onPrepareDialog. volatile makes
     * a write from any thread visible to the main-thread read in isNewUrl.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources need the playlist manager to expand them. It gates saving in
     * onStop and reloading in onRestart, and survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification; whichever
     * of playerConnection or refreshPlaylistView first runs with both a list and a service
     * consumes and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while the refresh menu item did not exist yet;
     * startRefreshProgress clears it once the action view expands, and onCreateOptionsMenu replays
     * it.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the list
     * needs expansion and survives recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int appLabelId;
    /**
     * Remember a ringtone request across permission prompts: the type is the context-menu group (1
     * ringtone, 2 notification sound, 3 alarm sound) and the code is the track position. -1 in
     * either means nothing is pending.
     */
    private int pendingRequestType;
    private int pendingRequestCode;
    private PlayerType playerType;
    private Toast toast;
    /**
     * themeColor tints the control icons and text; activeThemeColor is themeColor passed through
     * ThemeUtils.tint with the toolbar theme. Both keep their constructor value until
     * applyThemeColor runs.
     */
    private int themeColor;
    private int activeThemeColor;
    /**
     * Same pair as the cache flags, for the audio service; playTrack also sets serviceBinding when
     * it binds while not bound.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Gate both the context-menu entries and their handlers. The constructor leaves the ringtone,
     * notification and alarm entries off and sharing on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Phase of the blink: a tick shows the time label when true, hides it when false, then flips
     * the value.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity,
     * which for an Activity is the main thread; metadata results reach the UI through it.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; stays -1 if no display is returned.
     */
    private int rotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * precedence over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Started by the Preparing, Stopped and Playing broadcasts; stopped on Paused, when a paused
     * service is found at connect or after a load, and in onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Self-rescheduling progress loop: each run posts the next one a second later only while the
     * service reports playing, so the loop ends by itself when playback stops.
     */
    private Runnable progressRunnable;

    static {
        Radio242289.firstRun = true;
        Radio242289.libraryHelper = new MivorioActivity.ActivityHelper();
    }

    /**
     * Sets the -1 sentinels and defaults, then builds the service connections and runnables as
     * inner objects that reach the activity's fields through Radio242289.this.
     */
    public Radio242289() {
        // -1 marks "not chosen yet". onCreate replaces it with the app label id the first
        // time.
        this.appLabelId = -1;
        this.pendingRequestType = -1;
        this.pendingRequestCode = -1;
        // Default only; onStart replaces it with the value from PodcastPreferences every time the
        // activity starts.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Starting colour; applyThemeColor replaces it when the toolbar theme attribute resolves
        // or a swatch colour arrives.
        this.themeColor = -536870913;
        this.activeThemeColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationSoundAllowed = false;
        this.alarmSoundAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrackIndex = -1;
        // On connect, takes the service from the binder, refreshes the control row, then
        // reconciles the activity's list with the service's and runs any pending auto-play once.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder and its service field is read through get();
                // if get() yields null, audioService stays null and the checks below skip the
                // playlist work.
                Radio242289.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
                Radio242289.this.serviceBound = true;
                Radio242289.this.updateNowPlaying();
                // A service paused on this list halts any blinking, so the time label stops
                // flashing while paused.
                if (Radio242289.this.audioService != null && Radio242289.this.isPlayingCurrentPlaylist() && Radio242289.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio242289.this.blinkTimer != null) {
                    Radio242289.this.blinkTimer.stop();
                }
                if (Radio242289.this.playlist != null && Radio242289.this.audioService != null) {
                    final Playlist servicePlaylist = Radio242289.this.audioService.getPlaylist();
                    // The service holds no list or an empty one: it adopts the activity's list
                    // without auto-play, so binding alone starts no sound.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio242289.this.audioService.setPlaylist(Radio242289.this.playlist);
                        Radio242289.this.audioService.playerType = 3;
                        Radio242289.this.audioService.setAutoPlay(false);
                    }
                    else if (Radio242289.this.playlist.matches(servicePlaylist)) {
                        Radio242289.this.playlist = servicePlaylist;
                        Radio242289.this.audioService.playerType = 3;
                        Radio242289.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio242289.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play may start only when nothing would be interrupted: the service is
                    // stopped, or paused on a different list. Example: paused on this same list
                    // gives false, so resuming is left to the user.
                    final boolean canAutoPlay = Radio242289.this.audioService.isStopped() || (Radio242289.this.audioService.isPaused() && !Radio242289.this.playlist.matches(Radio242289.this.audioService.getPlaylist()));
                    // An explicit index wins over autoPlayPending, and both are cleared even when
                    // playback is not allowed. Example: AutoPlayTrack 2 with a stopped service
                    // calls playTrack(2); with the service playing, nothing starts and the index
                    // still returns to -1.
                    if (Radio242289.this.autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            Radio242289.this.playTrack(Radio242289.this.autoPlayTrackIndex);
                        }
                        Radio242289.this.autoPlayTrackIndex = -1;
                        Radio242289.this.autoPlayPending = false;
                    }
                    else if (Radio242289.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Radio242289.this.playTrack(0);
                        }
                        Radio242289.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only serviceBound is cleared; audioService keeps its reference and
                // serviceBinding keeps its value, so onStart binds again only after onStop has
                // reset both flags, while playTrack, which checks serviceBound alone, can bind
                // sooner.
                Radio242289.this.serviceBound = false;
            }
        };
        // On connect, marks the cache bound, gives the cache service its two files, then starts a
        // SyncTask that reconciles cache entries with the list.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio242289.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                Radio242289.this.cacheBound = true;
                // Both calls run before the sync task is created, so the task queries a cache
                // service that has already been given these files.
                Radio242289.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio242289.this.audioCacheService.prefetchCache("Radio242289_cache.dat");
                // owner must be set before execute, because doInBackground reads the list and both
                // services through it.
                Radio242289.this.syncTask = new SyncTask();
                Radio242289.this.syncTask.owner = Radio242289.this;
                Radio242289.this.syncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio242289.this.cacheBound = false;
                // Only the bound flag and cacheHelper are reset on disconnect.
                Radio242289.this.cacheHelper = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick toggles the time label between VISIBLE and INVISIBLE.
                // INVISIBLE keeps the label's space in the layout, so the control row does not
                // shift while it blinks.
                if (Radio242289.this.timeCurrentView != null) {
                    // Trace from the initial false: the first tick sets INVISIBLE and flips to
                    // true, the second sets VISIBLE and flips back, so the label alternates on
                    // every tick.
                    if (Radio242289.this.blinkVisible) {
                        Radio242289.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio242289.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio242289.this.blinkVisible = !Radio242289.this.blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (Radio242289.this.audioService != null) {
                    if (Radio242289.this.seekBar != null) {
                        int position = Radio242289.this.audioService.getPosition();
                        // getPosition returns -1 when there is no position; the label then shows
                        // 0:00 instead of a formatted time, while the seek bar gets the raw value.
                        if (position != -1) {
                            Radio242289.this.seekBar.setProgress(position);
                            Radio242289.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio242289.this.seekBar.setProgress(position);
                            Radio242289.this.setTimeText("0:00");
                        }
                        // Reposting only while playing ends the loop on pause or stop; a later
                        // Playing broadcast restarts it through updateNowPlaying.
                        if (Radio242289.this.audioService.isPlaying()) {
                            Radio242289.this.seekBar.postDelayed(Radio242289.this.progressRunnable, 1000L);
                        }
                    }
                    else {
                        // Without a seek bar only the label is updated, and the repost goes
                        // through the label view instead.
                        int position = Radio242289.this.audioService.getPosition();
                        if (position != -1) {
                            Radio242289.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio242289.this.setTimeText("0:00");
                        }
                        if (Radio242289.this.audioService.isPlaying()) {
                            Radio242289.this.timeCurrentView.postDelayed(Radio242289.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio242289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio242289.libraryHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The result code
     * is not consulted; canWriteSettings is read again, and a grant resumes the remembered
     * ringtone request while a refusal clears it. Every code still reaches super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int n, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestCode != -1) {
                    this.startSetRingtone(this.pendingRequestType, this.pendingRequestCode);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, n, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on view id, so one method handles the play, pause, stop, previous and next ids as
     * well as the shuffle and repeat indicators.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the activity's list to the service and sends a PLAY intent with the list's
        // current index, or 0 without a list. Going through startService keeps the service running
        // as a started service beyond this activity's binding.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventPrefix();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list it steps itself; otherwise only the local cursor
            // moves and the rows redraw, so nothing starts playing. With no list a toast reports
            // it.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous; the local advance uses MANUAL mode.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; getShuffleMode reads the local list first, then the
            // service, then falls back to SEQUENTIAL.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a list the mode counts as
            // OFF, so the first tap selects ONE_TRACK.
            switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Context menu items carry the track position as item id and the action as group id, as added
     * in onCreateItemContextMenu. An id of -1 has no position and goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Track info: stores the item and shows progress dialog 3; onPrepareDialog then starts
            // the fetch for pendingItem.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Ringtone: with settings write access the request goes ahead at once; otherwise
            // requestWriteSettings remembers it and onActivityResult resumes it when the settings
            // screen returns. Groups 2 and 3 follow the same path.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.startSetRingtone(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.startSetRingtone(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.startSetRingtone(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            // Share: builds a plain-text SEND intent from the track's text; with no list or no
            // item a toast is shown and nothing is sent.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.getNowPlayingText(item);
                            // When the track yields no text, the share message falls back to the
                            // "listening to" string filled with the app name.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ThemeColors.nameFor(this, this.appLabelId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download and play: only cacheable, non-live items qualify. The PLAY intent for the
            // audio service is wrapped in a PendingIntent and handed over with the download
            // request, together with a second PendingIntent that loads the saved playlist file.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator;
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same one and keep the first extras.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242289_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio242289_PlaylistManager.createLoadIntent(this, "Radio242289_playlist.json");
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent starts the service with the URI, the autoplay flag and the
                        // PendingIntent as extras.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, pendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(downloadIntent);
                        }
                        getEventPrefix();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Download only: the same eligibility check as group 11, with autoplay off on the
            // intent route.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent route for it here.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause, like stop below, acts only when the row is the current track of the list the
            // service is playing; any other row is ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }
            // Reset progress: for the current track the service is stopped first, then the cached
            // progress for the row's URI is set to 0. For other rows only the progress is reset,
            // which needs a bound cache service. Either change redraws the rows.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete the cached copy, directly through a bound cache service or else by a DELETE
            // intent. The break inside the if leaves the switch, so both paths return true.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                break;
            }
            // Unknown groups go to super; every handled group returns true even when its checks
            // skipped the action.
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Order matters: the control stub is inflated before buttons are looked up, the recycler is
     * ready before any list is shown, and saved state is restored before choosing how to load the
     * list, because the restored flags change that choice.
     */
    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio242289_activity_title);
        // Inflating keeps the layout's own root id, because the inflated id is set to -1
        // (View.NO_ID). If nothing inflates, the stub is hidden with GONE.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // These lookups run after the stub has been inflated, so buttons inside the inflated
        // layout can be found.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        if (this.appLabelId == -1) {
            this.appLabelId = ThemeColors.appLabelRes(this);
        }
        boolean hasPendingTrackInfo = false;
        // Keys match onSaveInstanceState. A restored pendingItem means a track info fetch was
        // under way, which later forces a zero max age on the playlist load.
        if (state != null) {
            this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = state.getString("LastBad7Html");
            this.pendingItem = state.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasPendingTrackInfo = true;
            }
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            this.statusText = state.getString("StatusText");
            // The restored title is pushed to the view right away so the control row is not blank
            // until the service reports.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = state.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh start that did not come from the notification, so recreation
        // after rotation or a tap on the notification does not start track 0 again.
        this.autoPlayPending = (state == null && !fromNotification);
        // With the playlist manager idle, this activity picks the route: an expandable list is
        // loaded from its saved file, any other list is built at once from resources.
        if (!Radio242289_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242289_track_types, R.array.Radio242289_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; with track info showing or
                // pending, 0 is passed instead.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || hasPendingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Built synchronously from the four resource arrays, with shuffle taken from the
                // current mode and repeat off, then shown immediately.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageName = "Radio242289/radio_playlist_848985_666623_242289";
                final Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Radio242289_track_files, R.array.Radio242289_track_titles, R.array.Radio242289_track_descriptions, R.array.Radio242289_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, so its result will arrive by broadcast. Only a fresh
            // start recomputes the flags; a restored state keeps the saved ones. A running
            // expansion shows the spinner.
            if (state == null) {
                final boolean fileExpandable = Playlist.needsExpansion(this, R.array.Radio242289_track_types, R.array.Radio242289_track_files);
                this.playlistExpandable = fileExpandable;
                this.needRefresh = fileExpandable;
            }
            if (Radio242289_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // 3 is the platform's music stream, so the hardware volume keys adjust music volume on
        // this screen.
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; a null display leaves rotation at -1.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to resolve the colour from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 shows the collected track info, 3 is the indeterminate progress dialog
     * shown while fetching it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. OK and cancel both clear
                // showingTrackInfo, so a recreated activity does not reopen the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Radio242289.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio242289.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removeDialog discards this dialog, so the next
                // showDialog(3) builds a fresh one through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Radio242289.this.currentTask != null) {
                            Radio242289.this.currentTask.cancel(true);
                            Radio242289.this.currentTask = null;
                            Radio242289.this.pendingItem = null;
                            Radio242289.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is forced into the toolbar (2 is the platform's always-show flag) or removed.
     * The refresh item stays only when needRefresh is set, and a spinner request made before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running fetch and drops references first, then stops the blink timer so no
     * further tick touches the label of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean contentHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                contentHandled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can restore it once
                // the expanded list arrives.
                this.savePosition();
                this.startPlaylistExpand();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                contentHandled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    contentHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    contentHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    contentHandled = true;
                }
                break;
            }
            case R.id.share: {
                String s = "";
                // Prefers the service's now-playing text. Example: text "Song" and a shareable URI
                // "U" give the listening_to string for "Song", a space, then "U". Without a
                // service track the local current item is used; if both yield nothing, the app
                // name fills listening_to.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is skipped so it never becomes the shared title.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = this.getString(R.string.listening_to, ThemeColors.nameFor(this, this.appLabelId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                contentHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                contentHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                contentHandled = true;
                break;
            }
            // Stop from the menu is sent whichever list the service is on, unlike the row-level
            // stop.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                contentHandled = true;
                break;
            }
            default: {
                break;
            }
        }
        // Unhandled ids, including repeat entries tapped with no list, fall through to super.
        if (!contentHandled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saving the scroll position here lets a later refreshPlaylistView, even in a new instance,
     * return to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 3, picks a fetch by item kind: live streams get MetadataTask2, assets get
     * AssetInfoTask on an opened file descriptor, anything else gets StreamInfoTask on the URI.
     * For dialog 2, fills the view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                // A local copy is taken because showTrackInfo and the error path reset the field,
                // while the callbacks still need the item.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Live streams are queried for stream metadata unless the URL equals
                    // lastBadUrl. In that case the dialog is shown at once with empty info.
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isNewUrl(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final MetadataTask2 streamMetadataTask = new MetadataTask2(new Radio242289$15(this, pendingItem));
                            this.currentTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[] { pendingItem.uri });
                        }
                        else {
                            this.showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    }
                    else {
                        this.pendingItem = pendingItem;
                        final InfoCallback onResult = new Radio242289$16(this, pendingItem);
                        // Asset paths are relative to the list's folder. Example: folder "radio"
                        // and URI "a.mp3" open "radio/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        if (pendingItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(onResult);
                            this.currentTask = assetInfoTask;
                            try {
                                final String url = pendingItem.uri;
                                final String folder = this.playlist != null ? this.playlist.folder : null;
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                                return;
                            }
                            catch (IOException ex) {
                                // On a failed open the task and item are cleared and the follow-up
                                // is posted to the handler, so it runs after onPrepareDialog has
                                // returned.
                                ex.printStackTrace();
                                this.currentTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Radio242289$17(this, pendingItem));
                                }
                                return;
                            }
                        }
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(onResult);
                        this.currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                    }
                }
                else if (this.handler != null) {
                    // With no item to fetch, the follow-up is posted to the handler rather than
                    // run inside onPrepareDialog.
                    this.handler.post(new Radio242289$18(this));
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // The title row always gets text: the stored title or the no-title string.
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                // An empty title shows the "no title" string. For every other field, an empty
                // value hides its heading, line and text with GONE instead of showing a blank
                // row.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the description has its
                    // height; trackInfoScrollY is 0 for a newly shown dialog and the saved offset
                    // after recreation.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio242289.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestPermissions was called with the pending type as request code, so codes 1 to 3 are
     * ringtone requests, mapped to ringtone types 1, 2 and 4. An empty or denied result does
     * nothing. The pending fields are cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array can arrive when the request is interrupted; 0 is
                // PERMISSION_GRANTED.
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    break;
                }
                this.setRingtone(this.pendingRequestCode, 1);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    break;
                }
                this.setRingtone(this.pendingRequestCode, 2);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    break;
                }
                this.setRingtone(this.pendingRequestCode, 4);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The request at pendingRequestCode was already used above, so clearing here keeps a later
        // callback from acting on it again.
        this.pendingRequestType = -1;
        this.pendingRequestCode = -1;
    }

    /**
     * Only expandable lists are refreshed on restart, after resuming AdManager: an EXPANDED status
     * runs expansion again, SAVED reloads with a one-day max age, and any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio242289_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every restorable field. The dialog scroll offset is read from the live view only
     * while the track info dialog is showing; otherwise no scroll key is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // Written even when null, so a restored activity gets null back rather than an older
        // value.
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the three local
     * receivers, then refreshes the control row. Each step is guarded so a repeated onStart
     * without onStop does nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            // Flag 1 is BIND_AUTO_CREATE, which creates the service if it is not running; the
            // connection callback arrives later on the main thread.
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent within this process
        // reach them.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Uses whatever audioService reference is held; before the first connection it is null and
        // nothing changes.
        this.updateNowPlaying();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding. Services are unbound only when bound or binding, since unbinding a connection
     * that was never bound throws IllegalArgumentException.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio242289_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelling makes the task end in onCancelled instead of onPostExecute, so no redraw
        // follows after the activity has stopped.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next updateNowPlaying look the title up again and
        // rewrite it, since it sets the title only while trackTitleView is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A background of -1 means no swatch colour, so the control row keeps its background. The
     * theme colour is always passed on; -1 there makes applyThemeColor resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int themeColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action that
     * onContextItemSelected dispatches on. Invalid positions get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as isCellular reports.
            if (this.ringtoneAllowed && this.isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog, fills
     * the trackInfo fields and shows dialog 2. Artist, album and year are emptied, so their rows
     * hide.
     */
    void showTrackInfo(final AudioItem pendingItem, final StreamInfo streamInfo) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio242289.this.removeDialog(3);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Jazz" and song title "Tune" give "Jazz", two line
                        // separators, then "Tune"; an empty song title leaves just "Jazz".
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio242289.this.trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            Radio242289.this.trackInfoTitle = pendingItem.title;
                        }
                        String shoutcast;
                        // A non-zero online value selects the online string; the listener counts,
                        // peak, maximum and bitrate follow on separate lines, each formatted from
                        // its own resource string.
                        if (streamInfo.online != 0) {
                            shoutcast = Radio242289.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            shoutcast = Radio242289.this.getString(R.string.metadata_status_offline);
                        }
                        Radio242289.this.trackInfoShoutcast = shoutcast + lineSeparator
                                + Radio242289.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator
                                + Radio242289.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator
                                + Radio242289.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator
                                + Radio242289.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    else {
                        Radio242289.this.trackInfoTitle = pendingItem.title;
                        Radio242289.this.trackInfoShoutcast = "";
                    }
                    Radio242289.this.trackInfoArtist = "";
                    Radio242289.this.trackInfoAlbum = "";
                    Radio242289.this.trackInfoYear = "";
                    Radio242289.this.trackInfoDescription = pendingItem.description;
                    Radio242289.this.trackInfoScrollY = 0;
                    Radio242289.this.showingTrackInfo = true;
                    Radio242289.this.showDialog(2);
                    Radio242289.this.isNewUrl(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Yields "radio_event": "Radio" lowercased plus the suffix.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    private String getNowPlayingText(final AudioItem audioItem) {
        // Example: title "Song", artist "A", year "C" and url "U" give "Song (A, C) U",
        // placed into the listening_to string. With no title, only the url is used.
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with commas in artist, album, year order, skipping empty ones.
                // Example: artist "A" and year "C" with no album give "Song (A, C)"; an album "B"
                // alone gives "Song (B)"; none of the three adds no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // The URI is appended only when the item reports it as shareable.
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else {
                // With no title the URI is used whether shareable or not; with neither, the method
                // returns an empty string rather than a listening_to text.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Example: with lastBadUrl "u1", "u1" gives false and "u2" gives true; a null URL always gives
     * false, so it never starts a fetch.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Called from SyncTask's background thread, so the file check runs off the main thread. The
     * cache path is mapped through getCachedPath before testing existence; an unbound cache
     * service or an empty path gives false.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    // Brings the newly loaded playlist in line with the one the audio service is playing.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // When the service's list is a different object that does not match, the method returns
        // and the service keeps its own list. A matching list has the current track carried over
        // first. If the service has no list, the new list is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item there is the one playing;
                    // otherwise the playing item is looked up in the new list, first as an item,
                    // then by URI. Example: the playing item moved from 4 to 6 gives index 6; not
                    // found gives -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The list travels through a static slot on the manager rather than in the intent, so it must
     * be set before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.action.SAVE", null, this, Radio242289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242289_playlist.json");
        Radio242289_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its list, restores the scroll from
     * "listIndex", then runs a pending auto-play when the service is bound.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio242289));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private file, the one savePosition writes; with no
        // stored key the list scrolls to row 0.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A pending auto-play runs only when the service is stopped, or is paused on a
            // different list. The index is cleared either way, so it is never tried twice.
            if (this.autoPlayTrackIndex >= 0) {
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                // With nothing pending the method returns here.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }

    }

    /**
     * A named file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
     * file getPreferences returns.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", 0);
    }

    /**
     * Priority: the local list's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row and, with a list, its player state name and current
     * index; commit writes synchronously before returning.
     */
    private void savePosition() {
        if (this.layoutManager == null) {
            return;
        }
        int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible; 0 is stored instead.
        if (first == -1) {
            first = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", first);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playerState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * Compares with matches, not identity, so an equivalent list loaded again still counts; false
     * without a service or a list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean b = false;
        if (this.audioService != null) {
            b = (this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()));
        }
        return b;
    }

    /**
     * A null telephony manager counts as cellular; phone type 0 (PHONE_TYPE_NONE) means no voice
     * radio and gives false.
     */
    private boolean isCellular() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * If the refresh item exists the spinner expands and the request is consumed; if not,
     * refreshInProgress stays true for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        this.refreshInProgress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshInProgress = false;
        }
    }

    /**
     * Always clears the request, even when no item exists to collapse.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Acts only when the service is playing this list. The title is written only if trackTitleView
     * is null, which playTrack and onStop arrange. The time label gets the position or 0:00, a
     * progress loop starts while playing, and the buttons follow.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                // The loop is started through the label view, which setTimeText has just looked
                // up.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while playing and the service is on this list, and one of the
     * two is always GONE. Example: playing on another list shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The label is looked up on first use; if the layout has none, the text is dropped.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is absent, so onSaveInstanceState keeps the latest
     * title.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Moves the local cursor first so the service receives the list already at this index. Playing
     * needs an adapter row at that position and a service; trackTitleView is nulled so
     * updateNowPlaying rewrites the title.
     */
    private void playTrack(final int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(track) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", track);
            this.startService(intent);
            this.trackTitleView = null;
            // After a disconnect audioService can still be set while serviceBound is false;
            // binding with the same intent then lets playerConnection refresh the row instead of
            // updateNowPlaying here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateNowPlaying();
        }
    }

    /**
     * Asks the manager to load the saved file no older than maxAgeMillis; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.action.LOAD", null, this, Radio242289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242289_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Parks an empty template list in the manager's static slot, passes the four resource array
     * ids and asks for a save after expanding, so PLAYLIST_EXPANDED needs no save of its own. The
     * spinner starts now and stops on PLAYLIST_EXPANDED or an expansion error.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio242289_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageName = "Radio242289/radio_playlist_848985_666623_242289";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerName = this.getClass().getName();
        Radio242289_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242289_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242289_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242289_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242289_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242289_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Accepts only ringtone types 1, 2 and 4; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int nameResId;
        switch (type) {
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(nameResId);
    }

    /**
     * Checks run in order: external storage mounted, a list, a valid index, not a live stream, and
     * for the ringtone type a phone radio. The first failure shows a toast; otherwise
     * SetRingtoneService gets the item, folder and type.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isCellular() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 writing system settings needed no runtime grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Remembers the request, then asks the user. OK (-1) opens the system write-settings screen
     * for this package with request code 50; cancel (-2), back or any other button clears the
     * request.
     */
    private void requestWriteSettings(final int pendingRequestType, final int pendingRequestCode) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestCode = pendingRequestCode;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                        Radio242289.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Radio242289.this.pendingRequestType = -1;
                        Radio242289.this.pendingRequestCode = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Radio242289.this.pendingRequestType = -1;
                Radio242289.this.pendingRequestCode = -1;
            }
        });
    }

    /**
     * Remembers the request, then needs storage write permission. Without it, a rationale dialog
     * or a direct request uses the type as request code and onRequestPermissionsResult finishes
     * the job. With it, groups 1, 2 and 3 map to ringtone types 1, 2 and 4 and the request is
     * cleared.
     */
    private void startSetRingtone(final int requestType, final int pendingRequestCode) {
        this.pendingRequestType = requestType;
        this.pendingRequestCode = pendingRequestCode;
        // 0 is PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio242289.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio242289.this.pendingRequestType);
                                return;
                            }
                            case -2:
                            default: {
                                Radio242289.this.pendingRequestType = -1;
                                Radio242289.this.pendingRequestCode = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio242289.this.pendingRequestType = -1;
                        Radio242289.this.pendingRequestCode = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            }
            // Returning here keeps the pending fields for the permission callback.
            return;
        }
        switch (requestType) {
            case 1: {
                this.setRingtone(pendingRequestCode, 1);
                break;
            }
            case 2: {
                this.setRingtone(pendingRequestCode, 2);
                break;
            }
            case 3: {
                this.setRingtone(pendingRequestCode, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingRequestCode = -1;
    }

    /**
     * The same click listener backs both buttons and tells them apart by which.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast instance is reused, so a new message updates its text instead of building another
     * toast; null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Writes the mode to the local list and to the service's list, which may be the same object,
     * and persists it under PLAYLIST_MODE. Menu callers pass null for no toast; the indicator
     * passes a message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The service gets the mode through its setter, the local list's field is set directly, and
     * the name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * -1 resolves the colour from the toolbar theme attribute; an unresolved attribute (0) keeps
     * the current themeColor. activeThemeColor is derived afterwards, while the views below are
     * tinted with themeColor.
     */
    private void applyThemeColor(final int color) {
        if (color == -1) {
            final int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                this.themeColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeRef));
            }
        }
        else {
            this.themeColor = color;
        }
        this.activeThemeColor = this.themeColor;
        final int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            this.activeThemeColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeRef), this.themeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list, so another
     * list's events do not overwrite this control row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio242289.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState exactly; a null or unknown name
                // throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, resets to 0:00 and blinks the label, with
                    // the title taken from the service.
                    case Preparing: {
                        if (Radio242289.this.audioService != null) {
                            Radio242289.this.setTrackTitle(Radio242289.this.audioService.getNowPlayingText());
                        }
                        Radio242289.this.updatePlayPauseButtons(true);
                        if ((Radio242289.this.blinkTimer != null) && (Radio242289.this.timeCurrentView != null)) {
                            Radio242289.this.blinkTimer.start();
                            Radio242289.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio242289.this.seekBar != null) {
                            Radio242289.this.seekBar.setProgress(0);
                        }
                        Radio242289.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the seek bar, label and buttons and blinks the label; the
                    // title is cleared unless it is the no_track placeholder.
                    case Stopped: {
                        if (Radio242289.this.seekBar == null) {
                            Radio242289.this.seekBar = (SeekBar) Radio242289.this.findViewById(R.id.seekbar);
                        }
                        if (Radio242289.this.seekBar != null) {
                            Radio242289.this.seekBar.setProgress(0);
                        }
                        Radio242289.this.setTimeText("0:00");
                        Radio242289.this.updatePlayPauseButtons(false);
                        if ((Radio242289.this.blinkTimer != null) && (Radio242289.this.timeCurrentView != null)) {
                            Radio242289.this.blinkTimer.start();
                            Radio242289.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((Radio242289.this.statusText != null) && (!Radio242289.this.statusText.equals(Radio242289.this.getString(R.string.no_track)))) {
                            Radio242289.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio242289.this.updateNowPlaying();
                        Radio242289.this.updatePlayPauseButtons(true);
                        if ((Radio242289.this.blinkTimer != null) && (Radio242289.this.timeCurrentView != null)) {
                            Radio242289.this.blinkTimer.start();
                            Radio242289.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused stops the blink, leaving the label in whichever visibility the last
                    // tick set.
                    case Paused: {
                        Radio242289.this.updatePlayPauseButtons(false);
                        if (Radio242289.this.blinkTimer != null) {
                            Radio242289.this.blinkTimer.stop();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so they rebind against the new state.
                RecyclerView.Adapter adapter = Radio242289.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio242289.this.seekBar != null) {
                    // A missing position extra counts as 0, formatted through TimeFormatter.
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    Radio242289.this.seekBar.setProgress(position);
                    Radio242289.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    Radio242289.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped clears the title instead, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = Radio242289.this.getString(R.string.no_track);
                }
                else if (Radio242289.this.audioService != null && Radio242289.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio242289.this.statusText != null && !Radio242289.this.statusText.equals(Radio242289.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio242289.this.setTrackTitle(text);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot; without a message the title stays as it
                // was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio242289.this.setTrackTitle(errorMessage);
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

    /**
     * Reacts to the playlist manager: loaded or expanded lists replace the activity's list, a
     * missing saved list starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean sameAs = false;
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameAs is computed before the list is replaced, so it compares against the
                // previous list; a service with no list counts as the same.
                if (Radio242289.this.audioService != null
                        && (Radio242289.this.audioService.getPlaylist() == null || Radio242289.this.audioService.getPlaylist().matches(Radio242289.this.playlist))) {
                    sameAs = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio242289.this.getShuffleMode();
                Playlist playlist = Radio242289_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    return;
                }
                // The loaded list gets repeat off and the current shuffle mode, is synced with the
                // service and shown, then written back through savePlaylist.
                Radio242289.this.playlist = playlist;
                Radio242289.this.playlist.repeatMode = repeatMode;
                Radio242289.this.playlist.shuffleMode = shuffleMode;
                Radio242289.this.syncPlaylistWithService(Radio242289.this.playlist);
                Radio242289.this.refreshPlaylistView();
                Radio242289.this.savePlaylist();
                if (sameAs) {
                    Radio242289.this.audioService.setPlaylist(Radio242289.this.playlist);
                    Radio242289.this.audioService.playerType = 3;
                }
                Radio242289.this.updateNowPlaying();
                if ((Radio242289.this.audioService != null) && (Radio242289.this.isPlayingCurrentPlaylist()) && (Radio242289.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (Radio242289.this.blinkTimer != null) {
                        Radio242289.this.blinkTimer.stop();
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources.
                Radio242289.this.startPlaylistExpand();

            } else if ("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as the loaded case without the save, since startPlaylistExpand
                // asked the manager to save after expanding; the spinner stops even when no list
                // came back.
                if (Radio242289.this.audioService != null
                        && (Radio242289.this.audioService.getPlaylist() == null || Radio242289.this.audioService.getPlaylist().matches(Radio242289.this.playlist))) {
                    sameAs = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio242289.this.getShuffleMode();
                Playlist playlist = Radio242289_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio242289.this.playlist = playlist;
                    Radio242289.this.playlist.repeatMode = repeatMode;
                    Radio242289.this.playlist.shuffleMode = shuffleMode;
                    Radio242289.this.syncPlaylistWithService(Radio242289.this.playlist);
                    Radio242289.this.refreshPlaylistView();
                    if (sameAs) {
                        Radio242289.this.audioService.setPlaylist(Radio242289.this.playlist);
                        Radio242289.this.audioService.playerType = 3;
                    }
                }
                Radio242289.this.stopRefreshProgress();
            } else if ("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.Radio242289.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error changes the screen, by stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Radio242289.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URI entries with the files on disk
     * and with the service's playback. It returns a Boolean saying whether any entry changed, and
     * onPostExecute redraws rows only then.
     */
    final class SyncTask extends AsyncTask {
        Radio242289 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The list and service are read once at the start; the cache service is read through
            // owner on every use.
            Playlist playlist = this.owner.playlist;
            AudioService service = this.owner.audioService;
            boolean changed = false;
            // With no list or no cache service the result is false.
            if (playlist != null && this.owner.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (service != null) {
                    // When the service plays another list, an empty item stands in for its current
                    // one, so the isSameAs test below is made against that empty item.
                    boolean sameList = playlist.matches(service.getPlaylist());
                    AudioItem currentItem = sameList ? service.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.owner.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                            // An available entry whose file is gone or whose cache is disabled
                            // becomes unavailable; a DOWNLOADED entry not marked available becomes
                            // available if its file exists, else its status drops to NONE.
                            // Example: cache disabled and entry available gives setAvailable(url,
                            // false).
                            if (cacheItem.available) {
                                if (!(cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.path))) {
                                    this.owner.audioCacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.path)) {
                                    this.owner.audioCacheService.setAvailable(url, true);
                                } else {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only with auto-download on and a
                            // cacheable, non-live item. A PLAYING or STREAMING entry that is not
                            // the service's current track becomes STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.owner.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing and PAUSED
                        // when paused; a stopped service leaves it untouched, and the continue
                        // skips marking a change.
                        if (sameList && isCurrent) {
                            CacheItem.CacheState status;
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!service.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheState.PAUSED;
                            }
                            this.owner.audioCacheService.setStatus(url, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback statuses are left
                    // alone.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (!this.owner.audioCacheService.isTracked(url)) {
                            continue;
                        }
                        CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                        if (cacheItem.available) {
                            if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.path)) {
                                continue;
                            }
                            this.owner.audioCacheService.setAvailable(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && this.owner.isCachedFileAvailable(cacheItem.path)) {
                                this.owner.audioCacheService.setAvailable(url, true);
                            } else {
                                this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw when cancelled or unchanged; the recycler check covers an owner whose view
            // is gone.
            if (!isCancelled() && changed.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
