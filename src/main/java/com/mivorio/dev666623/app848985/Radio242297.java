/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending intents to AudioService while reading that
 * service's state through a bound reference. The list comes either straight from resource arrays
 * in onCreate or from Radio242297_PlaylistManager, a service that loads, expands and saves the
 * list and answers with local broadcasts, which PlaylistManagerReceiver turns into the playlist
 * field. onStart binds AudioService and AudioCacheService and registers three receivers; onStop
 * releases the same things and cancels the CacheSyncTask that each cache connection starts. The
 * playlist, audioService and audioCacheService fields are shared by the receivers, the menus, the
 * click handlers and that worker task, while per-row context menu actions (track info, ringtone,
 * share, cache) carry their state across dialogs and permission requests in pending fields and the
 * saved instance Bundle.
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

public class Radio242297 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the storage permission step; requestRingtonePermission and
     * onRequestPermissionsResult each map 1, 2 and 3 to one RingtoneManager type.
     * REQUEST_WRITE_SETTINGS is the activity result code used when the system write-settings
     * screen returns, and onActivityResult tells it apart from the others by value alone.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File name handed to the playlist manager for loading, expanding-then-saving and saving the
     * JSON playlist, and also used to build the nested load intent for cache downloads, so all of
     * these paths must agree on it.
     */
    private static final String FILENAME = "Radio242297_playlist.json";

    /**
     * Context menu group ids. onContextItemSelected switches on getGroupId() and reads the track
     * position from getItemId(), so each action needs a distinct group value; two equal constants
     * would not compile as switch cases.
     */
    private static final int MENU_PLAY = 14;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_INFO = 6;
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;

    /**
     * Group ids for the cache actions, handled in the same switch as the playback and ringtone
     * groups and sharing their number space with them.
     */
    private static final int MENU_CACHE_DOWNLOAD = 11;
    private static final int MENU_CACHE_SYNC = 12;
    private static final int MENU_CACHE_STOP = 13;
    private static final int MENU_CACHE_REMOVE = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog. Showing DIALOG_PROGRESS starts the info
     * lookup from onPrepareDialog, and the lookup result is then shown through DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean firstRun = true;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog renders them,
     * and onSaveInstanceState and onCreate carry them through the Bundle, so a recreated activity
     * can show the same dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the track whose info is being fetched and pendingTask the running lookup;
     * cancelling the progress dialog or destroying the activity cancels pendingTask, and
     * showTrackInfo clears both once a result arrives.
     */
    AudioItem pendingTrack;
    MetadataTask pendingTask;
    /**
     * Compared against by hasChanged; when a live stream's uri equals this value the metadata
     * fetch is skipped. It is restored from the Bundle in onCreate, and volatile makes a write
     * from any thread visible to the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * needRefresh decides whether the options menu keeps its refresh item. progressRunning records
     * a showRefreshAction call made before that menu item existed, and autoPlayPending asks for
     * the first track to start once a service and a list are both ready. statusText holds the last
     * text given to setTrackTitle.
     */
    private boolean needRefresh;
    private boolean progressRunning;
    private boolean autoPlayPending;
    private String statusText;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static MivorioActivity.ActivityHelper mivorioHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set from Playlist.needsExpansion in onCreate, or restored from the Bundle. When true, onStop
     * saves the list and onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Evaluates to "radio_event", since "Radio".toLowerCase() is "radio".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Storage name given to every PlaylistExpander built here, both the template sent for
     * expansion and the list built straight from resources.
     */
    private static final String PLAYLIST_PATH = "Radio242297/radio_playlist_848985_666623_242297";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private boolean retainingInstance;
    boolean showingTrackInfo;
    private View trackInfoView;
    private AudioServiceReceiver audioReceiver;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is created lazily by showToast and reused, with only its text replaced on
     * each call.
     */
    private Toast toast = null;

    private int toolbarSwatchColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    private CacheHelper cacheLoader;
    /**
     * serviceBinding is set before bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still waiting for its connection is released too. cacheBound and cacheBinding follow
     * the same rule for the cache service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Gate which ringtone and share items onCreateItemContextMenu adds; onContextItemSelected
     * checks them again before acting. The three ringtone flags start false and canShare starts
     * true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true, onCreateOptionsMenu forces the share item to show as an action with its icon;
     * otherwise the item is removed from the menu.
     */
    private boolean showShareAction = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * The CacheSyncTask started by the cache connection. onStop cancels it so its loop can end
     * early.
     */
    private CacheSyncTask metadataTask;

    // toggles the time display on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (timeCurrentView != null) {
                // blinkVisible starts false, so the first tick hides the time, the second shows
                // it, and so on. stopBlinking and onStop set the view back to VISIBLE so a stop
                // never leaves the time hidden.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; showTrackInfo and the lookup error paths post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Set in onCreateOptionsMenu only while needRefresh is true, and null otherwise;
     * showRefreshAction and hideRefreshAction expand and collapse it when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. The player
     * connection or refreshList consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose service reference holds an
            // AudioCacheService; any other binder type fails the cast with a ClassCastException.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242297_cache.dat");
            updateCacheStatus();
            // A new task is built on every connect because an AsyncTask instance can run only
            // once. It reads playlist and audioService as they are at this moment, so if the
            // player service has not connected yet it takes its branch for no service.
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Radio242297.this;
            metadataTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
            updateCacheStatus();
        }
    };

    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same cast rule as the cache connection: the binder's service reference must hold an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            hasTimeDisplay();
            refreshPlaybackUi();
            // A paused service playing this activity's list makes the time display blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty list that matches ours, the activity
                // adopts the service's instance so both work on one object with one current index,
                // and the adapter is pointed at it. An empty or missing service list is replaced
                // by the activity's own list instead.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        // updateCacheStatus always returns false, so this turns the service's auto
                        // play off.
                        audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(updateCacheStatus());
                }
                updateCacheStatus();
                // check for autoPlay of arbitrary track
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit autoPlayTrack takes priority over autoPlayPending. Both are cleared
                // whether or not a track starts, so each request is acted on at most once, by
                // whichever of this callback and refreshList sees it first.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // play first track
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Label resource id resolved once in onCreate and used in the fallback share text built from
     * the app's name.
     */
    int appLabelId = -1;
    /**
     * Carry one ringtone request across the write-settings screen, the rationale dialog and the
     * permission result; -1 means nothing is pending. pendingRingtoneType holds the track position
     * taken from the context menu item id, and the RingtoneManager type is derived later from
     * pendingRequestCode.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position, and the time text then
                    // falls back to 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable posts itself again only while the service is playing, so a
                    // pause or stop ends the one-second loop by itself; refreshPlaybackUi starts
                    // it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    // setTimeText runs before the post below and looks up timeCurrentView if it is
                    // not cached yet, so the view is normally known when postDelayed is called on
                    // it.
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // fixed settings of the radio player
    private static boolean hasDuration() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Always returns false; callers such as setAutoPlay therefore receive false.
     */
    private static boolean updateCacheStatus() {
        return false;
    }

    /**
     * Builds the share text. Example: title "Song", album "A", artist "B", empty year and url "u"
     * give "Song (A, B) u". With no title, only the url is used. With neither, or with a null
     * track, the result is "".
     */
    private String describeNowPlaying(AudioItem track) {
        String result = "";
        // A null track leaves result empty, so the method returns "".
        if (track != null) {
            String nowPlaying = track.title;
            // With no title the uri alone becomes the text, without the album, artist and year
            // part.
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = track.uri;
                    result = nowPlaying;
                }
            } else {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket lists only the non-empty parts, separated by commas. Example: no
                // album, artist "B", year "Y" and title "Song" give "Song (B, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String extraText = "(";
                    if (hasAlbum) {
                        extraText += album;
                        if (hasArtist) {
                            extraText += ", " + artist;
                        }
                        if (hasYear) {
                            extraText += ", " + year;
                        }
                    } else if (hasArtist) {
                        extraText += artist;
                        if (hasYear) {
                            extraText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            extraText += year;
                        }
                    }
                    nowPlaying += " " + extraText + ")";
                }
                // The uri is appended only when hasShareableUri allows it, so a track without a
                // shareable uri contributes just its title and bracket.
                if (track.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
                result = nowPlaying;
            }
        }
        // The built text becomes the format argument of R.string.listening_to; an empty text
        // returns "" so callers can fall back to the app's name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); below that level this method always
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Takes one of three paths. Permission missing and a rationale due: a confirm dialog asks
     * first and only OK requests it. Permission missing otherwise: it is requested at once and the
     * answer arrives in onRequestPermissionsResult. Permission held: setRingtone runs now. The
     * pending fields are set first so the later callbacks know which track and which sound type
     * were meant.
     */
    private void requestRingtonePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode rather than the captured
                                    // requestCode; the two are equal unless another request has
                                    // overwritten the pending fields while the dialog was open.
                                    ActivityCompat.requestPermissions(Radio242297.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Negative, other buttons and cancel all clear the pending
                                    // request so a later callback cannot act on it.
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // permission already granted
            switch (requestCode) {
                // Here type is the track position; the sound kind comes from the request code.
                // Example: REQUEST_WRITE_NOTIFICATION with position 5 sets track 5 as the
                // notification sound.
                case REQUEST_WRITE_RINGTONE:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending fields are cleared after a direct set, just as in
            // onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false. A false result hides the ringtone item and makes setRingtone refuse the ringtone
        // type, while notification and alarm sounds stay allowed.
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Load the playlist from the saved JSON file
     */

    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver once it is registered in onStart. Callers pass a maximum age of
        // 24 hours (86,400,000 ms) or 0.
        Intent loadIntent = new Intent("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.action.LOAD", null, this, Radio242297_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", FILENAME);
        loadIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        // The pending fields are cleared at once, and the dialog work is posted to the main-thread
        // handler so it runs on the UI thread whatever thread delivered the result.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String tracks = "";
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With stream info, the title gets the stream's song title after a blank
                        // line. Example: track title "Station" and song title "Tune" give
                        // "Station", an empty line, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (track.title + newLine + newLine + info.getSongTitle()) : track.title;
                        // Any non-zero online value selects the online status text.
                        tracks = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        tracks += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        tracks += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        tracks += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        tracks += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = tracks;
                    // Artist, album and year are cleared so values from an earlier track never
                    // show; onPrepareDialog hides each empty section.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A fresh result always opens the dialog scrolled to the top; only a restored
                    // dialog keeps its saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChanged(track.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on the activity's list and on the service's list; after the player
        // connection adopts the service's list these are the same object.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under "PLAYLIST_MODE"; commit writes
                // synchronously before the toast shows.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode goes to the service through its setter, not through the service list's
        // field, and is stored by name under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A null or empty message shows nothing and does not create the toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // adopts the service's playback position when it plays the same list
    private void syncWithServicePlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list equals the current one, the index step is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A different list that does not match leaves the service untouched: the early
                    // return skips setPlaylist.
                    if (!servicePlaylist.matches(loadedList)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when it points at the service's
                    // current item. Otherwise the item is searched in the loaded list, first by
                    // indexOf and then by uri. Example: the service plays uri u at index 3 of its
                    // list and the loaded list has u at 5, so the loaded list's index becomes 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // try to set current track from current audio item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's own index
                    // unchanged.
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets savePlaybackState store the service's state for this
                // list.
                loadedList.playerState = audioService.getState();
            }
            // This is also reached when the service had no list at all, so the loaded list becomes
            // the service's list.
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        // Every refusal shows a long toast. Checks run in order: external storage mounted, a
        // playlist present, a valid position, not a live stream, and telephony for the ringtone
        // type; only then is SetRingtoneService started.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // getRingtoneTypeName throws for any type other than the three RingtoneManager
                    // kinds, and every caller here passes one of those three.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type; its outcome
                        // comes back as RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the url is set and differs from lastBadUrl. For live streams a false result skips
     * the metadata fetch and shows the dialog without stream stats.
     */
    private boolean hasChanged(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    private boolean isPlayingThisPlaylist() {
        // The result depends on Playlist.matches, including when the service has no list. Many
        // handlers return early or leave controls alone when it is false.
        return (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()));
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when the adapter or service is missing and no play request
            // follows.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so the position must be within the adapter's current
        // list; a null adapter sends nothing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes refreshPlaybackUi take the service's
            // now-playing text; setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent itself is used as the bind intent when no binding is held;
                // refreshPlaybackUi then runs from the connection callback.
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // do we have any text for the info view?
            if (audioService.hasTrack()) {
                // The title is taken from the service only while the cached view is null, which is
                // the case after playTrack, after onStop, and before the first lookup.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // This starts the one-second progress loop while playing.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // and set the play/pause buttons
            updateControls(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text still reaches the
        // saved Bundle.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updateControls(boolean playing) {
        // A playing service on another list shows the play button, because the flag is combined
        // with isPlayingThisPlaylist. Play and pause always take opposite visibility; the stop
        // button is never changed here.
        playing = playing && isPlayingThisPlaylist();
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

    private void stopBlinking() {
        // Nothing happens until timeCurrentView is known. Otherwise the timer stops and the time
        // is forced visible, whatever the last tick left.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any value other than the three RingtoneManager kinds throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
            .setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Refresh the playlist by expanding the items.
     */

    private void expandPlaylist() {
        // A template playlist goes to the manager through its static slot, and the manager gets
        // the four resource array ids, the file name and a request to save once expanded. Repeat
        // is forced OFF and shuffle comes from getPlaylistMode. The refresh spinner runs until an
        // EXPANDED broadcast or an ERROR_EXPANDING status calls hideRefreshAction.
        Intent expandIntent = new Intent("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio242297_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageName = PLAYLIST_PATH;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = getClass().getName();
        // This static slot also carries results back to PlaylistManagerReceiver and is written by
        // savePlaylist, so the three calls share one global value.
        Radio242297_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242297_track_files);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242297_track_titles);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242297_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242297_track_types);
        // playlist file details for saving after expansion/loading
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", FILENAME);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.action.SAVE", null, this, Radio242297_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", FILENAME);
        // The manager saves whatever list the static slot holds, so it is set to the current list
        // right before the save request.
        Radio242297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap the list in. A null recyclerView returns at once.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242297));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored as "listIndex" by savePlaybackState, or 0 when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // check for autoPlay of arbitrary track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.matches(servicePlaylist);
                // These checks differ from the player connection's: here play starts when the
                // service is preparing, or paused on another list. Example: the service is
                // stopped, so nothing starts, yet the request is still cleared.
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // play first track
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.matches(servicePlaylist);
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A shared preferences file named explicitly, separate from the per-activity file that
        // getPreferences uses for listIndex, playerState and currentTrack.
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Precedence is the activity's list, then the service's shuffle mode, then SEQUENTIAL when
        // neither exists.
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
            // The first fully visible row is stored; NO_POSITION, for example with an empty list
            // or a row taller than the screen, is stored as 0. Nothing is saved before the layout
            // manager exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // State is stored by enum name and the current index as is, including -1.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        // Without a menu item yet, progressRunning records the request and onCreateOptionsMenu
        // repeats it once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Receiver class to handle Broadcast Intents fired by background tasks when
     * the playlist has been updated.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action replaces the playlist field or adjusts the refresh spinner; other
            // actions in the filter are ignored.
            final String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replaceIfNull is true only when audioService is non-null and it holds no list,
                // or one matching the current list before replacement; that guarantee lets the
                // later setPlaylist call use audioService without a null check.
                boolean replaceIfNull = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        replaceIfNull = true;
                    }
                }
                // Repeat is forced OFF and shuffle is read before the playlist field is replaced,
                // so the old list's shuffle mode carries over to the loaded one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio242297_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before refreshList so the adapter shows the service's current
                    // index right away.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again here, while the expanded path skips this
                    // because its request already asked the manager to save after expanding.
                    savePlaylist();
                    if (replaceIfNull) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasDuration();
                    hasTimeDisplay();
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    updateCacheStatus();
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, it is rebuilt by expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // get the new playlist
                boolean replaceIfNull = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        replaceIfNull = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio242297_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (replaceIfNull) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateCacheStatus();
                }
                // The spinner is hidden even when no list came back.
                hideRefreshAction();
            } else if (!"com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The combined test matches only the ERROR action, so PLAYLIST_SAVED needs no
                // handling. The status string must be a PlaylistStatus name, since valueOf throws
                // for any other, and only ERROR_EXPANDING hides the spinner.
                String error = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another list are dropped before any action is examined.
            if (!isPlayingThisPlaylist()) return;   // not our concern
            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must hold a PlaybackState name; a missing extra makes valueOf throw.
                String state = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A track about to start shows its title and the pause button, and the time
                    // and seek bar reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up lazily here; the title is cleared unless it
                    // already shows the no_track text. Example: the title "Tune" becomes "", while
                    // a title equal to no_track stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        hasDuration();
                        hasTimeDisplay();
                        // refreshPlaybackUi restarts the one-second progress loop for the
                        // now-playing track.
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // refresh the playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    hasTimeDisplay();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String trackText = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, which
                // matches the Stopped handling.
                if (trackText != null && trackText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                } else {
                    trackText = getString(R.string.no_track);
                }
                setTrackTitle(trackText);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                String message = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Runs on a worker thread and reads the activity's playlist and service fields once. The
     * loop checks isCancelled() on every item so onStop can end it early. The Boolean result says
     * whether cache states changed and the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; doInBackground reads the activity's fields
         * through it from the worker thread.
         */
        Radio242297 activity;

        // Gets executed on a worker thread
        @Override
        protected Object doInBackground(Object ... params) {
            boolean needRefresh = false;
            // playlist and audioService are read once, while later uses of
            // activity.audioCacheService read the field again each time.
            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (service != null) {
                    boolean isSamePlaylist = playlist.matches(service.getPlaylist());
                    // Used when the service plays another list; isPlaying is also checked together
                    // with isSamePlaylist wherever it matters below.
                    AudioItem currentItem = isSamePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean isPlaying = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // An item marked available must still have its file: with caching
                                // disabled, an empty path or a missing file it is marked
                                // unavailable. So turning caching off marks every available item
                                // unavailable on the next pass.
                                if (cacheItem.available) {
                                    boolean exists = cachingEnabled && activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setAvailable(path, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachingEnabled && activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setAvailable(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // The state comes from the cacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto download on, and
                                // only when cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one of this list is set to STOPPED.
                                    if (!isSamePlaylist || !isPlaying) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // mark as it is.
                            if (isSamePlaylist && isPlaying) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // no service so check for any cached files
                    int size = playlist.size();
                    // Only the file checks run here; without a service no playback marks are set.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.available) {
                                    boolean exists = cachingEnabled && activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setAvailable(path, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachingEnabled && activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setAvailable(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(needRefresh);
        }

        // Called once the background thread has completed
        @Override
        protected void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;
            // The redraw also needs the activity's recyclerView, so it is skipped if that is null.
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Must be set before onStart, which registers and unregisters every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242297_activity_title);

        // The stub is replaced by the radio controls layout; NO_ID as the inflated id keeps the
        // inflated root's own id.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(View.NO_ID);
            View ww = v.inflate();
            if (ww == null) {
                v.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as click listener here, and all three go
        // through onClick.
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

        // The layout must contain this RecyclerView; everything later assumes recyclerView is
        // non-null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ThemeColors.appLabelRes(this);
        }
        boolean gettingTrackInfo = false;
        // The keys here must match those written in onSaveInstanceState. gettingTrackInfo is true
        // when the info dialog was showing or a lookup was pending, and it later stops a fresh
        // load from using the day-old limit.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = icicle.getString("LastBad7Html");
            pendingTrack = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A missing extra gives -1, which means no explicit track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play is wanted only on a first creation not opened from a notification. Example:
        // after a rotation the Bundle is non-null, so autoPlayPending is false.
        autoPlayPending = icicle == null && !fromNotification;

        // unless the manager is loading or expanding, load a saved playlist if it's less than a day old
        if (!Radio242297_PlaylistManager.isLoadingOrExpanding(this)) {
            // if playlist isn't expandable then load it now
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242297_track_types, R.array.Radio242297_track_files);
            // An expandable list is loaded from its saved JSON, at most 24 hours (86,400,000 ms)
            // old on a fresh entry, and with a limit of 0 when a track info dialog is being
            // restored. The result arrives later by broadcast.
            if (playlistExpandable) {
                this.needRefresh = true;
                boolean newEntry = !showingTrackInfo && !gettingTrackInfo;
                long maxAge = newEntry ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built right here from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageName = PLAYLIST_PATH;
                Playlist.PlaylistExpander resourceExpander = expander
                    .withResources(this, R.array.Radio242297_track_files, R.array.Radio242297_track_titles, R.array.Radio242297_track_descriptions, R.array.Radio242297_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy its result will arrive by broadcast; on a first creation
            // only the refresh menu need is worked out, and the spinner shows if expansion is
            // running.
            if (icicle == null) {
                // check whether playlist is fully expandable
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242297_track_types, R.array.Radio242297_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio242297_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // so hardware volume controls affect the stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are loaded into the content ad layout here and again in onDelayedAdLoad.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // apply the toolbar theme colors to the controls
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242297_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every item added uses the action as group id and the row position as item id. An invalid
        // position gives a menu with no title and no items, and a null item keeps the generic
        // title with no info item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // set header title to current track title
                menu.setHeaderTitle(item.title);
                menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Item id -1 means no row position, so the item is left to the superclass.
        if (itemId == -1) return super.onContextItemSelected(item);

        Intent intent = null;
        final int menuId = item.getGroupId();
        switch (menuId) {
            case MENU_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Only the pending track is set here; showing DIALOG_PROGRESS makes
                        // onPrepareDialog start the actual lookup.
                        pendingTrack = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            case MENU_SET_RINGTONE:
                if (canSetRingtone) {
                    // Setting a sound takes up to two grants: the write-settings grant through the
                    // system screen first, then the storage permission.
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_RINGTONE, itemId);
                        return true;
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, itemId);
                        return true;
                    }
                }
                break;

            case MENU_SET_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_NOTIFICATION, itemId);
                        return true;
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, itemId);
                        return true;
                    }
                }
                break;

            case MENU_SET_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_ALARM, itemId);
                        return true;
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM, itemId);
                        return true;
                    }
                }
                break;

            case MENU_SHARE:
                if (canShare) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            // An item whose description is empty falls back to a listening_to
                            // message built from the app's name.
                            String playing = describeNowPlaying(currentItem);
                            if (playing.length() == 0) {
                                playing = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playing);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case MENU_RESET:
                boolean success = false;
                // The current track of the playing list is stopped before its cached progress is
                // set to 0; any other track only has its progress reset. The list redraws when
                // either happened, and the action always reports handled.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.matches(servicePlaylist);
                    if (isSame && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        success = true;
                    }
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // intents that differ only in extras are not merged into one PendingIntent
                        // by the system.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        final String title = track.title;
                        // The download is paired with a PendingIntent that later plays this track
                        // on AudioService, carrying the playlist id, the manager prefix, the title
                        // when present, and a nested PendingIntent that reloads the playlist file.
                        Intent playTrackIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, Radio242297.this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", itemId);
                        playTrackIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242297_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio242297_PlaylistManager.loadIntent(Radio242297.this, FILENAME);
                        playTrackIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio242297.this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(Radio242297.this, requestCode, playTrackIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise an intent starts AudioCacheService with the uri and
                                // the autoplay intent.
                                audioCacheService.download(track.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent shows an error toast, yet the action still reports
                        // handled.
                        Toast.makeText(Radio242297.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case MENU_CACHE_SYNC:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Starts caching without auto play, directly when the cache service is
                        // bound, or through an intent with AUTOPLAY false otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case MENU_CACHE_STOP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            case MENU_PLAY:
            // Group 15 is treated exactly like MENU_PLAY.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.matches(servicePlaylist);
                    // Pause and stop act only when the row is the current track of the list the
                    // service plays; otherwise the menu action does nothing.
                    if (isSame && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.matches(servicePlaylist);
                    if (isSame && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case MENU_CACHE_REMOVE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file directly when bound, or by starting the
                            // cache service with a DELETE intent.
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch, such as a disabled action or a failed share, end
        // here and still report handled.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS:
                // Managed dialogs are created once per id and reused until removeDialog, which is
                // why DIALOG_PROGRESS is removed rather than dismissed.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Cancel stops the lookup only while a task is recorded; the dialog is
                        // removed then so the next showDialog creates it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept in a field so onPrepareDialog can fill its child views and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // restore the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs before each display of the dialog; nothing is filled unless
                // showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or null title shows the track_has_no_title text.
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, the trackInfoShoutcast text and the description each
                    // follow one pattern: heading, divider line and text are shown together when
                    // the value is non-empty and all hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the current layout work
                                // instead of before the text is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams are fetched with MetadataTask2 unless the uri equals
                    // lastBadUrl, in which case the dialog opens with empty stream info.
                    if (track.type.isLiveStream()) {
                        if (hasChanged(track.uri)) {
                            pendingTrack = track;
                            TrackResultListener callback = new TrackResultListener(this, track);
                            MetadataTask2 task = new MetadataTask2(callback);
                            pendingTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, track);
                        // Assets are opened from the playlist folder joined to the uri. Example:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder leaves the uri alone.
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                String path = track.uri;
                                String assetPath = (folder == null || "".equals(folder)) ? path : folder + "/" + path;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending fields are cleared
                                // and the dialog is shown from the track alone through a posted
                                // ShowTrackInfoRunnable.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, track));
                                }
                            }
                        } else {
                            // Any other track is fetched by uri with StreamInfoTask, which reports
                            // to the same callback as the asset path.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending track (for example after a restore that saved none), the
                    // dialog is removed in a posted call, after the current show has finished,
                    // and the failure is reported in a toast.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int type) {
        // The pending fields are set before the dialog so onActivityResult can carry on with the
        // same track and sound type.
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                            // The system screen returns through onActivityResult with
                            // REQUEST_WRITE_SETTINGS.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The grant is read from canWriteSettings, not from resultCode. With it, the flow goes
            // on to the storage permission step using the stored request; without it, the request
            // is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                // An empty grantResults array, as with an interrupted request, counts as refused.
                // The track position comes from pendingRingtoneType.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only while needRefresh is set; a spinner requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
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

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped before the superclass
        // tears the activity down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.repeat_mode_off:
                // Repeat choices act only when a playlist exists, while shuffle choices always act
                // because setShuffleMode accepts a null playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // This stop does not check whether the service plays this activity's list.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String playing = "";
                // The share text prefers the service's live title and url. Next comes the
                // activity's current item, and last a message built from the app's name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track text is never shared. Example: now playing "Tune" with a
                    // shareable uri u gives listening_to("Tune"), a space, then u.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (playing.length() > 0) {
                            playing += " ";
                        }
                        playing += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    // describeNowPlaying returns "" for a null item, which leads to the app-name
                    // fallback below.
                    playing = describeNowPlaying(currentItem);
                }
                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                }
                handled = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playing);
                startActivity(intent);
                break;
        }
        // Unhandled ids go to the superclass, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // play the current track, otherwise play the first in the list
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is sent as the track, or 0 without a playlist; the service's
                // list is replaced by the activity's list first.
                serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // pause the current track
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            // stop the current track
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // play previous track
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            // play next track
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            boolean isShuffling = false;
            // Any mode other than SEQUENTIAL counts as shuffling, so a click switches to
            // SEQUENTIAL from any such mode.
            isShuffling = getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL;
            if (!isShuffling) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
            // without a playlist it starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only while the framework retains an instance across a configuration change; onPause
        // clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are checked. An EXPANDED status triggers expansion again, and a
        // SAVED one a reload limited to 24 hours (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.resume();
            // check playlist status in case we need to load or refresh
            PlaylistStatus status = Radio242297_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // The keys written here must match those read in onCreate; the pending track is written
        // only when present.
        if (pendingTrack != null) {
            icicle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        icicle.putString("LastBad7Html", lastBadUrl);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // known trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", progressRunning);
        icicle.putBoolean("NeedRefreshAction", needRefresh);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    private void applyToolbarColor(int color) {
        // -1 means take the primary color from the toolbar theme; if that theme attribute does not
        // resolve, primaryColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        tintColor = primaryColor;
        // choose a contrasting color
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The tint is worked out from the same theme against primaryColor; the buttons and
            // texts below are colored with primaryColor.
            tintColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeId), primaryColor);
        }
        // apply to buttons
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // apply to title
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        // A primaryColor of -1 leaves the controls' background unchanged, while the swatch color
        // is still passed on, and a swatch of -1 makes applyToolbarColor resolve the theme color
        // itself.
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(swatchColor);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when expandable and the manager is neither saving nor expanding.
        if (playlistExpandable && !Radio242297_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            // The cache sync task is cancelled so its loop stops at the next item check.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Either flag set means a bind call was made, so unbindService is called and both flags
        // reset, which lets onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Each receiver is unregistered and its field nulled, so onStart registers a fresh one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so they are looked up again, and the title is taken from the
        // service on the next refreshPlaybackUi.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates AudioService if it is not running; the START action and player
        // type extra travel with the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // All receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the player connection arrives, audioService is null on a first start and this
        // call changes nothing.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Being a static nested class, it holds the activity only through this field and not
         * through an implicit outer reference.
         */
        final Radio242297 radio;

        TrackInfoErrorRunnable(Radio242297 radio) {
            super();
            this.radio = radio;
        }

        /**
         * This removes dialog 3 and shows a toast. The pending lookup fields are not touched here.
         */
        @Override
        public final void run() {
            radio.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
