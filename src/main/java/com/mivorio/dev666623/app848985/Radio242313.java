/*
 * Shows a radio playlist and controls its playback through a bound audio service. The playlist is
 * built straight from resource arrays, or it is loaded and expanded by a playlist manager service
 * that reports back by local broadcast. Receivers registered in onStart and removed in onStop keep
 * the title, time text, seek bar, play/pause buttons and list rows in step with playback, and they
 * act only while the service plays a playlist that matches this one. Once the cache service binds,
 * a background task brings each track's cache state up to date. Context menu entries lead to the
 * track info dialogs (progress dialog 3, then info dialog 2), sharing, downloads, and setting a
 * track as a ringtone or sound behind write-settings and storage permission checks.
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

public class Radio242313 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Playback type
    private PlayerType streamMode = PlayerType.STREAM;

    // Misc controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; blinkTimer toggles its visibility while playback is paused.
     */
    private TextView timeCurrentView;
    /**
     * Cached lazily by setTrackTitle; onStop and playTrackAt set it back to null, so the next
     * title update looks the view up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then. Kept across recreation in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set to true when the playlist
     * has to be expanded by the manager service.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is created, and also when the refresh item has been removed;
     * both spinner methods check for that.
     */
    private MenuItem refreshMenuItem;

    // Theme and color info
    int appLabelId = -1;
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares it; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    // Playlist
    private boolean playlistIsExpandable;
    /**
     * The playlist shown in the list. It is replaced by the service's own instance when the two
     * match, so index and mode changes then reach both at once.
     */
    private Playlist playlist;

    // Permission handling
    private int pendingPermissionType = -1; // -1 = none, or 1 ringtone, 2 notification sound, 3 alarm sound
    private int pendingPermissionIndex = -1; // Index in playlist

    // Other services, utilities, and receivers
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and the next disconnect or unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind twice while a connection is still pending;
     * onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindingRequested = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingCacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Holds the result of bindService, so onStop unbinds even when no connection has been made
     * yet.
     */
    private boolean cacheBindingRequested;

    // Dialog-related
    AudioItem pendingItem; // Track whose info has yet to be shown to the user
    /**
     * True while dialog 2 is meant to be on screen; its OK button and its cancel listener clear
     * it. Saved so a recreated activity can decide how to load the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The task fetching info for pendingItem; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Written by TrackInfoResultListener.onError for error codes -1 and -3, and saved in the
     * instance state.
     */
    volatile String lastBadUrl; // Metadata is not requested again for this URL
    /**
     * Values shown by dialog 2; a null or empty value hides that row, and an empty title shows a
     * placeholder text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and restored by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    // Colors
    private int primaryColor = -536870913;
    /**
     * Starts as primaryColor and is then tinted from the toolbar theme when that theme resolves.
     */
    private int secondaryColor = -536870913;

    // User features
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item stays in the action bar with an icon; when false it is removed from
     * the menu.
     */
    private boolean shareInActionBar = true;

    // Misc
    private boolean autoStartPending; // Auto start was requested but not yet done
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is used by whichever
     * of onServiceConnected or refreshList first runs with both a playlist and a bound service,
     * and then reset.
     */
    private int autoPlayIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Flips on every blink tick, so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that builds it; used to post dialog work so it runs
     * after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state and
     * compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Started by cacheConnection after binding and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Background color last taken from onToolbarSwatchReady and applied to the controls bar.
     */
    private int toolbarColor;

    /**
     * Blinks the time text while paused: the Paused state and a paused service found on connection
     * start it, and Preparing, Stopped, Playing and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view may not have been looked up yet, in which case the tick does nothing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and time text once a second while playing */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a bound service there is no position to show, and the loop ends here.
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the text falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    // The -1 still goes to the seek bar; only the text is replaced.
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // It reposts itself only while the service is playing, so a pause or stop ends the
                // loop after one last update.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                return;
            }
            // When no seek bar is present only the time text is updated, and the loop is reposted
            // on the time view.
            int position = audioService.getPosition();
            if (position != -1) setTimeText(TimeFormatter.format(position));
            else setTimeText("0:00");
            if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // audioService can still be null after this read, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Brings the title, time and buttons up to date before the playlist handover below.
            updateNowPlaying();
            if (audioService != null  &&  isPlayingThisPlaylist()) {
                // A service already paused on this playlist resumes the blinking time display.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // Now that we are bound to the service, use the current playlist,
            // if there is a compatible playlist already in progress.
            if (playlist == null  ||  audioService == null) return;
            // The service may already hold a playlist from an earlier session.
            Playlist current = audioService.getPlaylist();
            if (current != null  &&  current.size() != 0) {
                // The audio service is already using a playlist with tracks in it
                if (playlist.matches(current)) {
                    playlist = current;
                    // The same player type 3 goes with every playback intent this activity sends.
                    audioService.playerType = 3;
                    // Auto play is switched off on every handover; the activity starts tracks
                    // itself below.
                    audioService.setAutoPlay(false);

                    // Notify the list view of this refresh
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
            }
            else {
                // Hand our playlist to the audio service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // Auto play may start a track only if the service is stopped or paused on another
            // playlist. Example: paused on a different playlist gives true, paused on this one
            // gives false, so a paused session here is not restarted.
            boolean canAutoPlay = audioService.isStopped()  ||  (audioService.isPaused()  &&  !playlist.matches(audioService.getPlaylist()));
            // If a particular track was requested, play it now
            if (autoPlayIndex >= 0) {
                if (canAutoPlay) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoStartPending = false;
            }

            else if (autoStartPending) {
                if (canAutoPlay) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We bound to the audio cache service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // The cache service is told which file names to use before the cache task reads it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242313_cache.dat");
            // The task reads audioCacheService, so it can start only once the cache service is
            // bound.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Radio242313.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // A lost connection also drops any cache task kept waiting for it.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Register to receive audio cache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Register to receive audio broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // Every broadcast, errors included, is ignored while the service plays another
            // playlist or while no playlist or service is present.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The state arrives by name; Enum.valueOf throws for a null or unknown name.
                String newStateStr = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateStr);
                switch (newState) {
                    // A new track is being prepared: the title is shown, the pause button too,
                    // blinking stops and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null  &&  timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null  &&  timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop, but keeps a no_track message already on
                        // screen.
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null  &&  timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Only here does the blinking start; the other states stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The same position extra is applied to both the seek bar and the time text.
                    int newPos = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setTimeText(TimeFormatter.format(newPos));
                }
                else {
                    int newPos = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPos));
                }
            }

            else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String newText = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track message. Otherwise, while the service
                // is stopped and the title shows something other than no_track, the text is
                // blanked to match the stop handling above.
                if (newText == null  ||  newText.length() == 0) newText = getString(R.string.no_track);
                else if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped
                              &&  statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            }

            else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }

            else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the track title; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * Register to receive ringtone broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }

            else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Register to receive playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist is replaced, so the service is compared with the
                // old list. Example: a service with no playlist, or one matching the old list,
                // gets the loaded list.
                boolean syncWithAudioService = (audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().matches(playlist)));
                // Repeat is forced to OFF, and shuffle is read before the swap, so the old
                // playlist's shuffle mode carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the result over through static state, not through the intent.
                Playlist synced = Radio242313_PlaylistManager.getCurrentPlaylist();
                if (synced != null) {
                    playlist = synced;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lines the new list up with the service's current track before the list view
                    // is redrawn.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A freshly loaded playlist is saved back through the manager straight away.
                    savePlaylist();
                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service already paused on this playlist makes the time text blink again.
                    if (audioService != null  &&  isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Expand the playlist again
                refreshPlaylist();
            }

            else if ("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same sync as for a load, but no save, and the spinner below is stopped even when
                // no playlist came back.
                boolean syncWithAudioService = (audioService != null  &&  (audioService.getPlaylist() == null  ||  audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist synced = Radio242313_PlaylistManager.getCurrentPlaylist();
                if (synced != null) {
                    playlist = synced;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (syncWithAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner(); // We are also done getting the playlist
            }

            else if ("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Don't have to do anything per se
            }

            else if ("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The error kind arrives as a PlaylistStatus name; valueOf throws on an unknown
                // name.
                String statusStr = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Only an expansion error ends the refresh spinner; loading and saving
                        // errors change nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task that brings the cache states of the playlist's tracks up to date
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be set before execute(); doInBackground reads the activity's fields directly.
         */
        Radio242313 activity;

        @Override
        protected final Object doInBackground(Object[] a)
        {
            // Set whenever a cache state changes, so onPostExecute knows to redraw the list.
            boolean refreshUi = false;
            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;
            // Without a playlist or a bound cache service nothing is checked and the task returns
            // false.
            if (playlist == null  ||  activity.audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }

            else {
                // Both flags are read from CachePrefs.isAutoDownloadEnabled.
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                boolean preCache = CachePrefs.isAutoDownloadEnabled();

                if (service != null) {
                    boolean isPlayingThisPlaylist = playlist.matches(service.getPlaylist());
                    // When another playlist is playing, the comparisons below are made against an
                    // empty item.
                    AudioItem playingNow = isPlayingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation from onStop skips the remaining items, and the loop runs
                        // out without further work.
                        if (!isCancelled()) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String file = item.uri;
                                boolean isCurrentItem = item.isSameAs(playingNow);

                                // Only files the cache service tracks are checked; others keep no
                                // state.
                                if (activity.audioCacheService.isTracked(file)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);

                                    // Check to see if the cache state we have is still valid
                                    if (cacheItem.available) {
                                        // A track marked available stays so only if auto download
                                        // is on and its file is still on disk. Example: auto
                                        // download off clears every available flag.
                                        if (!(autoDownload  &&  activity.isCachedFilePresent(cacheItem.path))) {
                                            activity.audioCacheService.setAvailable(file, false);
                                            refreshUi = true;
                                        }
                                    }

                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoDownload  &&  activity.isCachedFilePresent(cacheItem.path)) {
                                            activity.audioCacheService.setAvailable(file, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                        }
                                        refreshUi = true;
                                    }

                                    // The state is taken from the cacheItem fetched above.
                                    CacheItem.CacheState state = cacheItem.state;

                                    // Check for queued items
                                    if (preCache  &&  state == CacheItem.CacheState.QUEUED) {
                                        // A queued track starts downloading only if it is
                                        // downloadable and not a live stream.
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(item.uri);
                                        }
                                    }

                                    // Check for playing items
                                    else if (state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING) {
                                        // A track still marked as playing or streaming that is not
                                        // the one now playing is set to STOPPED.
                                        if (!isPlayingThisPlaylist  ||  !isCurrentItem) {
                                            // Track is marked as playing but is not the one being played
                                            activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                            refreshUi = true;
                                        }
                                    }
                                }

                                // The current item of the playing playlist gets its live state
                                // whether or not the cache service tracks it.
                                if (isPlayingThisPlaylist  &&  isCurrentItem) {
                                    if (service.isPlaying()) {
                                        if (service.isStreaming()) activity.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                        else activity.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                        refreshUi = true;
                                    }
                                    else if (service.isPaused()) {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                        refreshUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // The audio service is not bound

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (!isCancelled()) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String file = item.uri;
                                if (activity.audioCacheService.isTracked(file)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);

                                    // Check to see if the cache state we have is still valid
                                    if (cacheItem.available) {
                                        if (!(autoDownload  &&  activity.isCachedFilePresent(cacheItem.path))) {
                                            activity.audioCacheService.setAvailable(file, false);
                                            refreshUi = true;
                                        }
                                    }

                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoDownload  &&  activity.isCachedFilePresent(cacheItem.path)) {
                                            activity.audioCacheService.setAvailable(file, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                        }
                                        refreshUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task uses the raw AsyncTask type.
            return Boolean.valueOf(refreshUi);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /** Run on UI thread */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshUi = (Boolean) result;
            // A cancelled task or an unchanged state leaves the list as it is.
            if (!isCancelled()  &&  refreshUi.booleanValue()  &&  activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Event handler for the footer buttons.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        // Handle click
        final int id = view.getId();
        // Play hands this playlist to the service and starts the current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        else if (id == R.id.prev) {
            // While this playlist plays, the service moves to the previous track; otherwise only
            // the selection moves, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // The MANUAL mode is passed as for a user step, the same kind of local-only
                    // move as previous above.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming
            // the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }

        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. Without a playlist it counts
            // as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    /**
     * Event handler for the selection of a track.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Event handler for context menus.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Out-of-range positions get no menu at all.
        if (playlist == null  ||  !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id is the action code read by onContextItemSelected, and the item id
            // carries the track position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs both the flag and phone hardware; the other entries need only
        // their flags.
        if (ringtoneAllowed  &&  hasPhoneHardware()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String text;
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share: {
                // Figure out what is being played and share that if possible
                text = "";
                // While the service is not stopped, the share text is its now-playing title plus
                // the current item's shareable URI, whichever of the two exist.
                if (audioService != null  &&  !audioService.isStopped()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null  &&  trackTitle.length() > 0  &&  !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null  &&  track.hasShareableUri()) {
                        if (text.length() > 0) text = text + " ";
                        text = text + track.uri;
                    }
                }
                else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    text = buildTrackDescription(track);
                }

                // With nothing to share, the text falls back to listening_to with the app's name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The list position is saved before the manager is asked to expand the playlist
                // again.
                savePlaylistState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Shows only a toast and selects nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Menu changes pass no toast text, so showToast shows nothing.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the repeat items stay unhandled and reach the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        // Items not handled above go to the superclass, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item ID is the track's index in the playlist
        int index = item.getItemId();
        // An item id of -1 carries no track index.
        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // The write-settings check comes first; setRingtoneOrSound then checks the
                    // storage permission.
                    if (canWriteSettings()) setRingtoneOrSound(1, index);
                    else requestSettingsPermission(1, index);
                    return true;
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) setRingtoneOrSound(2, index);
                    else requestSettingsPermission(2, index);
                    return true;
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) setRingtoneOrSound(3, index);
                    else requestSettingsPermission(3, index);
                    return true;
                }
                break;

            case 4: // share
                // The chosen row is shared, not the track now playing, with the same fallback text
                // as the options menu.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(index);
                        if (sharedItem != null) {
                            String text = buildTrackDescription(sharedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the fetch.
                        pendingItem = track;
                        showDialog(3); // Start with the progress dialog
                    }
                }
                // Reports handled even when there is no playlist or item.
                return true;

            case 11: // download, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null  &&  track.isDownloadable()  &&  !track.type.isLiveStream()) {
                        // Request code for the play PendingIntent; the load intent below takes a
                        // second id, so the two do not replace each other.
                        int id = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;

                        // The play request is wrapped in a PendingIntent so the cache service can
                        // start playback once the download ends.
                        Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            // Keep track of the playlist used
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242313_PlaylistManager.getActionPrefix());
                        if (trackTitle != null  &&  !trackTitle.isEmpty()) playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", trackTitle);
                        // The load intent lets the audio service reload this playlist from its
                        // file.
                        Intent loadIntent = Radio242313_PlaylistManager.createLoadIntent(this, "Radio242313_playlist.json");
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent notifyIntent = PendingIntent.getService(this, id, playIntent, 0);

                        // Without a play PendingIntent the download is not started.
                        if (notifyIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the cache service is
                        // started with the same URI and play intent.
                        if (audioCacheService != null) {
                            // Cache service is ready
                            audioCacheService.download(track.uri, false, true, notifyIntent);
                        }
                        else {
                            // Let the cache service start the download and the playback
                            Intent cacheIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", notifyIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12: // start download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null  &&  track.isDownloadable()) {
                        // Live streams cannot be downloaded, so the item is consumed without
                        // action.
                        if (track.type.isLiveStream()) return true;
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri);
                            return true;
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs a bound cache service; without one, control breaks out to the
                // shared return below.
                if (playlist != null  &&  audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            case 14: // select track
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // track pause
                if (audioService != null  &&  playlist != null) {
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    // Pause applies only when the row is the current index of the playlist the
                    // service plays.
                    boolean currentTrack = currentPlaylist  &&  playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17: // track stop
                if (audioService != null  &&  playlist != null) {
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    // Stop follows the same current-track rule as pause.
                    boolean currentTrack = currentPlaylist  &&  playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case 18: // track progress reset
                if (audioService != null  &&  playlist != null) {
                    boolean currentTrack = false;
                    boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (currentPlaylist) currentTrack = playlist.isCurrentIndex(index);
                    // A current track is stopped first; the saved progress is then reset whether
                    // or not it was current.
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    boolean isChanged = currentTrack;

                    // Also reset it in the cache service
                    if (audioCacheService != null) {
                        // Resetting the cache progress to 0 counts as a change, so the list is
                        // redrawn.
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        isChanged = true;
                    }

                    if (isChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // delete download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Deletes through the bound cache service, or starts it with a DELETE
                        // intent when unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(track.uri);
                            return true;
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every break above ends here, so the item is reported handled even when nothing was done.
        return true;
    }

    /**
     * Prepare to show a dialog.<br/>
     * Dialog 2 shows the track info; dialog 3 is the progress dialog shown while the track info is fetched.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {

            // Dialog 2 is filled only while it is meant to be showing and its view exists.
            if (showingTrackInfo  &&  trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text in place of the title.
                    titleView.setText((trackInfoTitle != null  &&  trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each field's heading, divider line and text are shown or hidden together; an
                // empty artist hides all three.
                if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3) {

            // Dialog 3 starts a new fetch each time it is prepared, based on pendingItem.
            if (pendingItem != null) {

                final AudioItem track = pendingItem;

                // Live streams get stream metadata, unless their URL is the one recorded as having
                // none.
                if (track.type.isLiveStream()) {
                    if (isNewUrl(track.uri)) {
                        pendingItem = track;
                        MetadataTask2 task = new MetadataTask2(new TrackInfoResultListener(this, track));
                        metadataTask = task;
                        task.execute(track.uri);
                    }
                    else {
                        // We couldn't get the details before, just show what we have
                        showTrackInfo(track, StreamInfo.empty());
                    }
                    return;
                }

                pendingItem = track;
                // Other tracks report through TrackInfoLoadedCallback, which fills the artist,
                // album and year fields.
                InfoCallback listener = new TrackInfoLoadedCallback(this, track);

                // Local assets are read from the asset folder
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String filename = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are read from the playlist folder when one is set. Example:
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null  &&  !"".equals(folder)) filename = folder + "/" + filename;
                        // openFd throws IOException for a missing asset, and the catch then shows
                        // the item without details.
                        task.execute(getAssets().openFd(filename));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        // Posted, so the empty info shows after onPrepareDialog has returned.
                        if (handler != null) {
                            handler.post(new DefaultTrackInfoRunnable(this, track));
                        }
                    }
                }

                else {
                    // Any other track has its info read from its URI by a StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    metadataTask = task;
                    task.execute(track.uri);
                }
            }

            else {
                // There is nothing to fetch for, so the progress dialog is closed with an error toast.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Generate a dialog.<br/>
     * The track info dialog holds every field; fields without a value are hidden in onPrepareDialog().
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id) {

            case 2: // track info
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both ways of closing the info dialog clear showingTrackInfo.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the dialog cancels the task
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Create the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            // The share item is forced into the action bar and given the share icon.
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // Set up refresh progress icon
        if (needRefreshAction) {
            // The item is kept so the spinner methods can expand or collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (startProgressWhenReady) startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload takes the inflater and menu and returns the result of this
        // method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /***
     * Create our activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up broadcast receiver for audio updates
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242313_activity_title);

        // The controls bar is inflated from a stub; a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated layout's own id in place.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE); // Error, so hide controls
        }

        // Set up button click listener
        if (playButton == null) playButton = (ImageButton) (findViewById(R.id.play));
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) (findViewById(R.id.pause));
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) (findViewById(R.id.stop));
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row content changes do not change the list's size, so a full relayout is skipped.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) appLabelId = ThemeColors.appLabelRes(this);

        // Restore state
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the progress dialog was up, which affects maxAge below.
            if (pendingItem != null) showingDialog = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before any service update arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the intent asks for no particular track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto start happens only on a fresh launch not opened from a notification. Example: after
        // a rotation savedInstanceState is non-null, so it stays false.
        autoStartPending = (savedInstanceState == null  &&  !fromNotification);

        // Get the playlist
        if (!Radio242313_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.needsExpansion(this, R.array.Radio242313_track_types, R.array.Radio242313_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; it becomes 0 when a track info dialog is being restored.
                // The value goes to the manager as MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo || showingDialog) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built right away from the track resource arrays,
                // with repeat OFF and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageName = "Radio242313/radio_playlist_848985_666623_242313";
                expander = expander.withResources(this,
                                R.array.Radio242313_track_files,
                                R.array.Radio242313_track_titles,
                                R.array.Radio242313_track_descriptions,
                                R.array.Radio242313_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerName = getClass().getName();
                playlist = expander.build();

                // Set up the list data
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.needsExpansion(
                        this, R.array.Radio242313_track_types, R.array.Radio242313_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion shows the spinner, deferred until the menu exists.
            if (Radio242313_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Register the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);

        // Configuration information to keep track of
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout used in onCreate.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancel pending metadata task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private SharedPreferences getPrefs()
    {
        // This named preference file holds the shuffle and repeat modes; the list position goes to
        // getPreferences in savePlaylistState.
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", 0);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager loads the playlist file by name and broadcasts PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.action.LOAD", null, this, Radio242313_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242313_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The shuffle mode comes from the playlist, then from the bound service, and otherwise
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode  !=  null) return mode;
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a fetch is pending, so onCreate can tell whether the
        // progress dialog was up.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read live from the dialog, so rotation keeps the reading position.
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Run on UI thread. If the menu item isn't there yet, the spinner is started once it is.
     */
    private void startRefreshSpinner()
    {
        boolean showSpinner;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showSpinner = false;
        }
        else showSpinner = true;
        // Example: called before the menu exists, it leaves true, and onCreateOptionsMenu starts
        // the spinner later.
        startProgressWhenReady = showSpinner;
    }

    /**
     * Run on UI thread.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops a deferred start, so a spinner requested before the menu existed is not shown
        // later.
        startProgressWhenReady = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Bind services
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds only once per start; bindingRequested stops repeat binds while the connection is
        // pending.
        if (!serviceBound  &&  !bindingRequested) {
            bindingRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value is kept so onStop unbinds even when no connection has come back
            // yet.
            cacheBindingRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The receivers are null after onStop, so each start registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the display if the service was already bound.
        updateNowPlaying();
    }

    /** Returns true if the cache service has the file with the given path on disk */
    private boolean isCachedFilePresent(String path)
    {
        // A null or empty path, or an unbound cache service, counts as absent.
        return audioCacheService != null  &&  path != null  &&  path.length() > 0
                &&  new File(audioCacheService.getCachedPath(path)).exists();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playlist state are saved each time the activity pauses.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED expands again and SAVED
        // reloads with a one-day maximum age.
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242313_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable) {
            // The playlist is saved unless the manager is already saving or expanding.
            if (!Radio242313_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelling the cache task stops its loop at the next item.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds once a connection was made or while a bind is pending.
        if (serviceBound || bindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheBound || cacheBindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingRequested = false;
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

        // Views are dropped here and looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        // The spinner and any deferred start are cleared when the activity stops.
        stopRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list and starts any pending auto play.
     */
    private void refreshList()
    {
        // onCreate sets up the list before any call that reaches here.
        if (recyclerView == null) return;

        // Refresh with the current playlist
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio242313);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The list scrolls back to the position savePlaylistState stored, or to 0.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)  layoutManager.scrollToPosition(index);
        }

        // Auto play needs both a playlist and a bound service; onServiceConnected handles the
        // other order.
        if (playlist == null  ||  audioService == null) return;
        if (autoPlayIndex >= 0) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            // Same rule as in onServiceConnected: play only if stopped, or paused on another
            // playlist.
            if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isSamePlaylist)) {
                playTrackAt(autoPlayIndex);
            }
            autoPlayIndex = -1;
        }
        else if (autoStartPending) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isSamePlaylist)) {
                // Start the first item on the playlist
                playTrackAt(0);
            }
        }
        else return;
        autoStartPending = false;
    }

    private void refreshPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio242313_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageName = "Radio242313/radio_playlist_848985_666623_242313";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = getClass().getName();
        // The manager is given an empty-built playlist with the current modes before it expands
        // into it.
        Radio242313_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242313_track_files);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242313_track_titles);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242313_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242313_track_types);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242313_playlist.json");
        // The manager saves the playlist to the file after expanding, then broadcasts
        // PLAYLIST_EXPANDED.
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshSpinner(); // wait for the playlist manager result
    }

    /**
     * Brings the new playlist in line with the one in the audio service and hands it to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // With no service bound there is nothing to line up with.
        if (audioService == null  ||  newPlaylist == null) return;
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            // If the service already holds a playlist equal to this activity's playlist, the
            // current index is left as is and only the state is copied.
            if (!current.equals(playlist)) {
                // A service playlist that does not match the new one is left alone, and the new
                // list is not handed over.
                if (!current.matches(newPlaylist)) return;
                int index = current.getCurrentIndex();
                // The current index is kept only if it still points at the service's current item;
                // otherwise that item is searched in the new list, first as an item, then by URI.
                if (index == -1  ||  !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                    }
                    else index = -1;
                }
                // A not-found item gives -1, which fails isValidIndex, so the new list keeps its
                // own index.
                if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's playback state, so the rows show it.
            newPlaylist.playerState = audioService.getState();
        }
        // The new list is handed over even when the service had no playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio242313_activity_title);
    }

    /**
     * Show the track info dialog with the given item and stream metadata.
     */
    private void showTrackInfo(AudioItem item, StreamInfo metadata)
    {
        // The fetch is over, so the task and pending item are cleared before the dialog work is
        // posted.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            final StreamInfo finalMetadata = metadata;
            final AudioItem finalItem = item;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed on the handler before the info dialog is
                    // shown.
                    removeDialog(3);

                    String trackInfo;
                    // The empty sentinel is compared by reference, so only that exact instance
                    // counts as no metadata.
                    if (finalMetadata != null  &&  finalMetadata != StreamInfo.empty()) {
                        String ls = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune".
                        trackInfoTitle = (finalMetadata.getSongTitle().length() > 0) ? (finalItem.title + ls + ls + finalMetadata.getSongTitle()) : finalItem.title;

                        // The stream details fill the trackInfoShoutcast row: online status,
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfo = getString(finalMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + ls + getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners)
                                + ls + getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners)
                                + ls + getString(R.string.metadata_max_listeners, finalMetadata.maxListeners)
                                + ls + getString(R.string.metadata_bitrate, finalMetadata.bitrate);

                    }
                    else {
                        trackInfoTitle = finalItem.title;
                        trackInfo = "";
                    }
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are cleared, so those rows are hidden for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;

                    trackInfoScrollY = 0;

                    // Now we can actually show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(finalItem.uri);
                }
            });
        }
    }

    /** Builds the "listening to" text for the given track */
    private String buildTrackDescription(AudioItem item)
    {
        // Example: title "Song", artist "A", year "2001" gives "Song (A, 2001)"; with no title the
        // URI alone is used.
        String playing = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null  ||  trackTitle.length() == 0) {
                String uri = item.uri;
                if (uri != null  &&  uri.length() > 0) {
                    playing = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null  &&  artist.length() > 0;
                boolean haveAlbum = album != null  &&  album.length() > 0;
                boolean haveYear = year != null  &&  year.length() > 0;

                if (haveArtist  ||  haveAlbum  ||  haveYear) {
                    playing = trackTitle + " (";
                    if (haveArtist) {
                        playing += artist;
                        if (haveAlbum) playing += ", " + album;
                        if (haveYear) playing += ", " + year;
                    }
                    else if (haveAlbum) {
                        playing += album;
                        if (haveYear) playing += ", " + year;
                    }
                    else if (haveYear) playing += year;
                    playing += ")";
                }
                else playing = trackTitle;

                // A shareable URI is appended after a space.
                if (item.hasShareableUri()) {
                    if (playing.length() > 0) playing += " ";
                    playing += item.uri;
                }
            }
        }

        // Wrapped in the listening_to string only when something was found.
        if (playing.length() == 0) return "";
        return getString(R.string.listening_to, playing);
    }

    /**
     * Updates the track title, time and buttons from the audio service, if it plays this playlist.
     */
    private void updateNowPlaying()
    {
        // Nothing is updated unless the service plays this playlist.
        if (audioService != null  &&  isPlayingThisPlaylist()) {
            if (!audioService.isStopped()) {
                // Update playback progress
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying()  &&  timeCurrentView != null) {
                    // Starts the once-a-second progress loop while playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // The play/pause buttons follow the service even when it is stopped.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev666623.app848985.Radio242313.PlaylistManager.action.SAVE", null, this, Radio242313_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242313_playlist.json");
        // The manager reads the playlist from static state, so it is set before the save intent
        // starts.
        Radio242313_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Returns true if the specified URL is not the one known to lack metadata.
     */
    private boolean isNewUrl(String url)
    {
        // A null URL counts as not new.
        return url != null  &&  !url.equals(lastBadUrl);
    }

    private boolean hasPhoneHardware()
    {
        boolean _hasPhoneHardware = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Phone hardware is assumed when the telephony service is missing; only PHONE_TYPE_NONE
        // means none.
        if (telephonyManager != null  &&  telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) _hasPhoneHardware = false;
        return _hasPhoneHardware;
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing settings is granted at install time, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /** Prompt the user to allow us to write system settings. */
    private void requestSettingsPermission(final int ringtoneType, final int playlistPosition)
    {
        // Remembered so onActivityResult can resume the action after the settings screen.
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = playlistPosition;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case AlertDialog.BUTTON_NEGATIVE:
                        // User cancelled
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;

                    case AlertDialog.BUTTON_POSITIVE:
                        // Prompt user to allow system modification
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this app's package.
                        i.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(i, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // User cancelled
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Show a dialog asking the user to grant a permission.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which argument.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request codes are the cmd values 1 to 3 passed from setRingtoneOrSound; alarm (3)
        // maps to type 4 for setTrackAs.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionIndex, 1);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionIndex, 2);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the result, so a denied request leaves nothing pending.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Pick up where we left off and handle the action
                if (pendingPermissionType != -1  &&  pendingPermissionIndex != -1) {
                    // Resumes through setRingtoneOrSound, which still checks the storage
                    // permission.
                    setRingtoneOrSound(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                // Cancel request
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set the specified track as a ringtone or sound, asking for the storage permission first if needed.
     *
     * @param cmd The operation to perform; 1 ringtone, 2 notification sound, 3 alarm sound
     * @param index The index into the playlist of the track to set.
     */
    private void setRingtoneOrSound(int cmd, int index)
    {
        // Stored first, so an asynchronous grant or the rationale dialog can reach them.
        pendingPermissionType = cmd;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a dialog explains first and its OK button makes
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case AlertDialog.BUTTON_NEGATIVE:
                                // User cancelled
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            case AlertDialog.BUTTON_POSITIVE:
                                // The request code is the stored type, matched in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio242313.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User cancelled
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, cmd);
            }
            return;
        }
        // The command is mapped to a setTrackAs type: 1 and 2 pass through, 3 becomes 4.
        switch (cmd) {
            case 1:
                setTrackAs(index, 1);
                break;

            case 2:
                setTrackAs(index, 2);
                break;

            case 3:
                setTrackAs(index, 4);
                break;
        }

        // Clears the pending action once the track has been handed to setTrackAs.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause;
        // The pause button shows only while the service plays this playlist; otherwise play is
        // shown.
        showPause = isPlaying  &&  isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) (findViewById(R.id.play));
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) (findViewById(R.id.pause));
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Uses matches, not identity, so an equivalent playlist counts as this one.
        return (audioService != null  &&  playlist != null  &&  playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Set the specified track as a ringtone or sound.
     *
     * @param index The index into the playlist of the track to set.
     * @param type 1 ringtone, 2 notification sound, 4 alarm sound
     */
    private void setTrackAs(int index, int type)
    {
        // Continue if the storage volume is available
        String state = Environment.getExternalStorageState();
        // Mounted external storage is required; otherwise a toast names the requested type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which shows the could-not-get toast below.
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Live streams cannot be set as sounds.
            if (item.type.isLiveStream()) {
                // No stream support for this
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // Only a ringtone needs phone hardware; notification and alarm sounds do not.
            if (!hasPhoneHardware()  &&  type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
            // The playlist folder goes along so the service can find asset files.
            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type)
    {
        int typeStrId;
        switch (type) {
            case 1:
                typeStrId = R.string.ringtone;
                break;
            case 2:
                typeStrId = R.string.notification_sound;
                break;
            case 4:
                typeStrId = R.string.alarm_sound;
                break;
            default:
                // Only 1, 2 and 4 are valid; 3 and any other value throw.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeStrId);
    }

    /**
     * Show a brief toast message, reusing a single instance of the Toast object if possible.
     */
    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null  &&  message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String time)
    {
        // Looked up lazily, since the view may come from the inflated controls or be dropped in
        // onStop.
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)  timeCurrentView.setText(time);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Both this playlist and the service's playlist get the mode, in case they are different
        // objects.
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist p = null;
        if (audioService != null) p = audioService.getPlaylist();
        if (p != null) p.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by name with commit, which writes before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service takes repeat through a method, while the activity's playlist gets its field
        // set.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        showToast(toastMessage);
    }

    /**
     * Saves the list position and the playlist's state in the preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1 means none is visible and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0; // Assume list is empty
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current index are stored next to the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg)
    {
        // A background of -1 leaves the controls bar as it is.
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The foreground goes through applyToolbarColor, where -1 falls back to the theme.
        applyToolbarColor(fg);
    }

    private void applyToolbarColor(int color)
    {
        if (color == -1) {
            // Take the color from the toolbar theme
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // An unresolved attribute gives 0; primaryColor then keeps its old value.
            if (id != 0) {
                color = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, id));
                primaryColor = color;
            }
        }
        else primaryColor = color;
        // Secondary starts equal to primary and is then tinted from the toolbar theme when it
        // resolves.
        secondaryColor = primaryColor;
        int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, id), primaryColor);
        }
        // Play, pause and stop buttons and the title and time text all get primaryColor.
        ImageView viewImg = (ImageView) findViewById(R.id.play);
        if (viewImg != null) viewImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        viewImg = (ImageView) findViewById(R.id.pause);
        if (viewImg != null) viewImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView viewTxt = (TextView) findViewById(R.id.track_title);
        if (viewTxt != null) viewTxt.setTextColor(primaryColor);
        viewTxt = (TextView) findViewById(R.id.time_current);
        if (viewTxt != null) viewTxt.setTextColor(primaryColor);
        viewImg = (ImageView) findViewById(R.id.stop);
        if (viewImg != null) viewImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void playTrackAt(int index)
    {
        // The index is set before the service gets the playlist, so the service starts from it.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or item nothing plays.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updateNowPlaying to set the title again for the new track.
            trackTitleView = null;
            // If not bound yet, the play intent is also used to bind, and onServiceConnected
            // refreshes the display later.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even while no title view exists.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" argument.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives MetadataTask2 results for a live stream and forwards them to the activity.
     */
    static final class TrackInfoResultListener implements MetadataTask2.ResultListener {

    	final Radio242313 radio;
    	final AudioItem item;

    	TrackInfoResultListener(final Radio242313 _radio, final AudioItem _item) {
    		radio = _radio;
    		item = _item;
    	}
    	@Override
    	public void onError(final String url, final int code) {
    		// The URL is kept only for these two codes; any other code leaves lastBadUrl
    		// unchanged.
    		if (code == -3 || code == -1) {
    			radio.lastBadUrl = url;
    		}
    	}

    	@Override
    	public void onResult(final StreamInfo trackInfo) {
    		// showTrackInfo posts the dialog work on the activity's handler.
    		radio.showTrackInfo(item, trackInfo);
    	}
    }

    static final class TrackInfoLoadedCallback implements InfoCallback {

    	final Radio242313 radio;
    	final AudioItem item;

    	TrackInfoLoadedCallback(final Radio242313 value, final AudioItem audioItem) {
    		radio = value;
    		item = audioItem;
    	}
    	@Override
    	public void onTrackInfo(final TrackInfo trackInfo) {
    		// Closes the progress dialog, fills the info fields from the track and its tags, then
    		// opens dialog 2; a null result leaves artist, album and year empty.
    		radio.removeDialog(3);
    		radio.metadataTask = null;
    		radio.trackInfoTitle = item.title;
    		if (trackInfo != null) {
    			radio.trackInfoArtist = trackInfo.artist;
    			radio.trackInfoAlbum = trackInfo.album;
    			radio.trackInfoYear = trackInfo.year;
    		} else {
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		// An empty value here hides the stream details row for these tracks.
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.trackInfoScrollY = 0;
    		radio.showingTrackInfo = true;
    		radio.pendingItem = null;
    		radio.showDialog(2);
    	}
    }

    static final class TrackInfoErrorRunnable implements Runnable {
    	final Radio242313 radio;

    	TrackInfoErrorRunnable(final Radio242313 value) {
    		radio = value;
    	}
    	@Override
    	public void run() {
    		// Closes the progress dialog and reports that no track info could be fetched.
    		radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
