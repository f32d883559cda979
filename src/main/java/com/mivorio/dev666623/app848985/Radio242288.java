/*
 * Shows one radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents, while a second binding to
 * AudioCacheService lets CacheSyncTask bring each track's cache record in line with the files on
 * disk. The playlist is either built straight from resource arrays or loaded, saved and expanded
 * by the Radio242288_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Whichever of playlist loading and service binding finishes second
 * resolves any pending autoplay. AudioServiceReceiver keeps the title, time text, play/pause
 * buttons and blinking time display in step with playback broadcasts. Bindings and receivers are
 * set up in onStart and torn down in onStop, and track details are fetched by background tasks
 * whose results are posted through mainHandler into dialog 2, with dialog 3 as the progress dialog
 * shown while they run.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Radio242288 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares one helper; in this class it only answers
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
    /**
     * Flipped by the blinker runnable on each tick; its current value decides whether that tick
     * shows or hides the time text.
     */
    private boolean blinkVisible;
    private AudioCacheService cacheService;
    /**
     * Set when the cache connection reports connected and cleared on disconnect or in onStop;
     * together with cacheBindRequested it stops onStart from binding the cache service twice.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheHelper cacheSession;
    /**
     * A fresh task is started each time the cache service connects, and onStop cancels it so it
     * does not outlive the binding.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created in the constructor with the no-argument Handler, so it posts to the thread that
     * built the activity; metadata callbacks use it to get dialog work onto the UI thread.
     */
    private final Handler mainHandler;
    private TextView currentTimeView;
    /**
     * Runs the toggle runnable built in the constructor; started when playback of this playlist is
     * paused and stopped by stopBlinking or onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * Self-reposting runnable that refreshes the seek bar and time every second while the service
     * reports playing.
     */
    private Runnable progressUpdater;
    /**
     * The constructor sets this false; onCreateItemContextMenu only adds the alarm entry and
     * onContextItemSelected only acts on group 3 when it is true.
     */
    private boolean alarmAllowed;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * True only for a fresh launch that did not come from the notification; consumed once, by
     * whichever of the service connection or refreshPlaylistView sees both a playlist and a
     * service first.
     */
    private boolean autoPlayPending;
    /**
     * Registered in onStart for the ringtone service's result broadcasts and unregistered in
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The constructor sets this false; it gates the ringtone context-menu entry and group 1
     * handling.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerMode;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is absent; saved as
     * StatusText and compared with the no_track string when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist resources need expanding through the playlist manager; restored from
     * saved state and used by onRestart and onStop to decide whether to reload or save.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    /**
     * Receives load, save, expand and error broadcasts from the playlist manager between onStart
     * and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private boolean shareAllowed;
    /**
     * Ringtone action (1, 2 or 3) awaiting a permission result, or -1 when nothing is pending;
     * every outcome of the permission flows clears it back to -1.
     */
    private int pendingPermissionType;
    /**
     * Playlist position of the track the pending ringtone action applies to, or -1; cleared
     * together with pendingPermissionType.
     */
    private int pendingTrackIndex;
    /**
     * Track position requested through the AutoPlayTrack intent extra, or -1; it takes priority
     * over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack;
    /**
     * Set when bindService has been called for the audio service but onServiceConnected has not
     * yet run, so onStart does not bind again.
     */
    private boolean bindRequested;
    private boolean serviceBound;
    private ServiceConnection cacheConnection;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item while the menu holds it; null when the menu has not been created or
     * refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu can expand the
     * refresh action once the item is available.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist needs
     * expanding.
     */
    private boolean refreshNeeded;
    /**
     * One Toast reused by showToast so repeated messages update it rather than creating a new one
     * per call.
     */
    private Toast toast;
    /**
     * Tint for the control icons and text; starts at the constructor default and is replaced by
     * applyToolbarColor.
     */
    private int themeTint;
    /**
     * Derived from themeTint through the toolbar theme in applyToolbarColor; equals themeTint when
     * the theme attribute does not resolve.
     */
    private int themeTintDark;
    private int toolbarColor;
    /**
     * String resource for the app label, resolved in onCreate while still -1; used as the fallback
     * subject of shared text.
     */
    int appLabelId;

    /**
     * Scroll offset of the track-info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Title text for dialog 2; the other trackInfo fields below are its sections, each hidden in
     * onPrepareDialog when empty, and all are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by applyTrackInfo from StreamInfo; empty for tracks
     * without stream info.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while dialog 2 should be visible; set just before showDialog(2) and cleared by its OK
     * button or cancel.
     */
    boolean trackInfoShowing;
    /**
     * Background metadata lookup currently running for dialog 3; cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Track whose details are being fetched; saved as GettingTrackInfo so a recreated activity
     * knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Last stream URL whose metadata request failed, so isNewBadUrl can skip it; volatile so a
     * write from any thread is seen by later readers.
     */
    volatile String lastBadUrl;
    private ImageButton stopButton;
    /**
     * When true, onCreateOptionsMenu shows the share item as an action with its icon; when false
     * it removes the item.
     */
    private boolean showShareAction;

    /**
     * Sets every default before onCreate runs and builds the two service connections, the blink
     * runnable and the progress runnable once, so each bind and post reuses the same objects.
     */
    public Radio242288() {
        this.appLabelId = -1;
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        // Default only; onStart replaces it with the stored preference.
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.themeTint = -536870913;
        this.themeTintDark = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        // The no-argument Handler takes the constructing thread's Looper, which for an activity is
        // the main thread.
        this.mainHandler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Shared by onStart and playTrack; unbindService in onStop must receive this same
        // instance.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service in its service field; get()
                // returns the AudioService instance itself.
                audioService = (AudioService) ((ServiceBinder) binder).service.get();
                serviceBound = true;
                // Updates title, time and buttons from the service before the playlist is
                // reconciled, so the UI reflects any playback already running.
                syncPlaybackUi();
                // A service paused on this playlist makes the time text blink right away instead
                // of waiting for the next state broadcast.
                if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // Reconciliation needs both sides; if the playlist is still loading,
                // refreshPlaylistView does the autoplay part later.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service playlist that is non-empty and matches ours replaces our instance,
                    // so the activity and service share one current index and state; a null or
                    // empty service playlist is replaced by ours instead.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // If the service holds a non-empty playlist that does not match, neither
                        // side is changed here.
                        if (Radio242288.this.playlist.matches(servicePlaylist)) {
                            Radio242288.this.playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(Radio242288.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // canAutoPlay is true when the service is stopped, or paused on a different
                    // playlist; since && binds tighter than ||, a service paused on this playlist
                    // gives false, so reopening the screen does not restart that track.
                    boolean isPlayingThisPlaylist = Radio242288.this.playlist.matches(audioService.getPlaylist());
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist;
                    // An explicit autoPlayTrack wins over the plain autoPlayPending case, which
                    // starts position 0; both flags are cleared whether or not playback starts, so
                    // autoplay is tried once.
                    if (Radio242288.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(Radio242288.this.autoPlayTrack);
                        }
                        Radio242288.this.autoPlayTrack = -1;
                        Radio242288.this.autoPlayPending = false;
                    } else if (Radio242288.this.autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        Radio242288.this.autoPlayPending = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy, so
                // code that checks audioService for null still sees a service after a disconnect.
                serviceBound = false;
            }
        };
        // Shared by onStart and onStop like playerConnection; onServiceConnected kicks off a cache
        // reconciliation each time the cache service binds.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                cacheBound = true;
                // The file names are handed to the cache service before the sync task starts, so
                // the task reads cache records from those files.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.prefetchCache("Radio242288_cache.dat");
                // The task reads playlist, service and cache state through its activity field, so
                // that field must be set before execute.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio242288.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheSession = null;
            }
        };
        // Each tick alternates the time text between VISIBLE (0) and INVISIBLE (4); INVISIBLE
        // keeps the view's space, so the controls do not shift while blinking.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The time view is looked up lazily by setTimeText, so it can still be null when
                // the timer first fires.
                if (currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (blinkVisible) {
                        view = currentTimeView;
                        visibility = 0;
                    } else {
                        view = currentTimeView;
                        visibility = 4;
                    }

                    view.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }

            }
        });
        // Reads the position from the service and shows it; the two branches differ only in
        // whether a seek bar is updated and which view reposts the next run.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {

                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none to report, so the text falls
                        // back to 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        // Reposts only while playing, so the loop ends by itself on pause or stop;
                        // syncPlaybackUi starts it again when playback resumes.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }

                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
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
    }

    /**
     * Builds the share line for a track. Title "Song" with artist "A" and year "1999" gives "Song
     * (A, 1999)"; album "B" alone gives "Song (B)". Remote items add their URI after a space, an
     * item with no title uses the URI alone, and the result is wrapped in R.string.listening_to or
     * returned as "" when nothing is known.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is only added when at least one of artist, album or year
                // is non-empty; a bare title stays as is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = name + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    name = details + ")";
                }
                // Remote items also carry their URI, so the shared text includes a link to the
                // stream.
                if (item.isRemote()) {
                    String prefix;
                    if (name.length() > 0) {
                        prefix = name + " ";
                    } else {
                        prefix = name;
                    }

                    text = prefix + item.uri;
                } else {
                    text = name;
                }
            } else {
                // Without a title the URI is the only text; an empty URI leaves text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result lets callers substitute the app name instead of sharing a bare
        // "listening to" phrase.
        return text.length() > 0 ? this.getString(R.string.listening_to, new Object[]{text}) : "";
    }

    /**
     * Second step of the ringtone flow, after write-settings access. The type and track are stored
     * first so the rationale dialog and onRequestPermissionsResult can find them; a
     * checkSelfPermission result other than 0 (PERMISSION_GRANTED) starts the storage permission
     * request, otherwise the ringtone is set at once.
     */
    private void setRingtoneWithPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android asks for a rationale, the request is only made after the user presses
            // OK (BUTTON_POSITIVE, -1); Cancel or a dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and knows which
                                // sound to set.
                                ActivityCompat.requestPermissions(Radio242288.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio242288.this.pendingPermissionType);
                                return;
                            case -2:
                            default:
                                Radio242288.this.pendingPermissionType = -1;
                                Radio242288.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio242288.this.pendingPermissionType = -1;
                        Radio242288.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // Same request-code convention as above: the code is the menu type 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Menu types map to the ringtone types used by setRingtone and ringtoneTypeName: 1 stays
        // 1, 2 stays 2 and 3 becomes 4; any other type does nothing.
        switch (type) {
            case 1:
                this.setRingtone(index, 1);
                break;
            case 2:
                this.setRingtone(index, 2);
                break;
            case 3:
                this.setRingtone(index, 4);
                break;
            default:
                break;
        }

        // Cleared after the direct path too, so a later permission result cannot replay this
        // request.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and maxAgeMillis travels
     * with the request as an extra.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.action.LOAD", null, this, Radio242288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242288_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Final step of a metadata lookup, called from task callbacks. The pending fields are cleared
     * first so a later cancel of the progress dialog finds no task; the dialog work is posted to
     * mainHandler so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed, the fields are filled and
                    // trackInfoShowing is set before showDialog(2), because onPrepareDialog only
                    // fills the views while trackInfoShowing is true.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }

    }

    /**
     * Fills the dialog 2 fields from the item and optional stream info; artist, album and year are
     * cleared here and only the metadata callback refills them. A null streamInfo, or the
     * StreamInfo.empty() instance compared by reference, leaves the stream section empty and the
     * title as the item's title.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String string;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song: "Station" and "Song X" give "Station", empty line, "Song X".
            if (streamInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = (new StringBuilder()).append(item.title).append(crlf).append(crlf).append(streamInfo.getSongTitle()).toString();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Status lines in order: offline or online (online equal to 0 means offline), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, one per line
            // separator.
            string = (new StringBuilder()).append(this.getString(((streamInfo.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online))).append(crlf).append(this.getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners})).append(crlf).append(this.getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners})).append(crlf).append(this.getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners})).append(crlf).append(this.getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate})).toString();
        } else {
            this.trackInfoTitle = item.title;
            string = "";
        }

        this.trackInfoShoutcast = string;
        this.trackInfoDescription = item.description;
    }

    /**
     * The same listener is attached to OK and Cancel, so it must tell them apart by which: -1 for
     * BUTTON_POSITIVE and -2 for BUTTON_NEGATIVE; the cancel listener covers back press or an
     * outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service is on this playlist; in every other
     * case play is shown, so playback of another screen's playlist never shows a pause button
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visibleForRadio = playing && this.isPlayingPlaylist();
        // Both buttons are found lazily, since this can run before or after the controls stub is
        // inflated.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            int play_visibility;
            if (visibleForRadio) {
                play_visibility = View.GONE;
            } else {
                play_visibility = View.VISIBLE;
            }

            this.playButton.setVisibility(play_visibility);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            int pause_visibility;
            if (visibleForRadio) {
                pause_visibility = View.VISIBLE;
            } else {
                pause_visibility = View.GONE;
            }

            this.pauseButton.setVisibility(pause_visibility);
        }

    }

    /**
     * True for a non-null URL that differs from the last failing one; null gives false, so a live
     * stream with no URI skips the network lookup.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks the cache service for the on-disk path of a cache entry and checks that the file
     * exists; false when the cache service is not bound or the path is null or empty.
     */
    private boolean isCachedFile(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCachedPath(path)).exists();
    }

    /**
     * First step of the ringtone flow on API 23 and up. OK (-1) opens the system write-settings
     * screen for this package with request code 50, which onActivityResult matches to continue;
     * Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Moves playback state from the service's playlist onto a freshly loaded one, then gives the
     * new one to the service. It returns without touching the service when the service's playlist
     * is neither equal to the current one nor matches the new one; equal playlists skip the index
     * work but still copy playerState.
     */
    private void syncPlaylistFromService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the item is searched in the new
                    // playlist, first by identity and then by URI. Example: service index 4
                    // holding another item, current item found at 2, so the new playlist's index
                    // becomes 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 (nothing found) is not valid, so the new playlist keeps its
                    // own current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }

            // Reached whenever the service is bound and playlist is non-null, including when the
            // service had no playlist, so the service always ends up holding this playlist.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Null or empty messages are ignored; the toast is created once and then only its text
     * changes.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same instance, then stores it under PLAYLIST_MODE with commit, which writes
     * synchronously. Menu paths pass a null message and so show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and straight onto the activity's
     * playlist, and is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Finds the time view on first use and keeps it; later calls reuse the cached view.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * swatchMode -1 means the tint comes from the toolbar theme's primary color; any other value
     * is used as the tint directly. If the theme attribute does not resolve, themeTint keeps its
     * previous value.
     */
    private void applyToolbarColor(int swatchMode) {
        if (swatchMode == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                swatchMode = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeRes));
                this.themeTint = swatchMode;
            }
        } else {
            this.themeTint = swatchMode;
        }

        this.themeTintDark = this.themeTint;
        // The darker tint is derived from the same toolbar theme; without that theme it stays
        // equal to themeTint.
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.themeTintDark = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeRes), this.themeTint);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the tint through the icon's own alpha, so the icon keeps its shape but
            // takes the tint color.
            playView.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeTint);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeTint);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeTint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in a fixed order, each ending with a long toast: external storage mounted,
     * playlist present, valid index, not a live stream, and phone capability for type 1. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type, and reports back
     * through ringtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only a plain ringtone (type 1) needs telephony; notification (2) and alarm
                    // (4) sounds are allowed on devices without a phone.
                    if (this.isPhoneCapable() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                        return;
                    }

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is stored before the view lookup, so saved state and the Stopped handling still
     * see the text when the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Moves the playlist's current index first, then takes the item from the adapter; with no
     * adapter or no item at that position nothing plays, and without a bound service nothing is
     * sent even though the index already moved.
     */
    private void playTrack(int trackIndex) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null) {
            if (this.audioService != null) {
                // The service gets this playlist before the play intent, so the track index in the
                // intent refers to this list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
                // The play command goes through startService, so the service stays started after
                // the activity unbinds in onStop.
                this.startService(intent);
                // Dropping the cached title view makes syncPlaybackUi fetch the now-playing text
                // from the service again.
                this.trackTitleView = null;
                if (this.serviceBound) {
                    this.syncPlaybackUi();
                } else {
                    // When not yet bound, the play intent is reused for the bind; the connection
                    // callback then syncs the UI.
                    this.bindRequested = true;
                    this.bindService(intent, this.playerConnection, 1);
                }
            }

        }

    }

    /**
     * Accepts only the ringtone types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else, so callers must map menu type 3 to 4 first.
     */
    private String ringtoneTypeName(int type) {
        int ringtoneType;
        switch (type) {
            case 1:
                ringtoneType = R.string.ringtone;
                break;
            case 2:
                ringtoneType = R.string.notification_sound;
                break;
            case 4:
                ringtoneType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(ringtoneType);
    }

    /**
     * Returns "radio_event": the lower-cased activity type plus a suffix.
     */
    private static String buildAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an expander-built playlist (current shuffle mode, repeat OFF) as the manager's
     * current playlist, then starts the EXPAND action with the four track resource arrays and asks
     * for a save afterwards. The refresh action stays expanded until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio242288_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageName = "Radio242288/radio_playlist_848985_666623_242288";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = this.getClass().getName();
        Radio242288_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242288_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242288_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242288_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242288_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242288_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter on first use, passing this as the click, context-menu and activity
     * arguments, and otherwise swaps in the current playlist. It then scrolls to the saved
     * listIndex (0 by default) and runs the same autoplay rule as the service connection, since
     * either one may be the last to become ready.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            SharedPreferences prefs;
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio242288));
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the named file used by
            // getPlaylistPrefs; listIndex, playerState and currentTrack live here.
            prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int p = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(p);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean isPlayingThisPlaylist;
                if (this.autoPlayTrack >= 0) {
                    isPlayingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                    // Autoplay only when the service is stopped or paused on a different playlist,
                    // the same rule as in onServiceConnected.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    isPlayingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }

            }
        }

    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlaylistPrefs() {
        return this.getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist's shuffle mode comes first, then the service's, and SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it; -1 (no row
     * fully visible) is stored as 0. The playlist's state and current index are written only when
     * a playlist exists. Runs from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", currentIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * True only when the bound service's playlist matches this activity's playlist; most UI
     * updates and every AudioServiceReceiver action depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Besides stopping the timer, the time text is forced visible because the last tick may have
     * left it invisible; with no time view nothing is done.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only 23 and later need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * getPhoneType returns 0 (PHONE_TYPE_NONE) on devices without telephony; a missing
     * TelephonyManager is treated as phone-capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * With the menu present the refresh action view is expanded now; otherwise progressPending
     * defers it to onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean pending;

        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressPending = pending;
    }

    /**
     * Finds the seek bar lazily, sets it to 0 and resets the time text to 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Also clears progressPending, so a menu created later does not expand the action again.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is only fetched when the
     * title view is not cached, which playTrack and onStop arrange by clearing it; the one-second
     * progress loop starts only while playing.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (!this.audioService.isStopped()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int pos = this.audioService.getPosition();
                String time = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                this.setTimeText(time);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The manager saves whatever playlist is published through setCurrentPlaylist, so this
     * playlist is published before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.action.SAVE", null, this, Radio242288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242288_playlist.json");
        Radio242288_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }

    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        buildAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the row position so onContextItemSelected can find the track;
     * the group id names the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid
     * positions get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (this.ringtoneAllowed && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio242288_activity_title);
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
        String[] result = this.getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared static helper for the material style.
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 comes back from the write-settings screen. Only canWriteSettings decides the
     * outcome, not resultCode: if writing is now allowed and a ringtone action is pending, the
     * flow continues to the storage step; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean denied;
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }

                denied = false;
            } else {
                denied = true;
            }

            if (denied) {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the play action for the playlist's current index (0 without a playlist), pause
     * and stop send their actions, previous and next either drive the service or only move the
     * local index, and the shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The playlist's current index is sent, so play resumes at the selected row
                    // rather than at the top.
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    buildAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves to the previous track; otherwise
                // only the local index moves and the list is redrawn, without starting playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; every other mode goes back to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; without a playlist
                // the current mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The item id is the track position set when the menu was built, and an id of -1 goes to
     * super. Groups other than 6 choose the action; unknown groups go to super, and known groups
     * fall through to return true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean progressReset = false;
                switch (groupId) {
                    case 1:
                        // Ringtone order: write-settings access first, then the storage permission
                        // inside setRingtoneWithPermission, then setRingtone.
                        if (this.ringtoneAllowed) {
                            if (!this.canWriteSettings()) {
                                this.requestWriteSettingsPermission(1, id);
                                return true;
                            }

                            this.setRingtoneWithPermission(1, id);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (!this.canWriteSettings()) {
                                this.requestWriteSettingsPermission(2, id);
                                return true;
                            }

                            this.setRingtoneWithPermission(2, id);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (!this.canWriteSettings()) {
                                this.requestWriteSettingsPermission(3, id);
                                return true;
                            }

                            this.setRingtoneWithPermission(3, id);
                            return true;
                        }
                        break;
                    case 4:
                        // Shared text comes from buildNowPlayingText, falling back to "listening
                        // to" with the app name when that is empty, and is sent as a plain-text
                        // ACTION_SEND.
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(id);
                                if (audioItem != null) {
                                    String text = this.buildNowPlayingText(audioItem);
                                    if (text.length() == 0) {
                                        text = this.getString(R.string.listening_to, new Object[]{ThemeColors.nameFor(this, this.appLabelId)});
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Download with autoplay: a PendingIntent wraps a play intent for this track
                    // and playlist, plus a nested PendingIntent that reloads the playlist JSON,
                    // and the cache service fires it when the download completes. Live streams and
                    // items that are not cacheable are skipped.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // PendingIntents with the same intent and request code are merged
                                // by Android, so each one gets a fresh id from IdGenerator to keep
                                // it distinct.
                                int transactionId = IdGenerator.nextId();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", playlist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242288_PlaylistManager.getPackagePrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio242288_PlaylistManager.createLoadIntent(this, "Radio242288_playlist.json");
                                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, transactionId, playIntent, 0);
                                // Without a PendingIntent the download is not started, and the
                                // user is told the audio service could not start.
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                // The bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same URI and autoplay data starts
                                // AudioCacheService.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }

                                buildAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    // Download without autoplay; the same bound-or-intent choice as group 11, with
                    // AUTOPLAY false.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri);
                                    return true;
                                }

                                intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the selection is only
                    // consumed.
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 both start playback of the chosen row.
                    case 14:
                    case 15:
                        this.playTrack(id);
                        buildAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause only applies when this row is the current track of the playlist
                        // the service is playing.
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        break;
                    // Resets the stored listening progress of a row to 0. For the current track
                    // the service is stopped first; for any other row the progress is reset only
                    // when the cache service is bound. The list is redrawn when something was
                    // reset.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getItemUri(id), 0);
                                }

                                progressReset = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(id), 0);
                                progressReset = true;
                            }

                            if (progressReset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Deletes the cached file directly through the bound service, or through a
                    // DELETE intent to AudioCacheService otherwise.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }

                                intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Group 6, track info: the item is stored in pendingItem and the progress dialog
                // is shown; onPrepareDialog for dialog 3 reads pendingItem to start the lookup.
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores saved dialog and menu
     * state, decides autoplay, and then either builds the playlist from resources or asks the
     * playlist manager for it, unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio242288_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID (-1) leaves the inflated layout's own root id in place instead of
            // overriding it.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            // When inflation yields no view, the stub is hidden so it takes no space.
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which lets it skip a full relayout on
        // adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appLabelId == -1) {
            this.appLabelId = ThemeColors.appLabelRes(this);
        }

        boolean hasTrackInfo = false;
        // A saved GettingTrackInfo item means a lookup was interrupted by recreation, so
        // hasTrackInfo turns true just as it does for a visible info dialog.
        if (savedInstanceState != null) {
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = this.trackInfoShowing;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            String status = this.statusText;
            if (status != null) {
                // The saved status text is restored into the title view straight away, before any
                // service broadcast arrives.
                this.setTrackTitle(status);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is -1 unless the launching intent names a track; fromNotification
            // suppresses the generic autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Generic autoplay applies only to a fresh start (no saved state) that did not come from
        // the notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from its saved JSON, and any
        // other playlist is built from the resource arrays and shown at once.
        if (!Radio242288_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242288_track_types, R.array.Radio242288_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The maximum age is one day (86,400,000 ms = 24 × 60 × 60 × 1000) normally, and 0
                // when a track-info dialog or lookup is being restored.
                long maxAge = !this.trackInfoShowing && !hasTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageName = "Radio242288/radio_playlist_848985_666623_242288";
                expander = expander.withResources(this, R.array.Radio242288_track_files, R.array.Radio242288_track_titles, R.array.Radio242288_track_descriptions, R.array.Radio242288_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is loading or expanding, its result arrives through the receiver
            // registered in onStart; only a fresh start recomputes the flags, and an expansion in
            // progress shows the refresh action.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242288_track_types, R.array.Radio242288_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio242288_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // The initial tint comes from the toolbar theme; onToolbarSwatchReady may apply a
        // different one later.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info alert and dialog 3 the indeterminate progress dialog for a
     * lookup; other ids go to super. The inflated info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear trackInfoShowing, so a recreated activity does not
                // reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes dialog 3, so
                // the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item becomes an always-visible action when showShareAction is set, and is removed
     * otherwise. The refresh item is kept only when refreshNeeded, and is expanded now if an
     * expansion started before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the base class gets the inflater along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blinker so its
     * runnable no longer touches the time view.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Menu actions; unhandled ids go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position and playback state are saved before expanding, so the list can
            // return to the same row once the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                this.expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service's now-playing text unless it is the no_track
            // placeholder, and adds the current item's URI for remote items; with a stopped
            // service the playlist's current item is used; with nothing known the app name fills
            // in.
            case R.id.share: {
                String positionText = "";

                if ((audioService != null) && !audioService.isStopped()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        positionText = getString(R.string.listening_to, trackTitle);
                    }

                    // This branch uses whatever item the service reports, whether or not the
                    // service is on this playlist.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (positionText.length() > 0) {
                            positionText = positionText + " ";
                        }

                        positionText = positionText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    positionText = buildNowPlayingText(playlist.getCurrentItem());
                }

                String dialogText = (positionText.length() == 0) ? getString(R.string.listening_to, ThemeColors.nameFor(this,
                        appLabelId)) : positionText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, dialogText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * State is saved on every pause, so the list position survives even when the activity is not
     * stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Dialog 2 gets its views filled from the trackInfo fields; dialog 3 starts the lookup for
     * pendingItem, or is removed when there is none.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Views are only filled while trackInfoShowing is true, which showTrackInfo and the
            // metadata callback set before calling showDialog(2).
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }

                // Each section (artist, album, year, stream status, description) shows its
                // heading, rule and text only when its field is non-empty, and hides all three
                // otherwise.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // ScrollView knows its content height and trackInfoScrollY can be reached.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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

                return;
            }
        } else if (dialogId == 3) {
            // A local copy of pendingItem is captured, so the callbacks below refer to this item
            // even if the field changes later.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams use MetadataTask2 for stream status; a URL that failed last time
                // skips the network and shows the dialog with empty stream info.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadUrl(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask2 streamMetadataRetriever = new MetadataTask2(new MetadataTask2.ResultListener() {
                            @Override
                            public void onResult(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // remember the failing stream so the next request skips the lookup;
                                // onResult then shows the empty info
                                lastBadUrl = item.uri;
                            }
                        });
                        this.pendingTask = streamMetadataRetriever;
                        streamMetadataRetriever.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Non-live items use an InfoCallback that gets album, artist and year from the
                // file's tags.
                this.pendingItem = item;
                InfoCallback metadataListener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result is handled like an error: the dialog still opens, with the
                        // item's own title and description.
                        if (info == null) {
                            onError();
                            return;
                        }
                        // Values are copied into finals so the posted runnable can use them; the
                        // pending fields are cleared right away so a cancel does not act on a
                        // finished task.
                        final String album = info.album, artist = info.artist, year = info.year;
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // applyTrackInfo with null stream info resets the fields and
                                    // sets title and description; the tag values are applied after
                                    // it so they are not cleared.
                                    applyTrackInfo(item, null);
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    public void onError() {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                };
                // Assets are opened through the AssetManager as a file descriptor instead of a
                // URI.
                if (item.isAsset()) {
                    AssetInfoTask getAssetMetadata = new AssetInfoTask(metadataListener);
                    this.pendingTask = getAssetMetadata;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when non-empty: folder "radio" and URI
                        // "a.mp3" give "radio/a.mp3"; otherwise the URI is used as given.
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        getAssetMetadata.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item has its tags read from its URI on a background task.
                StreamInfoTask streamMetadataTask = new StreamInfoTask(metadataListener);
                this.pendingTask = streamMetadataTask;
                streamMetadataTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, nothing is looked up; removal of the progress dialog is posted
            // rather than done inside its own prepare call.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission; grant result 0 is
     * PERMISSION_GRANTED, and code 3 sets an alarm sound, type 4. The pending values are cleared
     * after every result, granted or not, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the ad manager resumes and the manager's status decides the reload:
     * EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age, and any other
     * status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242288_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the last failing URL, the dialog texts and flags, the menu flags and
     * the status text; the dialog's scroll offset is written only while it is showing, so
     * otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action and player type 3, binds the cache service,
     * and registers three local receivers; each step is guarded so repeated starts do not
     * double-bind or double-register, and onStop undoes each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service when it is not running.
            this.bindService(intent, this.playerConnection, 1);
        }

        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // When the service is already bound from an earlier start, the UI is synced now; otherwise
        // onServiceConnected does it.
        this.syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers, drops cached views and
     * collapses the refresh action.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio242288_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A pending bind is unbound too. Resetting bindRequested lets the next onStart bind
        // again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes syncPlaybackUi and resetProgress look them up again
        // after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * clr -1 leaves the controls' background unchanged; themeMode goes to applyToolbarColor, where
     * -1 means the theme's own tint.
     */
    @Override
    protected void onToolbarSwatchReady(int clr, int themeMode) {
        if (clr != -1) {
            this.toolbarColor = clr;
            LinearLayout ctrlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (ctrlLayout != null) {
                ctrlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(themeMode);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts; at most one action branch runs per broadcast,
     * tracked by handled.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handled = false;
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or is on the old one, which decides whether the service gets the new one below.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                        .matches(Radio242288.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read from the old playlist before replacement so it carries
                // over; repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = Radio242288.this.getPlaylistMode();
                Playlist newPlaylist = Radio242288_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio242288.this.playlist = newPlaylist;
                    Radio242288.this.playlist.repeatMode = repeatMode;
                    Radio242288.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: the service's position is copied onto the new playlist first,
                    // then the list is redrawn, the playlist is saved and the service gets the new
                    // instance.
                    Radio242288.this.syncPlaylistFromService(Radio242288.this.playlist);
                    Radio242288.this.refreshPlaylistView();
                    Radio242288.this.savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(Radio242288.this.playlist);
                        audioService.playerType = 3;
                    }

                    Radio242288.this.syncPlaybackUi();
                    if (audioService != null && Radio242288.this.isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio242288.this.startBlinking();
                    }
                }

                handled = true;
            }

            if (!handled) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays.
                if ("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                    handled = true;
                }
            }

            if (!handled) {
                // Same replacement as PLAYLIST_LOADED, but without a save here because the expand
                // request asked for SAVE_AFTER_EXPANDING; the refresh action is collapsed either
                // way.
                if ("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                            .matches(Radio242288.this.playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = Radio242288.this.getPlaylistMode();
                    Playlist newPlaylist = Radio242288_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        Radio242288.this.playlist = newPlaylist;
                        Radio242288.this.playlist.repeatMode = repeatMode;
                        Radio242288.this.playlist.shuffleMode = shuffleMode;
                        Radio242288.this.syncPlaylistFromService(Radio242288.this.playlist);
                        Radio242288.this.refreshPlaylistView();
                        if (isPlaying) {
                            audioService.setPlaylist(Radio242288.this.playlist);
                            audioService.playerType = 3;
                        }
                    }

                    hideRefreshItem();
                    handled = true;
                }
            }

            if (!handled) {
                if ("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    handled = true;
                }
            }

            if (!handled) {
                String error;
                if ("com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.broadcast.ERROR".equals(action)) {
                    error = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                    if (error != null) {
                        // The STATUS extra is the name of a PlaylistStatus constant; only an
                        // expansion error needs UI work, collapsing the refresh action.
                        PlaylistStatus status = PlaylistStatus.valueOf(error);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                Radio242288.this.hideRefreshItem();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects AudioService playback broadcasts in the controls; every broadcast is ignored unless
     * the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!Radio242288.this.isPlayingPlaylist()) {
                return;
            }

            // Preparing shows pause and clears progress, Stopped resets progress and blanks the
            // title unless it is the no_track text, Playing syncs the UI and restarts the progress
            // loop, Paused shows play and starts blinking; the list is redrawn after any state.
            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions come from the SEEK_POSITION extra, 0 when absent, and are shown on
                    // the seek bar when one is cached.
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder; when the service is stopped and the
                // title is not already the placeholder, the new text is blanked, matching the
                // Stopped state handling.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message in the title when it carries one.
                String message = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs in the background after each cache bind and reconciles every tracked playlist item with
     * the cache: entries marked available lose that flag when caching is off or the file is gone,
     * and DOWNLOADED entries become available or reset to NONE. With a service bound it also
     * restarts queued downloads and sets the current track's state; the result says whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio242288 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Read once per run, so a settings change during the loop applies on the next
                // sync.
                boolean keepCache = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (service != null) {
                    boolean samePlaylist = playlist.matches(service.getPlaylist());
                    // When the service is on another playlist, samePlaylist is false and the
                    // current-track block at the end is skipped for every row.
                    AudioItem currentItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String pathString = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(pathString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(pathString);
                                // An entry stays available only when caching is enabled and its
                                // file exists; otherwise availability is dropped.
                                if (cacheItem.available) {
                                    if (!(keepCache && activity.isCachedFile(cacheItem.path))) {
                                        activity.cacheService.setAvailable(pathString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.isCachedFile(cacheItem.path)) {
                                        activity.cacheService.setAvailable(pathString, true);
                                    } else {
                                        activity.cacheService.setStatus(pathString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items restart only when auto-download is enabled and the
                                // item is cacheable and not a live stream.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track of this playlist is left over from earlier
                                    // playback and is marked STOPPED.
                                    activity.cacheService.setStatus(pathString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        audioCacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        // A stopped service leaves the current row's record as it
                                        // is.
                                        continue;
                                    }
                                    audioCacheService = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(pathString, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the availability pass runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String pathString = audioItem.uri;
                            if (activity.cacheService.isTracked(pathString)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(pathString);
                                if (cacheItem.available) {
                                    if (keepCache && activity.isCachedFile(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(pathString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.isCachedFile(cacheItem.path)) {
                                        activity.cacheService.setAvailable(pathString, true);
                                    } else {
                                        activity.cacheService.setStatus(pathString, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            // The raw AsyncTask returns Object, so the flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // The list is redrawn only when the task was not cancelled, some record changed and
            // the list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }
}
