/*
 * Runs a radio playlist screen: it builds or loads a playlist of stations, lists it in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * keeps per-track cache states that a background CacheSyncTask reconciles. When
 * Playlist.needsExpansion reports that the resource arrays need expanding, the playlist goes
 * through Radio242295_PlaylistManager, whose LOAD, EXPAND and SAVE requests are answered by local
 * broadcasts that PlaylistManagerReceiver turns back into the playlist field. AudioServiceReceiver
 * applies state, position, now-playing text and error broadcasts to the title line, time display,
 * seek bar and play/pause buttons, but only while the service holds a playlist matching this one.
 * Bindings and receivers are set up in onStart and released in onStop, so service callbacks and
 * broadcasts arrive only between those two calls.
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
 * Serves as the click listener for the transport buttons and as the PlaylistAdapter's row-click
 * and context-menu listener. Row taps therefore reach onItemClick, and long presses reach
 * onCreateItemContextMenu, which encodes the chosen action in the menu group id and the track
 * index in the item id for onContextItemSelected to decode.
 */
public class Radio242295 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers and onStop uses
     * it to unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;

    //------------------------------------------------------------------------------------------
    // Member variables

    private static boolean sEnabled = true;

    /**
     * Assigned in onCreate; playTrack, onClick, AudioServiceReceiver and several context actions
     * call recyclerView.getAdapter() without a null check, so it must be set before any of them
     * run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced from three places: built from the resource arrays in onCreate, taken from
     * Radio242295_PlaylistManager when a load or expand broadcast arrives, or swapped for the
     * service's own instance in onServiceConnected when the two match. It stays null while an
     * expandable playlist is still loading.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.needsExpansion for the track arrays. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it, and it is kept across recreation
     * under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * serviceStarting is set before bindService so that onStart does not bind a second time while
     * a connection is pending; it stays true after connecting until onStop clears it. onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as serviceBound and serviceStarting, for the AudioCacheService connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;

    private CacheHelper pendingTask;
    /**
     * Started on each cache-service connection and cancelled in onStop, so that it stops walking
     * the playlist before the cache service is unbound.
     */
    private CacheSyncTask cacheTask;

    /**
     * Hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track row while
     * a permission dialog or the system settings screen is open; -1 in either means nothing is
     * pending. Every result or cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Created lazily by showToast and then reused, so each new message is set on the same Toast
     * instance instead of making another one.
     */
    private Toast toast = null;

    /**
     * Resolved once in onCreate through ThemeColors.appLabelRes; share actions use it for the
     * fallback text when a track yields no description.
     */
    private int appLabelId = -1;
    private int toolbarColor;
    /**
     * Both start at a fixed default and are overwritten by applyThemeColors, which onCreate calls
     * with -1 and onToolbarSwatchReady calls with the swatch text color.
     */
    private int themeTextColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected. With these defaults, share is the only one of the sound and share
     * entries that is offered; onCreateOptionsMenu reads showShareAction to decide whether the
     * toolbar share action stays.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * True only on a fresh launch that did not come from a notification. The first of
     * onServiceConnected or refreshList to see both a playlist and a service plays track 0 if the
     * service is idle, then clears the flag.
     */
    private boolean autoPlayFirst;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the view was missing. It is saved
     * under "StatusText", and the Stopped and now-playing handlers compare it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as the
     * dialog work in loadTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only between onCreateOptionsMenu keeping the refresh action and the next menu
     * rebuild; the refresh animation helpers act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the menu existed;
     * onCreateOptionsMenu replays it and stopRefreshAnimation clears it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists and saved under "NeedRefreshAction".
     */
    private boolean needRefresh;

    private int displayRotation = -1;

    //--- Track info fields
    boolean showingTrackInfo;
    /**
     * The trackInfo fields are filled by loadTrackInfo, read by onPrepareDialog for dialog 2, and
     * saved and restored through the instance state bundle, so an open track-info dialog survives
     * recreation with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and reapplied after layout in
     * onPrepareDialog; loadTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched; set before showDialog(3) and cleared once a result
     * arrives or the lookup is cancelled. It is saved as "GettingTrackInfo", so a recreated
     * activity shows the progress dialog again and restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running details lookup. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    MetadataTask trackInfoTask;

    /**
     * Compared with item uris by isNewUrl and saved under the key "LastBad7Html". It is
     * volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;

    /**
     * Row to play automatically, taken from the "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayFirst and is cleared by whichever of onServiceConnected or refreshList
     * consumes it first.
     */
    private int autoPlayTrackIndex = -1;

    //------------------------------------------------------------------------------------------
    // ServiceConnection objects for binding to services

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /**
         * Called after system connects to this service.
         * @param name Name for the service class.
         * @param service IBinder for communicating with the service.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder or the cast throws. serviceBound is set even if
            // the reference turns out to be null, which is why the code below checks audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // updatePlaybackUi does nothing unless the service already holds a matching playlist,
            // so this call only restores the title, time and buttons when returning to a station
            // that is already playing.
            updatePlaybackUi();

            // The blink timer is not kept running across connections, so a service found paused on
            // this playlist restarts the blinking time display here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // When the service already holds a non-empty playlist that matches this one, the
            // activity adopts the service's instance so that both share the same current index and
            // state. Otherwise this playlist is handed to the service. Either way, player type 3
            // is set and the service's own autoplay is turned off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Refresh current display
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Example: a service stopped on anything gives true; a service paused on another
                // playlist gives true; a service paused on this playlist gives false, so autoplay
                // never replaces a track the user paused here.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both autoplay requests are cleared whether or not playback started, so a later
                // reconnect during the same activity does not trigger them again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        /**
         * Called after system disconnects from this service.
         * @param name Name for the service class.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        /**
         * Called after system connects to this service.
         * @param name Name for the service class.
         * @param service IBinder for communicating with the service.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file names are set before the sync task starts, and the task reads
            // activity.playlist and activity.audioCacheService from a background thread, so its
            // activity field is set before execute.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242295_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio242295.this;
            cacheTask.execute();
        }

        /**
         * Called after system disconnects from this service.
         * @param name Name for the service class.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the time display between visible and invisible. It is started for Paused and
     * stopped for Stopped, Preparing and Playing, each stop also forcing the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself after pause or stop. A position of -1 shows "0:00". When the seek bar is missing, the
     * time view carries the repost instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing line. Example: title "Song", artist "Band", no album, year
     * "1999" gives "Song (Band, 1999)"; a remote item then gets a space and its uri appended. With
     * an empty title the uri alone is used, and with no uri either the inner text is empty. A null
     * item also yields empty inner text. A non-empty text is wrapped in R.string.listening_to; an
     * empty one gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            track = audioItem.title;
            if (track != null && track.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Another trace: artist empty, album "Live", year empty gives "Song (Live)";
                // artist "Band" with album "Live" and year "2001" gives "Song (Band, Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (audioItem.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += audioItem.uri;
                }
            } else {
                track = audioItem.uri;
                if (track == null || track.length() == 0) {
                    track = "";
                }
            }
        }
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    /* package */ final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as onServiceConnected does; every playlist and service read
         * in the task goes through this reference.
         */
        Radio242295 activity;

        /**
         * Walks every playlist item and brings the cache service's records in line with the files
         * on disk and with what the audio service is doing. It returns a Boolean that is true when
         * any record was changed, so onPostExecute redraws the list only when needed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem currentItem;
            String cacheUri;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;
            boolean updatesMade = false;
            // The playlist and audio service are read once at the start, so a playlist swap on the
            // main thread during the walk does not change the list being walked.
            Playlist currentPlaylist = activity.playlist;
            AudioService service = activity.audioService;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When cache reading is off, fileExists stays false below. An item marked
                // available is then marked unavailable, and a DOWNLOADED item is reset to NONE.
                boolean cacheReadable = CachePrefs.isCacheEnabled();
                boolean downloadTracks = CachePrefs.isAutoDownloadEnabled();
                if (service != null) {
                    boolean playlistIsPlaying = currentPlaylist.matches(service.getPlaylist());
                    AudioItem playingTrack;
                    // When another playlist is playing, an empty placeholder item is used, so
                    // isSameAs always has a non-null argument.
                    if (playlistIsPlaying) {
                        playingTrack = service.getCurrentItem();
                    } else {
                        playingTrack = AudioItem.empty();
                    }

                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked once per item, so a cancel from onStop stops the walk at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }
                        currentItem = currentPlaylist.getItem(i);
                        if (currentItem != null) {
                            cacheUri = currentItem.uri;
                            boolean isPlaying = currentItem.isSameAs(playingTrack);

                            // Check for downloaded tracks
                            if (activity.audioCacheService.isTracked(cacheUri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(cacheUri);

                                // Check for deleted or corrupted files
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (cacheReadable && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        fileExists = new File(
                                                activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(cacheUri, false);
                                        updatesMade = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheReadable && activity.audioCacheService != null
                                                && cacheItem.path != null && cacheItem.path.length() > 0) {
                                            fileExists = new File(
                                                    activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setAvailable(cacheUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                        }
                                        updatesMade = true;
                                    }
                                }

                                cacheState = cacheItem.state;
                                // A QUEUED item starts downloading only when auto-download is on,
                                // the item is downloadable and it is not a live stream. A leftover
                                // PLAYING or STREAMING status on any item other than the one
                                // playing in this playlist is set to STOPPED.
                                if (downloadTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable()) {
                                        if (!currentItem.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(currentItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !isPlaying) {
                                        activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                        updatesMade = true;
                                    }
                                }
                            }

                            // Check for playing tracks
                            if (playlistIsPlaying && isPlaying) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                        updatesMade = true;
                                    } else {
                                        activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                        updatesMade = true;
                                    }
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    updatesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service connected, only the file checks run; play-state
                    // statuses are left untouched.
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        currentItem = currentPlaylist.getItem(i);
                        if (currentItem != null) {
                            cacheUri = currentItem.uri;

                            // Check for downloaded tracks
                            if (activity.audioCacheService.isTracked(cacheUri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(cacheUri);

                                // Check for deleted or corrupted files
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (cacheReadable && activity.audioCacheService != null
                                            && cacheItem.path != null && cacheItem.path.length() > 0) {
                                        fileExists = new File(
                                                activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(cacheUri, false);
                                        updatesMade = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheReadable && activity.audioCacheService != null
                                                && cacheItem.path != null && cacheItem.path.length() > 0) {
                                            fileExists = new File(
                                                    activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setAvailable(cacheUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                        }
                                        updatesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService == null) {
                    }
                }
            }
            return Boolean.valueOf(updatesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updatesMade = ((Boolean)result).booleanValue();
            if (!isCancelled() && updatesMade) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Event handling methods

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the track index, which onContextItemSelected reads back. The
        // info entry needs a non-null item, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                String trackTitle = audioItem.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasPhone()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The pending values are stored first because a permission request answers later in
     * onRequestPermissionsResult, which uses type as the request code. With permission granted,
     * the sound is applied at once and the pending values are cleared. Otherwise a rationale
     * dialog or a direct request follows.
     */
    private void setSoundWithPermission(int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    applySoundSetting(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySoundSetting(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySoundSetting(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // showConfirmDialog attaches the same click listener to both buttons, so the switch on
            // which tells OK from Cancel; only OK requests the permission, again with the type as
            // the request code.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // Request permission
                                    ActivityCompat.requestPermissions(Radio242295.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    // Cancel
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    // Cancel
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
        }
    }

    /**
     * Asks the manager service to load "Radio242295_playlist.json", passing maxAgeMillis as its
     * age limit. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * answers, and the latter falls back to expandPlaylist. onCreate passes 0 or 86,400,000, and
     * onRestart passes 86,400,000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.action.LOAD",
                null, this, Radio242295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242295_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The lookup state is cleared at once, and every view change is posted to handler, so the
     * dialogs are swapped on the activity's thread from whatever thread calls this. The progress
     * dialog 3 is removed and dialog 2 is shown with the new fields.
     */
    void loadTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title = "";
                    String description = "";
                    // Identity check against StreamInfo.empty(). Example: item title "Station"
                    // with song title "Tune" gives "Station", two line separators, then "Tune".
                    // The description lists online state, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (info != null && info != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        title = info.getSongTitle().length() > 0 ? item.title
                                + line + line
                                + info.getSongTitle() : item.title;
                        description = "";
                        description += getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + line;
                        description += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + line;
                        description += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) + line;
                        description += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) + line;
                        description += getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for station lookups.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Every broadcast is ignored unless the service holds a playlist matching this one, so
     * broadcasts about a different playlist never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateText = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // on anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateText);
                switch (state) {
                    // Resets the seek bar and time and shows the play button. Example: a title
                    // showing track text is blanked to "", while a title already equal to
                    // R.string.no_track is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Shows the service's now-playing text and the pause button, and resets
                    // position to zero while the stream prepares.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // The adapter is redrawn after every state change, so row indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    AudioService.PlaybackState state = audioService != null ? audioService.getState() : null;
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title line.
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

    // Hands the given playlist to the audio service, keeping the current track position in sync
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist object that does not match the new one, the
        // service is left alone. For a matching one, the service's index is kept if it still
        // points at the service's current item; otherwise that item is searched in the new
        // playlist, by item first and then by uri. Example: a reshuffle moves the playing station
        // to row 5, so indexOf fails and indexOfUri returns 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // Make sure current index matches
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            // Handle case where tracks get reshuffled on a shuffle playlist
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service already held a playlist, so the list shows the right state before the
                // next broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or its playlist matches the old one.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode is called before the field is replaced, so the old playlist's
                // shuffle mode carries over; repeat is always forced OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio242295_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is saved straight back through the manager, using
                    // the static current-playlist slot.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as for PLAYLIST_LOADED but without a save, since expandPlaylist
                // already asked the manager to save after expanding. The refresh animation stops
                // even when no playlist came back.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio242295_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING has an effect here: it stops the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    //===============================================================================================
    // Class MivorioActivity

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242295_activity_title);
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

    @Override
    public String[] getParentClassNamesArray() {
        // Names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets the flag afterwards.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isParentReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color: the control strip keeps its color, but the
        // text color is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * localBroadcastManager is fetched before anything else because onStart, which follows,
     * registers receivers with it. The ViewStub gets the radio control layout, and an inflated id
     * of -1 leaves the inflated root's own id unchanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242295_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here; updatePlayButtons looks them up again if they are
        // still null.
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

        // The list view must exist in the layout; it is used without a null check from here on.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ThemeColors.appLabelRes(this);
        }

        //--- Restore state
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the info dialog was showing or a lookup was
        // pending. The saved title line is put back through setTrackTitle, so statusText is
        // restored too.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //--- See if we have any parameters
        Intent intent = getIntent();
        boolean restoredFromNotification = false;
        if (intent != null) {
            // Example: rotating the screen gives a non-null bundle, so autoPlayFirst is false and
            // nothing starts by itself; a fresh launch from the launcher gives true.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            restoredFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = savedInstanceState == null && !restoredFromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON with an
        // age limit of 0 while track info is being restored, or 86,400,000 ms (one day) otherwise.
        // A non-expandable playlist is built straight from the four resource arrays and listed at
        // once, with no manager round trip.
        if (!Radio242295_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242295_track_types,
                    R.array.Radio242295_track_files);
            if (playlistExpandable) {
                // Load previous playlist
                needRefresh = true;
                long maxAgeMillis;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Create playlist from static arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageName = "Radio242295/radio_playlist_848985_666623_242295";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio242295_track_files,
                        R.array.Radio242295_track_titles,
                        R.array.Radio242295_track_descriptions,
                        R.array.Radio242295_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start re-evaluates expandability; a running
            // expansion shows the refresh animation, and the finished result arrives through
            // PlaylistManagerReceiver once onStart has registered it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242295_track_types,
                        R.array.Radio242295_track_files);
                needRefresh = playlistExpandable;
            }
            // Expanding in progress, show progress meter
            if (Radio242295_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        //--- Get current rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Stays -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog and dialog 3 the progress dialog. Managed dialogs are
        // created once and prepared on every show, so the content is filled in onPrepareDialog,
        // not here.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both the OK button and cancelling clear showingTrackInfo, so a
                                // dismissed dialog is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                return alertDialog;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) creates a fresh one and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Runs before each show. Each of the artist, album, year, station-info and
                // description sections is visible only when its text is non-empty, and an empty
                // title falls back to R.string.track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackTitleText.setText(title);
                    }
                    View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =  (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =  (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =  (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =  (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =  (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView scrollView =  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView toScroll = scrollView;
                                // The scroll is posted so that it runs after the new text has been
                                // laid out; scrolling earlier would act on the old content height.
                                toScroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        toScroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
                break;
            case 3:
                // The lookup starts whenever dialog 3 is prepared, including the re-show after
                // recreation, since pendingTrackInfoItem is restored from the bundle. A null item
                // posts Radio242295$18 instead.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried for stream metadata unless the uri equals
                        // lastBadUrl, in which case empty info is shown straight away.
                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            Radio242295$15 resultListener = new Radio242295$15(this, item);
                            MetadataTask2 task = new MetadataTask2(resultListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            loadTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Radio242295$16 callback = new Radio242295$16(this, item);
                        // Asset paths are prefixed with the playlist folder. Example: folder
                        // "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder opens
                        // the uri as is. If openFd fails, the lookup state is cleared and
                        // Radio242295$17 is posted with the item.
                        if (item.isAsset()) {
                            AssetFileDescriptor fileDescriptor = null;
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String audioFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    audioFile = folder + "/" + audioFile;
                                }
                                fileDescriptor = getAssets().openFd(audioFile);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio242295$17(this, item));
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset is looked up by
                            // its uri with StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio242295$18(this));
                    }
                }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadUrl. Callers pass the item
     * uri.
     */
    private boolean isNewUrl(String url) {
        boolean result = false;
        if (url != null) {
            result = !url.equals(lastBadUrl);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type given by setSoundWithPermission. An empty
        // grantResults array counts as a denial. The pending values are cleared after every
        // outcome, including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, then stores the constant name
     * under "PLAYLIST_MODE" with a synchronous commit. A null or empty message shows no toast,
     * which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String message) {
        if (playlist != null) {
            playlist.shuffleMode = sm;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = sm;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, and the name is stored under "REPEAT_MODE";
     * as with shuffle, a null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null) {
            playlist.repeatMode = rm;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, so callers must switch on which; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service first and asks for the playlist's current index,
        // or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next are sent to the service.
            // Otherwise only this playlist's cursor moves and the rows are redrawn, with no
            // playback starting.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step;
            // with no playlist the cycle starts from OFF.
            switch (repeatMode) {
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
        }
    }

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

    private void applyThemeColors(int textColor) {
        // First determine text color
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
                themeTextColor = textColor;
            }
        } else {
            themeTextColor = textColor;
        }
        themeAccentColor = themeTextColor;
        // The accent is the same theme tinted with the text color, falling back to the text color
        // itself. The play, pause and stop icons and both text lines are then tinted with
        // themeTextColor.
        int colorAccent = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorAccent != 0) {
            themeAccentColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, colorAccent), themeTextColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeDisplay = (TextView) findViewById(R.id.track_title);
        if (timeDisplay != null) {
            timeDisplay.setTextColor(themeTextColor);
        }
        TextView timeCurrentDisplay = (TextView) findViewById(R.id.time_current);
        if (timeCurrentDisplay != null) {
            timeCurrentDisplay.setTextColor(themeTextColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //------------------------------------------------------------------------------------------
    // Private methods

    private boolean isPlayingThisPlaylist() {
        // Uses Playlist.matches rather than identity, so an equal playlist loaded again still
        // counts as the one playing.
        boolean isPlayingThisPlaylist = audioService != null
                && (playlist != null && playlist.matches(audioService.getPlaylist()));
        return isPlayingThisPlaylist;
    }

    private boolean hasPhone() {
        // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE reports no
        // phone.
        boolean result = true;
        // Check if device has phone
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Checks, in order: external storage mounted, a valid item, not a live stream, and a phone
     * radio when a ringtone is wanted. Each failure shows its own toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void applySoundSetting(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The view is looked up once and cached; onStop clears the title and seek bar caches but
        // keeps this one.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The item is read through the adapter, so the list must exist. trackTitleView is cleared
     * because updatePlaybackUi sets the title only while that cache is null, which makes the new
     * track's text appear. If the service is not bound yet, the play intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only the three RingtoneManager types mapped from menu groups 1 to
                // 3; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's current playlist with an empty expander-built playlist that carries the
     * storage name and modes. It then asks the manager to expand the four resource arrays and save
     * the result to the JSON file; the answer comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        // Load information about tracks from static arrays
        // Start playlist manager to expand the playlist
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio242295_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageName = "Radio242295/radio_playlist_848985_666623_242295";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = getClass().getName();
        Radio242295_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242295_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242295_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242295_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242295_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242295_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. The scroll position
     * comes from the "listIndex" value written by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter.ItemClickListener itemClickListener = this;
            PlaylistAdapter.ContextMenuListener contextMenuListener = this;
            PlaylistAdapter adapter = new PlaylistAdapter(this, itemClickListener, contextMenuListener,
                    playlist, R.layout.audio_list_row_radio242295);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleRow = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleRow);
            }
        }

        // Check for autoplay conditions
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only when the service is stopped, or paused
            // on another playlist. Both autoplay requests are then cleared. Without a service,
            // nothing is cleared, and onServiceConnected handles autoplay later.
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsPlaying = playlist.matches(servicePlaylist);
                boolean isPaused = audioService.isPaused();
                if (audioService.isStopped() || (isPaused && !playlistIsPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsPlaying = playlist.matches(servicePlaylist);
                boolean isPaused = audioService.isPaused();
                if (audioService.isStopped() || (isPaused && !playlistIsPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for shuffle and repeat modes, separate from the per-activity
        // getPreferences file that holds the list position.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Priority order: this playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleRow;
            // NO_POSITION, for example an empty list, is stored as row 0. The playlist's player
            // state name and current index are saved next to it.
            firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == RecyclerView.NO_POSITION) {
                firstVisibleRow = 0;
            }
            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleRow);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 writing system settings needs no grant, so this is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Opens the system screen for this package's settings-write permission with request code 50;
     * onActivityResult resumes the pending sound request if the grant was given.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                            startActivityForResult(intent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            // Cancel
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            // Cancel
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
            }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checks the permission again instead of trusting resultCode. When granted, the pending
        // request restarts through setSoundWithPermission, which may still ask for storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startRefreshAnimation() {
        // Example: a refresh started from onCreate before the menu exists sets progressWhenReady,
        // and onCreateOptionsMenu expands the action view once the item exists.
        boolean needPending = true;
        if (refreshMenuItem != null) {
            needPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = needPending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title comes from the service only
        // while trackTitleView is unset, and the progress loop is started when the service is
        // playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (!audioService.isStopped()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing this playlist, play
        // in every other case.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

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

    private void savePlaylist() {
        // Start playlist manager to save the playlist
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.action.SAVE", null,
                this, Radio242295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242295_playlist.json");
        // The intent carries only the file name; the playlist itself goes through the manager's
        // static slot, so it must be set before the service starts.
        Radio242295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //------------------------------------------------------------------------------------------
    // Callback methods

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index and goes to super; any other id is the row index
        // set in onCreateItemContextMenu.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    int errorMessageId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String trackName = buildNowPlayingText(audioItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                        ThemeColors.nameFor(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stores the item and shows the progress dialog; onPrepareDialog for id 3
                        // starts the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    boolean isStream = audioItem != null && audioItem.isDownloadable();
                    if (audioItem != null && isStream) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        if (!isLiveStream) {
                            String audioUri = audioItem.uri;
                            // The two PendingIntents get separate ids from IdGenerator, so they
                            // are not merged with each other or with earlier ones.
                            final int pendingIntentRequestCode = IdGenerator.nextId();
                            Intent playIntent;
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            // The play intent carries the track index, player type 3, playlist id,
                            // manager action prefix, title and a PendingIntent that reloads the
                            // playlist file. It is wrapped as the autoplay PendingIntent that the
                            // cache service fires after the download.
                            playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio242295_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent;
                            loadIntent = Radio242295_PlaylistManager.createLoadIntent(this, "Radio242295_playlist.json");
                            PendingIntent playlistIntent;
                            playlistIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                                    playlistIntent);
                            PendingIntent autoPlayIntent;
                            autoPlayIntent = PendingIntent.getService(this,
                                    pendingIntentRequestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service gets the download call directly; otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioUri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent;
                                    cacheIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioUri);
                                    cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    boolean isStream = audioItem != null && audioItem.isDownloadable();
                    if (audioItem != null && isStream) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        if (!isLiveStream) {
                            String audioUri = audioItem.uri;
                            // A download without autoplay, for downloadable items that are not
                            // live streams.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioUri);
                            } else {
                                Intent cacheIntent;
                                cacheIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioUri);
                                cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(menuItemIndex);
                trackEvent = true;
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act only when this playlist is the service's and the
                    // chosen row is its current track.
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex);
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex);
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex);
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        // Reset stops playback and sets the cached progress to 0. A row that is
                        // not playing only has its progress reset, and only when the cache service
                        // is bound.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            String audioUri = audioItem.uri;
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the uri.
                            audioCacheService.deleteCachedFile(audioUri);
                        } else {
                            String audioUri = audioItem.uri;
                            Intent removeIntent;
                            removeIntent = new Intent(
                                    "com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioUri);
                            startService(removeIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The audio service is bound with the START action and player type 3, and the cache
        // service is bound as well. Each receiver is registered only when its field is null, so a
        // second onStart without onStop does not register twice.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates at once for a service that is already bound; a new binding updates again in
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: a manager status of EXPANDED runs the expansion again,
        // and SAVED reloads with an 86,400,000 ms (one day) age limit.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242295_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(3600 * 1000 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys pair with the reads in onCreate; the scroll offset is saved only while the info
        // dialog is showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View toSave = trackInfoView.findViewById(R.id.scrollview);
            if (toSave != null) {
                trackInfoScrollY = toSave.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and playback state every time the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        // The playlist is saved first, then the cache task is cancelled before the cache service
        // is unbound, so its loop stops calling the service. Broadcasts are no longer received
        // afterwards, and the cleared view caches are looked up again on next use.
        super.onStop();
        // An expandable playlist is saved on the way out unless the manager is saving or expanding.
        if (playlistExpandable) {
            if (!Radio242295_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound || cacheServiceStarting) {
            unbindService(audioCacheConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and the service reference dropped, so later callbacks see a null
        // service; the blink timer is stopped so it no longer touches the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int optionsMenuLayoutId = R.menu.radio_list_options_menu;
        inflater.inflate(optionsMenuLayoutId, menu);
        // With showShareAction set, share is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (showShareAction) {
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

        // The refresh action stays only when needRefresh is set. An animation requested before the
        // menu existed starts now that refreshMenuItem is set.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)  {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.goto_current_track:
                // Always answers with the R.string.no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // The repeat items need a playlist; without one they fall through to super as
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Save playback information
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                // Force stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String trackName = "";
                // While the service is active, its now-playing text is used unless it is empty or
                // equals R.string.no_track, followed by the uri of a remote current item.
                // Otherwise the playlist's current item is described. Example: nothing playing and
                // no current index gives the text built from the app label.
                if (audioService != null && !audioService.isStopped()) {
                    String streamMetadataInfo = audioService.getNowPlayingText();
                    if (streamMetadataInfo != null && streamMetadataInfo.length() > 0
                            && !streamMetadataInfo.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, streamMetadataInfo);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackName = buildNowPlayingText(audioItem);
                    }
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            ThemeColors.nameFor(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the content ad layout once the base class signals a delayed
        // load.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
