/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, while a
 * bound AudioCacheService keeps records of downloaded copies. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves an expandable playlist, cancels the
 * cache sync and undoes the bindings and registrations. The playlist field is shared with the
 * service whenever the two match: buttons and menu actions then send intents to the service, and
 * otherwise they only move the local cursor. Loading, expanding and saving run in the playlist
 * manager service, whose broadcasts swap a new playlist in. Track details are fetched by
 * background tasks behind progress dialog 3 and shown in dialog 2.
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

public class Radio242308 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper is shared by every instance of this screen, and the shown code uses it only to
     * answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper libraryHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background colour taken from the toolbar swatch; onToolbarSwatchReady also paints the music
     * controls with it.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTitleText, kept so onSaveInstanceState can store it and onCreate
     * can put it back after recreation.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Nearly every playback
     * path checks it for null first, because the binding is asynchronous and may not have
     * finished.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound is true once the cache connection has arrived. cacheBinding holds the result of
     * bindService, so onStop can unbind a bind that is still pending.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each cache connection, and cancelled and dropped in onStop so its loop stops
     * checking items.
     */
    private CacheSyncTask syncTask;
    /**
     * The inflated layout of dialog 2. onPrepareDialog fills its rows and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. It is saved with the instance state
     * and restored in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of dialog 2. applyTrackInfo and the two info callbacks fill
     * them, and the bundle carries them across recreation. Any empty or null field hides its
     * section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackYear;
    String trackShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is parcelled into the bundle, so a recreated
     * screen reopens the progress dialog and fetches again.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog or destroying the screen cancels it,
     * and each completion path sets it back to null.
     */
    MetadataTask currentTask;
    /**
     * A stream URL that isNewUrl treats as not new, so dialog 3 skips the network lookup for it.
     * It is kept in the bundle, and it is volatile because it may be read outside the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays need expanding into a playlist file. It turns on the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that does not come from a notification. When the
     * playlist and the service are both ready, track 0 is started once and the flag is cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
     * then starts the spinner once the item is inflated.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh action stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be showing. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no label resource has been chosen yet. The share fallback text uses this id through
     * ThemeColors.nameFor.
     */
    int appLabelId;
    /**
     * The set-as-sound request waiting on a permission: type 1 is ringtone, 2 is notification and
     * 3 is alarm, and the code field holds the playlist position. Both are -1 when nothing is
     * pending, and every outcome resets them.
     */
    private int pendingRequestType;
    private int pendingRequestCode;
    /**
     * Read from PodcastPreferences on each onStart. The shown code only stores it.
     */
    private PlayerType playerType;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    private int iconColor;
    private int activeThemeColor;
    /**
     * serviceBound is true after onServiceConnected. serviceBinding is true from bindService until
     * onStop, so onStart does not bind twice and onStop unbinds a pending bind too.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Toggled on each blink tick: it decides whether the next tick shows or hides the time text.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so posts run on the thread whose Looper built the activity.
     * Track info results are posted through it so dialogs change on that thread.
     */
    private final Handler handler;
    /**
     * Display rotation read at the end of onCreate. The shown code only stores it.
     */
    private int rotation;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1. It takes priority
     * over autoPlayPending and is cleared after its single use.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressRunnable;

    /**
     * Sets the defaults before onCreate and builds the two service connections, the blink timer
     * and the progress runnable as inner objects, because they need the activity's fields.
     */
    public Radio242308() {
        super();
        this.appLabelId = -1;
        this.pendingRequestType = -1;
        this.pendingRequestCode = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.iconColor = -536870913;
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
        // Runs when AudioService binds. It reconciles the service playlist with the local one,
        // refreshes the controls and may auto-start a track.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName cn, final IBinder binder) {
                // The binder holds the service behind a reference whose get() can return null, and
                // the null checks below cover that case.
                Radio242308.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Radio242308.this.serviceBound = true;
                Radio242308.this.updatePlaybackUi();
                // If the service is already paused on this playlist, the time text starts blinking
                // at once, as the Paused broadcast would do.
                if (Radio242308.this.audioService != null && Radio242308.this.isCurrentPlaylistPlaying()
                        && Radio242308.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio242308.this.blinkTimer != null) {
                        Radio242308.this.blinkTimer.start();
                    }
                }
                if (Radio242308.this.playlist != null && Radio242308.this.audioService != null) {
                    final Playlist servicePlaylist = Radio242308.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds a matching non-empty playlist, the
                        // service's copy replaces the local one, so both share one object and its
                        // current index and state. The adapter then shows the service's copy.
                        if (Radio242308.this.playlist.matches(servicePlaylist)) {
                            Radio242308.this.playlist = servicePlaylist;
                            Radio242308.this.audioService.playerType = 3;
                            Radio242308.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Radio242308.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service has no playlist or an empty one, so the local playlist is
                        // handed to it without starting playback.
                        Radio242308.this.audioService.setPlaylist(Radio242308.this.playlist);
                        Radio242308.this.audioService.playerType = 3;
                        Radio242308.this.audioService.setAutoPlay(false);
                    }
                    // By operator precedence this reads isStopped() || (isPaused() && not
                    // matching). A service playing anything, or paused on this same playlist, is
                    // left alone.
                    final boolean canStart = Radio242308.this.audioService.isStopped() || Radio242308.this.audioService.isPaused()
                            && !Radio242308.this.playlist.matches(Radio242308.this.audioService.getPlaylist());
                    // An explicit auto-play index wins over the generic pending flag. Both are
                    // cleared even when canStart is false, so auto-play is tried only once.
                    if (Radio242308.this.autoPlayTrackIndex >= 0) {
                        if (canStart) {
                            Radio242308.this.playTrack(Radio242308.this.autoPlayTrackIndex);
                        }
                        Radio242308.this.autoPlayTrackIndex = -1;
                        Radio242308.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio242308.this.autoPlayPending) {
                        if (canStart) {
                            Radio242308.this.playTrack(0);
                        }
                        Radio242308.this.autoPlayPending = false;
                    }
                }
            }
            
            // Only the flag is cleared, and audioService keeps its last value until onDestroy.
            @Override
            public final void onServiceDisconnected(final ComponentName cn) {
                Radio242308.this.serviceBound = false;
            }
        };
        // Runs when the cache service binds. It points the service at its data files and starts a
        // CacheSyncTask to match cache records with the files on disk.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Radio242308.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Radio242308.this.cacheBound = true;
                Radio242308.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio242308.this.audioCacheService.prefetchCache("Radio242308_cache.dat");
                Radio242308.this.syncTask = new CacheSyncTask();
                // The task reads the activity's playlist and services through this field, so it
                // must be set before execute.
                Radio242308.this.syncTask.activity = Radio242308.this;
                Radio242308.this.syncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Radio242308.this.cacheBound = false;
                Radio242308.this.cacheHelper = null;
            }
        };
        // The time text alternates between VISIBLE and INVISIBLE, not GONE, so it keeps its
        // space in the layout while blinking during pause.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio242308.this.timeCurrentView != null) {
                    if (Radio242308.this.blinkVisible) {
                        Radio242308.this.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Radio242308.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio242308.this.blinkVisible = !Radio242308.this.blinkVisible;
                }
            }
        });
        // Refreshes the seek bar and time text from the service position, and reposts itself every
        // 1000 ms only while the service reports playing. Pausing or stopping ends the loop.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio242308.this.audioService != null) {
                    if (Radio242308.this.seekBar != null) {
                        final int position = Radio242308.this.audioService.getPosition();
                        // A position of -1 shows "0:00" instead of a formatted time, and the seek
                        // bar still gets the raw value.
                        if (position != -1) {
                            Radio242308.this.seekBar.setProgress(position);
                            Radio242308.this.setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio242308.this.seekBar.setProgress(position);
                            Radio242308.this.setTimeText("0:00");
                        }
                        if (Radio242308.this.audioService.isPlaying()) {
                            Radio242308.this.seekBar.postDelayed(Radio242308.this.progressRunnable, 1000L);
                        }
                        return;
                    }
                    // Without a seek bar only the time text updates, and the repost goes through
                    // the time view instead.
                    final int position2 = Radio242308.this.audioService.getPosition();
                    if (position2 != -1) {
                        Radio242308.this.setTimeText(TimeFormatter.format(position2));
                    }
                    else {
                        Radio242308.this.setTimeText("0:00");
                    }
                    if (Radio242308.this.audioService.isPlaying()) {
                        Radio242308.this.timeCurrentView.postDelayed(Radio242308.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text, wrapped in R.string.listening_to, so the result is never the raw
     * text. Examples: title "Song", artist "Band", year "1999" give "Song (Band, 1999)". Album
     * "LP" alone gives "Song (LP)". Title only gives "Song". With no title the URL is used, and
     * with neither the result is "".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Builds "title (" and then one of three shapes: artist first with optional
                    // album and year, album first with optional year, or year alone.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the URI is appended after a space. Example: remote item titled
                // "Song" with uri U gives "Song U" before it is wrapped.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Empty text stays empty, so callers such as the share menu can fall back to the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE or, if it is
     * already granted, sets the sound at once. A non-zero checkSelfPermission result means not
     * granted.
     */
    private void setSoundWithPermission(final int requestType, final int index) {
        this.pendingRequestType = requestType;
        this.pendingRequestCode = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android asks for a rationale, the explanation dialog comes first, and only its
            // OK button sends the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The stored request type
                            // becomes the permission request code, so onRequestPermissionsResult
                            // can tell ringtone, notification and alarm apart.
                            case -1:
                                ActivityCompat.requestPermissions(Radio242308.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        Radio242308.this.pendingRequestType);
                                return;
                            // Cancel (-2) and dismissal both drop the pending request, so a later
                            // permission result has no stale position to act on.
                            case -2:
                            default:
                                Radio242308.this.pendingRequestType = -1;
                                Radio242308.this.pendingRequestCode = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio242308.this.pendingRequestType = -1;
                        Radio242308.this.pendingRequestCode = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system dialog is shown directly, with the request
            // type as its request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            return;
        }
        // Maps request type to the sound type SetRingtoneService expects: 1 stays 1, 2 stays 2 and
        // 3 becomes 4, the alarm value that getSoundTypeName accepts.
        switch (requestType) {
            case 1:
                this.setSound(index, 1);
                break;
            case 2:
                this.setSound(index, 2);
                break;
            case 3:
                this.setSound(index, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestCode = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON file. Files older than maxAge are treated
     * as stale by the manager, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.action.LOAD", null,
                this, Radio242308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242308_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called with stream details for a live item. The task fields are cleared at once, and the
     * dialog swap is posted to the handler so it runs on the handler's thread.
     */
    void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown. Because
                    // applyTrackInfo fills the fields first, onPrepareDialog sees the new values.
                    Radio242308.this.removeDialog(3);
                    Radio242308.this.applyTrackInfo(item, info);
                    Radio242308.this.trackInfoScrollY = 0;
                    Radio242308.this.showingTrackInfo = true;
                    Radio242308.this.showDialog(2);
                    // The return value is discarded.
                    Radio242308.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, because they may be different
     * objects. The mode is then persisted under PLAYLIST_MODE and the toast shows only when a
     * message is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit() writes synchronously, so the value is stored before this method
                // returns.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Repeat mode reaches the service through its setter, not through its playlist object. It is
     * stored under REPEAT_MODE, although getRepeatMode always returns OFF when a playlist arrives.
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
     * Only null or the StreamInfo.empty() instance itself (a reference comparison) counts as no
     * stream data. Example: title "Jazz" and stream title "Song" give "Jazz", two line separators,
     * then "Song". The stream block has five lines: status, current and unique listeners, peak,
     * max and bitrate.
     */
    private void applyTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            // The platform line separator joins the title parts and the stream lines.
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // online is an int flag, and any non-zero value shows the online status string. Each
            // listener figure is boxed to fill its format argument.
            shoutcast = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackShoutcast = shoutcast;
        // Stream items have no tag data, so artist, album and year are blanked and onPrepareDialog
        // hides their sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by the button
        // argument. Back or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause swap places. Pause shows only while audio plays from this
     * screen's playlist.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        // Button views are looked up lazily and cached, so this works before onCreate has stored
        // them and after the layout is inflated.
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
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file that the
     * service maps the path to exists on disk.
     */
    private boolean isCached(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * A null URL is never new; otherwise new means different from lastBadUrl.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Stores the pending request and explains why system settings access is needed. OK opens the
     * system page, and the result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettings(final int requestType, final int index) {
        this.pendingRequestType = requestType;
        this.pendingRequestCode = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI selects this app's own entry in the system
                        // write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                        Radio242308.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default:
                        Radio242308.this.pendingRequestType = -1;
                        Radio242308.this.pendingRequestCode = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Radio242308.this.pendingRequestType = -1;
                Radio242308.this.pendingRequestCode = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a different playlist that does not match the new one, the method returns
     * without touching the service.
     */
    private void replacePlaylistState(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // When the service holds exactly the local playlist, no index repair is needed.
                // Otherwise the current index is carried from the service's playlist into the new
                // one.
                if (!current.equals(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // If the service playlist's current slot no longer holds the playing item, the
                    // item is searched for in the new playlist, first by item and then by URI.
                    // Example: the service plays uri U at index 4 and U sits at index 2 in the new
                    // list, so 2 is used.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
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
                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player state from the service, and savePlaybackState
                // later writes it to preferences.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the transport controls, title and time. -1 asks for the primary colour of the
     * toolbar theme, and if the theme attribute does not resolve, iconColor keeps its previous
     * value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
                this.iconColor = color;
            }
        }
        else {
            this.iconColor = color;
        }
        // activeThemeColor starts as the icon colour and is replaced by the theme's tint of it
        // when a toolbar theme resolves.
        this.activeThemeColor = this.iconColor;
        final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeThemeColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, toolbarTheme), this.iconColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the chosen colour.
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.iconColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.iconColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in a fixed order: external storage mounted, a playlist present, a valid
     * position, not a live stream, and a phone for ringtones. The first failure shows a long toast
     * naming the sound type and ends the method.
     */
    private void setSound(final int index, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones (type 1) need telephony. Notification and alarm sounds pass on
                    // devices without a phone.
                    if (!this.hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done in SetRingtoneService, which needs the playlist folder to
                    // find the file. Its RINGTONE_SET or ERROR broadcast goes to
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view lazily. While the layout lacks it the text is dropped without error.
     */
    private void setTimeText(final String s) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(s);
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has that row and the service exists, hands the
     * playlist to the service and starts play for the index. With no adapter row or no service
     * only the cursor moves.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play action name comes from the service instance and the target from its runtime
            // class, so the intent reaches the bound service.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and write the
            // now-playing text.
            this.trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI. Flag 1 is Context.BIND_AUTO_CREATE.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updatePlaybackUi();
        }
    }
    
    /**
     * Stores the text before showing it, so the value survives even while the title view is
     * absent.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Every loaded or expanded playlist is given repeat OFF, whatever REPEAT_MODE holds in
     * preferences.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm). Any other value, including a raw
     * request type 3, throws IllegalArgumentException, so callers must map alarm to 4 first.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }
    
    private static String getAnalyticsEvent() {
        // The result is always "radio_event". Callers here discard it.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist description and hands it to the manager through a static slot
     * before starting the service. The manager then expands the four resource arrays, saves the
     * result as JSON and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio242308_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageName = "Radio242308/radio_playlist_848985_666623_242308";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerName = this.getClass().getName();
        // setCurrentPlaylist must run before startService, because the manager reads this static
        // slot when it handles the intent.
        Radio242308_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242308_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242308_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242308_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242308_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242308_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Starts the refresh spinner now, or marks it pending if the menu item does not exist yet.
        // The PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        this.startRefreshProgress();
    }

    /**
     * The adapter is created on the first call and only given the new playlist on later calls. The
     * list then scrolls to the row saved by savePlaybackState, and a pending auto-play runs once.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio242308));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // listIndex lives in the activity's private preferences, which are separate from the
            // shared file that getPrefs returns.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. This is the same test onServiceConnected uses, since either callback
                // may come first.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            // Reached after either auto-play branch, so the pending flag is cleared even when the
            // index branch ran.
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", 0);
    }

    /**
     * The mode comes from the local playlist, then from the service, then defaults to SEQUENTIAL.
     * Preferences are not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Records the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current track. It runs on pause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (findFirstCompletelyVisibleItemPosition == -1) {
            findFirstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
        if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playerState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * Compares only playlists, not playback state: a stopped service holding a matching playlist
     * also returns true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the settings permission is granted at install, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE is 0, so any other type counts as a phone. A missing TelephonyManager also
     * returns true.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item present the action view is expanded and the pending flag cleared. Without
     * it the flag is set, and onCreateOptionsMenu calls this again after inflating.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        this.refreshInProgress = pending;
    }

    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Does nothing unless the service's playlist matches this one. Otherwise it writes the title
     * once (while no title view is cached), shows the position and starts the 1000 ms progress
     * loop if playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then starts the SAVE
     * action, which answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.action.SAVE", null,
                this, Radio242308_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242308_playlist.json");
        Radio242308_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check that setSound makes later.
        if (this.ringtoneAllowed && this.hasPhone()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationSoundAllowed) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmSoundAllowed) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio242308_activity_title);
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
        // The "material" argument is passed through to the shared helper.
        return libraryHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings page. If access is now allowed
     * and a request is pending, the sound flow continues with the storage permission check;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestCode != -1) {
                    this.setSoundWithPermission(this.pendingRequestType, this.pendingRequestCode);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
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
            // With no playlist, track 0 is requested.
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            this.startService(intent);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            return;
        }
        else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        else if (id == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes: SEQUENTIAL goes to SHUFFLE and anything else goes
            // to SEQUENTIAL, each with a confirmation toast.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
            // cycle starts from OFF.
            final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Deletes the cached copy, directly when the cache service is bound and otherwise
            // through a DELETE intent that starts the service.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(item.uri);
                    break;
                }
                final Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);
                this.startService(intent);
                break;
            }
            // Resets the saved playback progress of the row. If that row is the one the service is
            // playing from this list, playback is stopped first, and the list redraws only when
            // something changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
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
                    changed = true;
                    this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                }
                if (!changed) {
                    break;
                }
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    break;
                }
                break;
            }
            // Stops playback only when the row is the current one of the playlist the service
            // holds.
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean playableAt = false;
                if (this.playlist.matches(this.audioService.getPlaylist())) {
                    playableAt = this.playlist.isCurrentIndex(itemId);
                }
                if (!playableAt) {
                    break;
                }
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Pauses under the same condition as stop: the service must hold this list with the
            // row as current.
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean playableAt = false;
                if (this.playlist.matches(this.audioService.getPlaylist())) {
                    playableAt = this.playlist.isCurrentIndex(itemId);
                }
                if (!playableAt) {
                    break;
                }
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Groups 14 and 15 both play the row.
            case 15:
            case 14: {
                this.playTrack(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }
                final AudioItem item2 = this.playlist.getItem(itemId);
                if (item2 == null) {
                    break;
                }
                this.audioCacheService.cancelDownload(item2.uri);
                break;
            }
            // Live streams and items that are not cacheable are skipped. Otherwise a download
            // starts directly or through a DOWNLOAD intent, with AUTOPLAY false.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item3 = this.playlist.getItem(itemId);
                if (item3 == null || !item3.isCacheable() || item3.type.isLiveStream()) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(item3.uri);
                    break;
                }
                final Intent intent2 = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item3.uri);
                intent2.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                this.startService(intent2);
                break;
            }
            // Downloads the row and then plays it. The play request is wrapped in a PendingIntent
            // that the cache service fires after the download. It carries the playlist id, the
            // manager prefix and a load intent, so the playlist can be reloaded if needed.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item4 = this.playlist.getItem(itemId);
                if (item4 == null || !item4.isCacheable() || item4.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets a fresh request code from IdGenerator, so different rows
                // yield distinct PendingIntents rather than one reused by the system.
                final int next = IdGenerator.nextId();
                final Playlist playlist = this.playlist;
                final String title = item4.title;
                final Intent intent3 = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
                intent3.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", itemId);
                intent3.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    intent3.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", playlist.id);
                }
                intent3.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242308_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent3.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                }
                final Intent loadIntent = Radio242308_PlaylistManager.createLoadIntent(this, "Radio242308_playlist.json");
                intent3.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, next, intent3, 0);
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    // Returning here still reports the menu item as handled.
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(item4.uri, false, true, service);
                }
                else {
                    final Intent intent4 = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent4.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item4.uri);
                    intent4.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                    intent4.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", service);
                    this.startService(intent4);
                }
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Set-as-sound entries first ask for system settings write access when it is missing;
            // the storage permission is checked after that.
            case 3: {
                if (this.alarmSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                if (this.notificationSoundAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                if (!this.shareAllowed) {
                    break;
                }
                Intent intent5 = null;
                if (this.playlist != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        // Falls back to "listening to" plus the app name when the item has neither
                        // title nor URI.
                        String s = this.buildNowPlayingText(item5);
                        if (s.length() == 0) {
                            s = this.getString(R.string.listening_to, ThemeColors.nameFor(this, this.appLabelId));
                        }
                        intent5 = new Intent("android.intent.action.SEND");
                        intent5.setType("text/plain");
                        intent5.putExtra("android.intent.extra.TEXT", s);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent5 != null) {
                    this.startActivity(intent5);
                    break;
                }
                break;
            }
            // Remembers the row and opens progress dialog 3, whose onPrepareDialog starts the
            // fetch for pendingItem.
            case 6: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item6 = this.playlist.getItem(itemId);
                if (item6 != null) {
                    item6.type.isLiveStream();
                    this.pendingItem = item6;
                    this.showDialog(3);
                    break;
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * The order matters: the controls stub is inflated before buttons are looked up, the bundle is
     * restored before the playlist is chosen, and colours are applied last, once every view
     * exists.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio242308_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means no app label id chosen yet; a value set before onCreate is kept.
        if (this.appLabelId == -1) {
            this.appLabelId = ThemeColors.appLabelRes(this);
        }
        boolean trackInfoPending = false;
        if (bundle != null) {
            // Restoring a pending item also counts as track info pending, so the saved playlist is
            // then reloaded without an age limit.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean booleanExtra = false;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh launch (no bundle) that did not come from a
        // notification.
        this.autoPlayPending = (bundle == null && !booleanExtra);
        // If the manager is busy, its broadcast will deliver the playlist. Otherwise an expandable
        // list is loaded from its file and a plain list is built straight from the resource
        // arrays.
        if (!Radio242308_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242308_track_types, R.array.Radio242308_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is one day. Passing 0 while track info is showing or pending sends 0
                // as the maximum age.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageName = "Radio242308/radio_playlist_848985_666623_242308";
                final Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio242308_track_files,
                        R.array.Radio242308_track_titles, R.array.Radio242308_track_descriptions,
                        R.array.Radio242308_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242308_track_types, R.array.Radio242308_track_files);
                // The busy manager will deliver the playlist, so only the flags are recomputed on
                // a fresh launch, and the spinner resumes if an expansion is running.
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio242308_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Radio242308.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio242308.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface di) {
                        // Cancelling is ignored when no task is running; the dialog then closes
                        // normally but is not removed.
                        if (Radio242308.this.currentTask != null) {
                            Radio242308.this.currentTask.cancel(true);
                            Radio242308.this.currentTask = null;
                            Radio242308.this.pendingItem = null;
                            Radio242308.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (!this.needRefresh) {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshProgress();
            }
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // setShuffleMode gets no message and stays silent.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }
            // Repeat entries are handled only when a playlist exists; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position and player state are saved before expansion replaces the
                // playlist.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Prefers the service's now-playing text, ignoring the placeholder "no track" string
            // and adding the URI for remote items. It then tries the playlist's current item, and
            // finally the app name, so the shared text is never empty.
            case R.id.share: {
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (string.length() > 0) {
                            string += " ";
                        }
                        string += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (string.length() == 0) {
                    string = this.getString(R.string.listening_to, ThemeColors.nameFor(this, this.appLabelId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream, description) has a heading,
                // a divider and a text view, all shown only when its field is non-empty and all
                // GONE otherwise.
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
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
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
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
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
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio242308.this.trackInfoScrollY);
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
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live URL equal to lastBadUrl skips the network lookup and shows the
                    // dialog with empty info. A null URL also counts as not new and takes the same
                    // path.
                    if (this.isNewUrl(item.uri)) {
                        // The item is kept in pendingItem, so a recreation during the fetch
                        // restarts it from the bundle.
                        this.pendingItem = item;
                        final MetadataTask2.ResultListener listener = new TrackResolveListener(this, item);
                        final MetadataTask2 streamTask = new MetadataTask2(listener);
                        this.currentTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    // StreamInfo.empty() is the exact instance applyTrackInfo treats as no data,
                    // so only the item's title and description appear.
                    this.onTrackInfoReady(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                final InfoCallback listener = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.currentTask = assetTask;
                    try {
                        final String url = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when one is set.
                        // Example: folder "a" and uri "b.mp3" open "a/b.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the task and item are dropped and the
                        // progress dialog is replaced by the item's own title and description
                        // through the handler, which runs after this prepare call has returned.
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their URI by a
                // StreamInfoTask, whose result arrives in TrackInfoLoadedCallback.
                final StreamInfoTask remoteTask = new StreamInfoTask(listener);
                this.currentTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is
            // dismissed with the failure toast, again through the handler.
            if (this.handler != null) {
                this.handler.post(new ShowInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingRequestCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingRequestCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setSound(this.pendingRequestCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestCode = -1;
    }
    
    @Override
    protected void onRestart() {
        // Runs only for expandable playlists. An EXPANDED status from the manager starts the
        // expansion again, and SAVED reloads the file with a one-day maximum age.
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.resume();
        final PlaylistStatus status = Radio242308_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause sets it
        // back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            // bindService returns false if the service cannot be found, and then onStop skips the
            // unbind.
            this.cacheBinding = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Refreshes the controls from a service that may already be bound; on a first start
        // audioService is still null and nothing happens.
        this.updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio242308_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinding is done only when bound or a bind is pending, because unbindService throws
        // IllegalArgumentException for a connection that is not bound.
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
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            // After the blink stops, the time text is forced visible, because it may have stopped
            // in its hidden phase.
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles the manager's results. A loaded or expanded playlist replaces the local one,
            // a missing file starts an expansion, and ERROR_EXPANDING stops the refresh spinner.
            final String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is worked out before this.playlist is replaced. It is true when the service
                // has no playlist or one that matches the old playlist, and only then is the
                // service switched to the loaded one.
                final boolean samePlaylist = Radio242308.this.audioService != null && (Radio242308.this.audioService.getPlaylist() == null || Radio242308.this.audioService.getPlaylist().matches(Radio242308.this.playlist));
                final Playlist.RepeatMode repeatMode = Radio242308.getRepeatMode();
                // The shuffle mode is read before the playlist is replaced, so it comes from the
                // old playlist and carries over to the new one.
                final Playlist.ShuffleMode shuffleMode = Radio242308.this.getPlaylistMode();
                final Playlist loaded = Radio242308_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio242308.this.playlist = loaded;
                    Radio242308.this.playlist.repeatMode = repeatMode;
                    Radio242308.this.playlist.shuffleMode = shuffleMode;
                    Radio242308.this.replacePlaylistState(Radio242308.this.playlist);
                    Radio242308.this.refreshPlaylistView();
                    // The loaded playlist is saved straight back through the manager with its new
                    // repeat and shuffle modes.
                    Radio242308.this.savePlaylist();
                    if (samePlaylist) {
                        Radio242308.this.audioService.setPlaylist(Radio242308.this.playlist);
                        Radio242308.this.audioService.playerType = 3;
                    }
                    Radio242308.this.updatePlaybackUi();
                    if (Radio242308.this.audioService != null && Radio242308.this.isCurrentPlaylistPlaying()
                            && Radio242308.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio242308.this.blinkTimer != null) {
                            Radio242308.this.blinkTimer.start();
                        }
                    }
                }
            }
            else {
                if ("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No usable saved file, so the playlist is rebuilt from the resource arrays.
                    Radio242308.this.expandPlaylist();
                    return;
                }
                if ("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    final boolean samePlaylist = Radio242308.this.audioService != null && (Radio242308.this.audioService.getPlaylist() == null || Radio242308.this.audioService.getPlaylist().matches(Radio242308.this.playlist));
                    final Playlist.RepeatMode repeatMode = Radio242308.getRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = Radio242308.this.getPlaylistMode();
                    final Playlist expanded = Radio242308_PlaylistManager.getCurrentPlaylist();
                    if (expanded != null) {
                        // Same steps as the loaded case, except the expanded list is not saved
                        // again here (the expand intent asked the manager to save) and the spinner
                        // stops even if no playlist came back.
                        Radio242308.this.playlist = expanded;
                        Radio242308.this.playlist.repeatMode = repeatMode;
                        Radio242308.this.playlist.shuffleMode = shuffleMode;
                        Radio242308.this.replacePlaylistState(Radio242308.this.playlist);
                        Radio242308.this.refreshPlaylistView();
                        if (samePlaylist) {
                            Radio242308.this.audioService.setPlaylist(Radio242308.this.playlist);
                            Radio242308.this.audioService.playerType = 3;
                        }
                    }
                    Radio242308.this.stopRefreshProgress();
                    return;
                }
                if ("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("com.mivorio.dev666623.app848985.Radio242308.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus. A missing STATUS extra skips the switch.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio242308.this.stopRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every broadcast is ignored unless the service's playlist matches this screen's. A
            // state change redraws the list afterwards, so row states follow the service.
            final String action = intent.getAction();
            if (!Radio242308.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name: a missing extra makes valueOf
                // throw NullPointerException, and an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button and resets the
                    // seek bar and time, so the old track's position does not linger.
                    case Preparing: {
                        if (Radio242308.this.audioService != null) {
                            Radio242308.this.setTitleText(Radio242308.this.audioService.getNowPlayingText());
                        }
                        Radio242308.this.updatePlayButtons(true);
                        if (Radio242308.this.blinkTimer != null && Radio242308.this.timeCurrentView != null) {
                            Radio242308.this.blinkTimer.stop();
                            Radio242308.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio242308.this.seekBar != null) {
                            Radio242308.this.seekBar.setProgress(0);
                        }
                        Radio242308.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the controls. The title is blanked unless it already shows
                    // the "no track" string.
                    case Stopped: {
                        if (Radio242308.this.seekBar == null) {
                            Radio242308.this.seekBar = (SeekBar) Radio242308.this.findViewById(R.id.seekbar);
                        }
                        if (Radio242308.this.seekBar != null) {
                            Radio242308.this.seekBar.setProgress(0);
                        }
                        Radio242308.this.setTimeText("0:00");
                        Radio242308.this.updatePlayButtons(false);
                        if (Radio242308.this.blinkTimer != null && Radio242308.this.timeCurrentView != null) {
                            Radio242308.this.blinkTimer.stop();
                            Radio242308.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio242308.this.statusText != null && !Radio242308.this.statusText.equals(Radio242308.this.getString(R.string.no_track))) {
                            Radio242308.this.setTitleText("");
                            break;
                        }
                        break;
                    }
                    // Playing refreshes the controls, which restarts the 1000 ms position loop,
                    // and ends any pause blink.
                    case Playing: {
                        Radio242308.this.updatePlaybackUi();
                        Radio242308.this.updatePlayButtons(true);
                        if (Radio242308.this.blinkTimer != null && Radio242308.this.timeCurrentView != null) {
                            Radio242308.this.blinkTimer.stop();
                            Radio242308.this.timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        Radio242308.this.updatePlayButtons(false);
                        if (Radio242308.this.blinkTimer != null) {
                            Radio242308.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Radio242308.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio242308.this.seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    final int intExtra = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    Radio242308.this.seekBar.setProgress(intExtra);
                    Radio242308.this.setTimeText(TimeFormatter.format(intExtra));
                }
                else {
                    Radio242308.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". A real text is blanked while the service is
                // stopped, unless the title already shows "no track", matching the Stopped
                // handling.
                if (s == null || s.length() == 0) {
                    s = Radio242308.this.getString(R.string.no_track);
                }
                else if (Radio242308.this.audioService != null && Radio242308.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio242308.this.statusText != null && !Radio242308.this.statusText.equals(Radio242308.this.getString(R.string.no_track))) {
                    s = "";
                }
                Radio242308.this.setTitleText(s);
            }
            else if (!"com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio242308.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk for each playlist item, off
     * the UI thread, and redraws the list only if some record changed. With the service bound it
     * also syncs the playing item's state, and the loop stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio242308 activity;
        
        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in as the
                    // current item, so no row of this list is treated as playing.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    // A record marked available loses that mark when caching is
                                    // off or its file is gone. Example: cache enabled and file
                                    // deleted gives setAvailable(url, false).
                                    if (!(cacheEnabled && this.activity.isCached(cacheItem.path))) {
                                        this.activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCached(cacheItem.path)) {
                                        this.activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only file availability is reconciled. Queued
                    // downloads are not started and playback states are left alone.
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (cacheEnabled && this.activity.isCached(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCached(cacheItem.path)) {
                                        this.activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fallback used when an asset cannot be opened. It closes the progress dialog and opens dialog
     * 2 with only the item's title and description.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Radio242308 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(final Radio242308 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.currentTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackYear = "";
            radio.trackShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

    }

    /**
     * Receives the tag result for assets and remote files. A null result blanks artist, album and
     * year, so onPrepareDialog hides those sections, and the stream section is always blank on
     * this path.
     */
    static final class TrackInfoLoadedCallback implements InfoCallback {
        final Radio242308 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(final Radio242308 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            radio.removeDialog(3);
            radio.currentTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            if(info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackYear = "";
            }
            radio.trackShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            // The showing flag is set before dialog 2 is opened; its onPrepareDialog fills the rows.
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

    }
}
