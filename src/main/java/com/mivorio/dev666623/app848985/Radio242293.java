/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService handles downloads, cached files and per-track
 * cache states. The playlist is either built in onCreate from resource arrays or, when it needs
 * expansion, loaded or expanded by the Radio242293_PlaylistManager service. That service hands the
 * result over through its static current playlist and announces it by local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them. Auto-play is decided once both the playlist and the service are
 * present, by whichever of onServiceConnected or refreshPlaylistView sees both first. Setting a
 * track as a ringtone, notification or alarm sound passes through a write-settings screen and a
 * storage permission request, with pendingRequestType and pendingTrackIndex carrying the request
 * across those round trips.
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

public class Radio242293 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context-menu group ids. onCreateItemContextMenu passes one of these as the group and the
     * track index as the item id, and onContextItemSelected switches on the group and reads the
     * index back from getItemId.
     */
    final static int MENU_CONTEXT_SET_RINGTONE = 1;
    final static int MENU_CONTEXT_SET_NOTIFICATION_SOUND = 2;
    final static int MENU_CONTEXT_SET_ALARM_SOUND = 3;
    final static int MENU_CONTEXT_SHARE = 4;
    final static int MENU_CONTEXT_GET_TRACK_INFO = 6;
    final static int MENU_CONTEXT_PREFETCH = 11;
    final static int MENU_CONTEXT_FETCH_ONLY = 12;
    final static int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    final static int MENU_CONTEXT_PLAY = 14;
    final static int MENU_CONTEXT_RESUME = 15;
    final static int MENU_CONTEXT_PAUSE = 16;
    final static int MENU_CONTEXT_STOP = 17;
    final static int MENU_CONTEXT_TO_BEGINNING = 18;
    final static int MENU_CONTEXT_DELETE_FILE = 19;
    /**
     * Request codes for the storage permission request, and the values pendingRequestType holds.
     * REQ_ACTION_WRITE_SETTINGS instead tags the system write-settings screen opened with
     * startActivityForResult and checked in onActivityResult.
     */
    final static int REQ_ACTION_SET_RINGTONE = 1;
    final static int REQ_ACTION_SET_NOTIFICATION_SOUND = 2;
    final static int REQ_ACTION_SET_ALARM_SOUND = 3;
    final static int REQ_ACTION_WRITE_SETTINGS = 50;
    /**
     * Storage name given to every PlaylistExpander built here, both in onCreate and in
     * expandPlaylist.
     */
    static final String PATHPREFIX = "Radio242293/radio_playlist_848985_666623_242293";
    private static final String ACTIVITY_TYPE_NAME = "Radio";

    /**
     * Ids for the managed dialogs. showDialog creates each one once through onCreateDialog and
     * fills it on every show through onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PLAYLIST_WAIT = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog's content, the status line and the refresh-menu flags survive recreation.
     */
    private final static String SAVED_TRACK_INFO_TRACKITEM = "GettingTrackInfo";
    private final static String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String LAST_BAD_AUDIOTAG_SOURCE = "LastBad7Html";
    private final static String STATUS_TEXT_SAVE = "StatusText";
    private final static String START_PROGRESS_WHEN_READY_SAVE = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_SAVE = "NeedRefreshAction";
    private final static String EXPANDABLE_PLAYLIST_SAVE = "PlaylistIsExpandable";
    /**
     * File name the playlist manager loads from, saves to and expands into; the same name builds
     * the reload intent attached to prefetch downloads.
     */
    static final String PLAYLISTPATH = "Radio242293_playlist.json";
    private static final String PLAYLIST_SORT = "PLAYLIST_MODE"; // key for the shuffle mode
    private static final String PLAYLIST_REPEAT = "REPEAT_MODE"; // key for the playlist repeat flag
    /**
     * Intent extra naming a track to start on launch; onCreate reads it, with -1 meaning none.
     */
    private static final String AUTOPLAYTRACKINDEX = "AutoPlayTrack";

    /**
     * Keys in the activity's own getPreferences store, written by savePreferences;
     * refreshPlaylistView reads the first visible row back to restore the scroll position.
     */
    private static final String PREFKEY_FIRSTVISIBLE = "listIndex";
    private static final String PREFKEY_PLAYERSTATE = "playerState";
    private static final String PREFKEY_CURRENTTRACK = "currentTrack";

    private static MivorioActivity.ActivityHelper parentNavigator = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Resource id of the app label, looked up in onCreate while still -1; both share actions use
     * it for the fallback listening-to text.
     */
    int appLabelId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is up. showTrackInfo sets it, the dialog's OK and cancel
     * handlers clear it, and onSaveInstanceState reads it to decide whether to record the dialog's
     * scroll position.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection to AudioService; the connected callback reconciles the activity's playlist with
     * the one the service already holds and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps the service in a holder read through get(); the null checks further
            // down cover the case where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Refreshes title, time and buttons first; updateNowPlayingUi returns at once unless
            // the service already holds this same list.
            updateNowPlayingUi();
            // A service paused on this list keeps the time label from blinking.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // if we're connected to the service then it may still be playing a playlist from a prior state, and if
            // we just carry on from our own we may be resetting to a different track.
            // If things are as they should be then our loaded playlist will match the service's.
            // If it matches, the service's copy is the one in use, so use that.
            if (playlist != null && audioService != null) {
                // Three outcomes: a service with no list (null or size 0) takes ours; a service
                // holding a matching list keeps its instance, and the activity and adapter switch
                // to it, so both share one current index and state; a service holding a different
                // list is left untouched.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play may start only when the service is stopped, or paused on another list.
                // After the matching branch above, a service paused on this list fails both tests,
                // so its paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over shouldAutoPlay, which plays
                // index 0. Both flags are cleared even when playback is refused, so auto-play is
                // tried once. E.g. autoPlayTrack 4 with the service stopped plays track 4 and
                // resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * AudioCacheService binding state, handled like the audio service pair: the binding flag is
     * set when bindService is called, the bound flag when the connection arrives.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service is pointed at its data files and a fresh
            // CacheSyncTask starts reconciling cache states. The task reads the playlist on its
            // own thread, so if no list has arrived yet it finds none and reports no change.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242293_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio242293.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list the adapter shows; it may be replaced by the service's matching instance on
     * connection or by a list delivered through PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch not started from a notification, and cleared once auto-play has
     * been decided.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private CacheHelper playlistLoader;

    /**
     * -1 in both means no request is pending. Together they hold a sound-type request and its
     * track while permission dialogs or the system settings screen are open.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Root of the inflated track info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, set by showTrackInfo or restored from the bundle;
     * onPrepareDialog hides each section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the wait dialog opens and cleared
     * when the result is shown, the wait is cancelled, an asset cannot be opened or the activity
     * is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, kept so cancelling the wait dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Source compared by isDifferentFromLastBad; volatile so a value written on another thread is
     * seen by the main thread. It is saved and restored with the instance state.
     */
    volatile String lastBadSource;
    /**
     * Feature switches: each one gates both adding its context-menu entry and acting on it, so a
     * selection arriving while a switch is off does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept.
     */
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    private int toolbarIconColor = -536870913;
    private int toolbarTintColor = -536870913;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays need expansion by the playlist manager; it drives loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean blinkVisible = false;
    /**
     * Created on the activity's thread; showTrackInfo and the info-lookup error paths post to it
     * so dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the elapsed-time label between visible and invisible each time the timer fires,
     * giving a blinking clock. The audio receiver starts it on Preparing, Stopped and Playing, and
     * it is stopped on Paused, on a paused connection and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView trackTitleView;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle, saved so the title line can be restored before the service
     * reports its own text.
     */
    private String statusText;
    /**
     * Polls the service position and updates the seek bar, if any, and the time label,
     * rescheduling itself every 1000 ms only while the service reports playing. A position of -1
     * shows as 0:00. It reposts on the seek bar when one exists, otherwise on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cased type name plus a suffix: "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE_NAME.toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the index as current first, so the list records the choice even when no service or
     * adapter item is available. Playback then starts by a play intent carrying TRACK_INDEX, with
     * the activity's playlist handed to the service beforehand so the index refers to that list.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
            startService(svc);
            // Clearing the cached title view makes the next updateNowPlayingUi look it up again
            // and write the service's now-playing text, which it does only while the reference is
            // null.
            trackTitleView = null;
            // If the connection is not up yet, binding with the same intent lets
            // onServiceConnected refresh the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svc, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * True only for a non-null source that differs from lastBadSource; a null source gives false,
     * and a null lastBadSource with any non-null source gives true.
     */
    private boolean isDifferentFromLastBad(String source) {

        return (source != null && !source.equals(lastBadSource));
    }

    /**
     * Takes the fetched info and posts the dialog work to the handler, so it runs on the
     * activity's thread whatever thread calls in. The task and pending item are cleared first, so
     * a later cancel of the wait dialog finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lineBrk = System.getProperty("line.separator");
                    String metaInfo;
                    removeDialog(DIALOG_PLAYLIST_WAIT);
                    // StreamInfo.empty() is compared by reference, so an equal but distinct object
                    // still counts as info. With info, the song title is appended after a blank
                    // line: item "Morning Mix" and song "Blue" give "Morning Mix", two line
                    // breaks, then "Blue".
                    if (info != null && info != StreamInfo.empty()) {
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBrk + lineBrk + info.getSongTitle() : item.title;
                        // Station details, one per line: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        StringBuilder builder = new StringBuilder().append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineBrk).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(lineBrk).append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineBrk).append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lineBrk).append(getString(R.string.metadata_bitrate, info.bitrate));
                        metaInfo = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        metaInfo = "";
                    }
                    trackInfoShoutcast = metaInfo;

                    // Album, artist and year are left empty here, so onPrepareDialog hides those
                    // sections; the scroll offset restarts at the top.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opens the track info dialog; onPrepareDialog then copies these fields into
                    // its views.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Entries use the action constant as group and the row index as item id. The menu is built
     * only for a valid index; track info needs a real item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CONTEXT_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_CONTEXT_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_CONTEXT_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_CONTEXT_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a context action by its group, reading the track index from the item id. Actions that
     * end up doing nothing still return true through the final return, except item id -1 and
     * unknown groups, which go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            // Ringtone, notification and alarm share one path: without write-settings access the
            // system screen is requested first, and onActivityResult resumes through
            // setAsSoundWithPermission, which then checks storage permission.
            case MENU_CONTEXT_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQ_ACTION_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQ_ACTION_SET_RINGTONE, id);
                    }
                }
                return true;
            case MENU_CONTEXT_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQ_ACTION_SET_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(REQ_ACTION_SET_NOTIFICATION_SOUND, id);
                    }
                }
                return true;
            case MENU_CONTEXT_SET_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQ_ACTION_SET_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(REQ_ACTION_SET_ALARM_SOUND, id);
                    }
                }
                return true;
            // formatNowPlaying already wraps the text in the listening-to string, so only an empty
            // result falls back to the app name.
            case MENU_CONTEXT_SHARE: {
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String text = formatNowPlaying(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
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
            }
            break;
            // Play and resume both go through playTrack, which sends the play intent for the row.
            case MENU_CONTEXT_PLAY:
            case MENU_CONTEXT_RESUME:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the list the service
            // holds; other rows fall through to the final return true without effect.
            case MENU_CONTEXT_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                    return true;
                }
                break;
            case MENU_CONTEXT_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                    return true;
                }
                break;
            // Resets the row's cached playback position to 0. For the service's current track
            // playback is stopped first; for any other row the bound cache service is required.
            // The rows are redrawn so the reset shows.
            case MENU_CONTEXT_TO_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean playingFlag = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        playingFlag = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        playingFlag = true;
                    }
                    if (playingFlag) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Only records the item and opens the wait dialog; the lookup itself starts in
            // onPrepareDialog for DIALOG_PLAYLIST_WAIT.
            case MENU_CONTEXT_GET_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(DIALOG_PLAYLIST_WAIT);
                    }
                }
            }
            break;
            // Downloads a cacheable, non-live track and plays it when done. The play intent,
            // wrapped in a PendingIntent, carries the index, list id, title and a second
            // PendingIntent that reloads the playlist file. Each PendingIntent gets a fresh
            // IdGenerator request code, so separate downloads do not share one. Without the bound
            // cache service the download goes through a DOWNLOAD intent with AUTOPLAY true.
            case MENU_CONTEXT_PREFETCH: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int notificationId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        if (null != currentPlaylist) {
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242293_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                        }
                        Intent serviceIntent = Radio242293_PlaylistManager.loadIntent(this, PLAYLISTPATH);
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), serviceIntent, 0));
                        PendingIntent callBack = PendingIntent.getService(this, notificationId, intent, 0);

                        if (callBack != null) {

                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, callBack);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                                svc.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                svc.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", callBack);
                                startService(svc);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            break;
            // Download only: the same checks as prefetch, with AUTOPLAY false and no callback
            // intent.
            case MENU_CONTEXT_FETCH_ONLY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri);
                        } else {
                            Intent svc = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                            svc.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                        return true;
                    }
                }
            }
            break;
            // Unlike the other cache actions this one has no intent route; without the bound cache
            // service nothing is cancelled.
            case MENU_CONTEXT_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
            }
            break;
            // Deletes the cached file directly through the bound service, or by a DELETE intent
            // when it is not bound.
            case MENU_CONTEXT_DELETE_FILE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(track.uri);
                        } else {
                            Intent svc = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", track.uri);
                            startService(svc);
                        }
                        return true;
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * True when the service is present and holds a list matching the activity's; playback state is
     * not checked.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; a back-press
     * cancel goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Records the request, then checks storage permission. Without it, a rationale dialog or the
     * system request follows, whose answer reaches onRequestPermissionsResult with requestType as
     * the code. With it, the service starts now and the pending values are cleared. An unknown
     * request type starts nothing.
     */
    private void setAsSoundWithPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // See if we have the WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale appears only when the system reports an earlier refusal; OK asks
            // again, while any other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User has already refused, so we explain why we need the permission
                String question = getString(R.string.file_save_permission_request);
                showPermissionDialog(question,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio242293.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case REQ_ACTION_SET_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_ACTION_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_ACTION_SET_ALARM_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Uses the pendingTrackIndex stored before the request, since the result carries no track. An
     * empty grant array, as for a cancelled request, or a denial starts nothing; the pending
     * values are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_ACTION_SET_RINGTONE:
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);

    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the answer
     * arrives in onActivityResult under REQ_ACTION_WRITE_SETTINGS. Declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        String question = getString(R.string.write_settings_permission_request);
        showPermissionDialog(question, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                        startActivityForResult(intent, REQ_ACTION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio242293.this.pendingRequestType = -1;
                        Radio242293.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Radio242293.this.pendingRequestType = -1;
                Radio242293.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Back from the settings screen, the stored request is replayed only if access was granted and
     * both pending values are set; the replay then goes on to the storage check. Without access
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_ACTION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    setAsSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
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
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object, then stores the enum name under PLAYLIST_SORT. A null or empty message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SORT, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode, to the activity's list and to the
     * preference file by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * A null telephony manager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Control buttons. Play restarts the list at its current index, or 0 without a list. Previous
     * and next go through the service when it holds this list; otherwise they only move the list's
     * own index and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svc.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                    startService(svc);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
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
                if (isPlayingPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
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
                // Toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
                // getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242293_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and list, restores the dialog and status state, reads the launch
     * extras, then picks the playlist source.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio242293_activity_title);

        // Replaces the control stub with the radio controls layout; if inflation yields no view,
        // the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated root's own id instead of overriding it.
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not set yet; each one found sends its clicks to onClick.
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ThemeColors.appLabelRes(this);
        }
        boolean showTK = false;
        // A restored pending item means a track info lookup was under way; showTK then changes the
        // load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
            lastBadSource = savedInstanceState.getString(LAST_BAD_AUDIOTAG_SOURCE);
            pendingTrackItem = savedInstanceState.getParcelable(SAVED_TRACK_INFO_TRACKITEM);
            showTK = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            // A restored status line is shown at once, before the service reports its own text.
            statusText = savedInstanceState.getString(STATUS_TEXT_SAVE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_SAVE);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_SAVE);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST_SAVE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // An explicit start track from the intent, -1 when absent.
            autoPlayTrack = intent.getIntExtra(AUTOPLAYTRACKINDEX, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh start not opened from a notification; a recreated activity or
        // one opened from a notification leaves the service as it is.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // With no manager job running, an expandable playlist is loaded through the manager
        // service and arrives by broadcast. A fixed one is built here from the resource arrays and
        // shown right away.
        if (!Radio242293_PlaylistManager.isLoadingOrExpanding(this)) {
            // The saved file is accepted if younger than the max age: 0 while track info is shown
            // or pending, otherwise 1000*60*60*24 ms, which is one day.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242293_track_types, R.array.Radio242293_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(this.showingTrackInfo || showTK ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // The fixed list takes the current shuffle mode but always starts with repeat OFF.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.storageName = Radio242293.PATHPREFIX;
                Playlist.PlaylistExpander resourceBuilder = pb.withResources(this, R.array.Radio242293_track_files, R.array.Radio242293_track_titles, R.array.Radio242293_track_descriptions, R.array.Radio242293_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flags are computed only on a fresh start,
            // since a recreation restored them from the bundle. An expansion in progress starts
            // the spinner, deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242293_track_types, R.array.Radio242293_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio242293_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // the volume keys control the music stream, not the ringer
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dp = wm.getDefaultDisplay();
        if (dp != null) {
            lastRotation = dp.getRotation();
        }
        // -1 makes applyToolbarTheme take the icon colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Preference file holding the shuffle and repeat modes, separate from the activity's
     * getPreferences store used for scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load PLAYLISTPATH, with maxAgeMillis bounding how old the saved file may
     * be; PlaylistManagerReceiver handles the broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.action.LOAD", null, this, Radio242293_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", PLAYLISTPATH);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, passing the activity, which implements the item-click
     * and context-menu listeners, and later only swaps its playlist. It then scrolls to the saved
     * first visible row, 0 by default.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio242293));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREFKEY_FIRSTVISIBLE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Deferred auto-play for when the playlist arrives after the service is bound. Playback is
        // started only if the service is stopped, or paused on a different list. A service paused
        // on this same list is not restarted. The flags are cleared either way, so auto-play is
        // never retried.
        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matched = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                boolean matched = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Returns the activity list's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Builds each managed dialog once. The track info dialog keeps its inflated view in
     * trackInfoView, and both its OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            // Indeterminate wait dialog. Cancelling it cancels a running lookup, drops the pending
            // item and removes the dialog, so the next showDialog builds and prepares a new one.
            case DIALOG_PLAYLIST_WAIT:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PLAYLIST_WAIT);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action is pinned to the toolbar with its icon when shareMenuEnabled is set,
     * otherwise removed. The refresh item is kept only with needRefreshAction, and its reference
     * is stored for the spinner; a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Share text comes from the service's now-playing text, skipped when it is the
                // no_track placeholder, plus the current item's URI when shareable: a title "Blue"
                // gives the listening-to text for "Blue", then a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        text = text + (text.length() > 0 ? " " : "");
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is formatted; if
                    // nothing gives text, the app name is used.
                    text = formatNowPlaying(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            // This item only shows a message here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            // Repeat items need a playlist; without one they are not handled and go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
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
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            // Saves the scroll position, then asks the manager to re-expand the list, which also
            // starts the spinner.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
        }
        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) return true;
        } else return true;
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio242293.parentNavigator.isParentReachable(this, "material");
    }

    /**
     * Saves scroll position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Stores the first completely visible row, with NO_POSITION (no row fully visible) stored as
     * 0, and, when a list exists, its player state name and current index.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFKEY_FIRSTVISIBLE, firstVisible);
                    if (playlist != null) {
                        editor.putString(PREFKEY_PLAYERSTATE, playlist.playerState.name());
                        editor.putInt(PREFKEY_CURRENTTRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks that the instance is being retained before the superclass supplies its object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from a stop, an expandable list is refreshed from the manager's status: EXPANDED
     * re-runs the expansion, SAVED reloads the file if under a day old (86400000 ms), and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242293_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills the ad container again when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The scroll offset is read from the live view only while the dialog is showing; the other
     * fields are saved as they are, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(SAVED_TRACK_INFO_TRACKITEM, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_AUDIOTAG_SOURCE, lastBadSource);
        savedInstanceState.putBoolean(IS_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_SAVE, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_SAVE, needRefreshAction);
        savedInstanceState.putBoolean(EXPANDABLE_PLAYLIST_SAVE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_SAVE, statusText);
    }

    /**
     * Fills the track info dialog on each show. The title falls back to a placeholder; artist,
     * album, year, station details and description each show heading, divider and text when their
     * string is non-empty, and are GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view; it is restored only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PLAYLIST_WAIT) {
            // Starts the lookup for pendingTrackItem. Live streams use MetadataTask2 on the URI
            // unless it equals lastBadSource, in which case the dialog opens at once with empty
            // info. Other items use AssetInfoTask for bundled assets and StreamInfoTask otherwise,
            // each stored in trackInfoTask.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        MetadataTask2 metadataTask = new MetadataTask2(new Radio242293$15(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    InfoCallback callback = new Radio242293$16(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask streamTask = new AssetInfoTask(callback);
                        trackInfoTask = streamTask;

                        try {
                            // The asset path is prefixed by the playlist folder when set and
                            // non-empty: folder "radio" and URI "a.mp3" give "radio/a.mp3".
                            String uri = item.uri;
                            String path = uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (null != folder && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            streamTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and a
                            // callback built from the activity and item is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio242293$17(this, item));
                            }
                        }

                    } else {
                        final StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, the handler gets a callback built from the activity alone.
                handler.post(new Radio242293$18(this));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Cancels a running lookup and stops the blinker before the activity goes away; audioService
     * is dropped here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Names the sound type for messages; any type other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Hands a track to SetRingtoneService after checking, in order, that external storage is
     * mounted, a playlist exists, the index holds an item, the item is not a live stream and, for
     * the ringtone type only, that the device has telephony. Each failed check shows its own
     * toast.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent svc = new Intent(this, SetRingtoneService.class);
                            svc.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svc.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(svc);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text as statusText even when the view is not found, so it is still saved with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time label once and keeps the reference.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, e.g. "Song", "A", no album,
     * "1999" gives "Song (A, 1999)". The URI is appended after a space when the item has details.
     * With no title, the URI alone is used. A non-empty result is wrapped in the listening_to
     * string; an empty one gives "".
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String npString = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (!audioItem.hasShareableUri()) {
                    npString = title;
                } else {
                    // title is non-empty in this branch, so a space always separates it from the
                    // URI.
                    npString = title.length() > 0 ? title + " " : title;
                    npString += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    npString = audioItem.uri;
                }
            }
        }
        return npString.length() > 0 ? getString(R.string.listening_to, npString) : "";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Resolves the icon colour, from the toolbar theme's primary colour when tint is -1 or the
     * given tint otherwise, and derives toolbarTintColor from it. The play, pause and stop icons
     * are tinted with SRC_IN and the title and time labels take the icon colour. Without the theme
     * attribute the earlier colours stay.
     */
    private void applyToolbarTheme(int tint) {
        if (tint == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                toolbarIconColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, attr));
            }
        } else {
            toolbarIconColor = tint;
        }
        toolbarTintColor = toolbarIconColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarTintColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, attr), toolbarIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged; the tint is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tint) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(tint);
    }

    /**
     * Refreshes the controls only while the service holds this list. The title is written only
     * when trackTitleView is null, that is on first lookup or after playTrack or onStop cleared
     * it. While playing, progressUpdater is scheduled after 1000 ms and then keeps itself going.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlayingPlaylist()) return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPos = audioService.getPosition();
            setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows pause and hides play only when playing and the service holds this list; in every other
     * case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playPauseEnabled = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            ImageButton btn = playButton;
            if (playPauseEnabled) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            ImageButton btn = pauseButton;
            if (playPauseEnabled) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item as a spinner; if the menu is not built yet, startProgressWhenReady
     * makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        boolean needsDelay = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            needsDelay = true;
        }
        startProgressWhenReady = needsDelay;
    }

    /**
     * Collapses the spinner and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays, passed by id, and save
     * it to PLAYLISTPATH. A playlist carrying the storage name, modes and owner, built without the
     * arrays, is handed over first through setCurrentPlaylist. PlaylistManagerReceiver handles the
     * outcome.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio242293_PlaylistManager.class);
        final Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.storageName = Radio242293.PATHPREFIX;
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerName = getClass().getName();
        Playlist p = pb.build();
        Radio242293_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242293_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242293_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242293_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242293_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", Radio242293.PLAYLISTPATH);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The list to save is handed over through the manager's static slot before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.action.SAVE", null, this, Radio242293_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", PLAYLISTPATH);
        Radio242293_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // hands the loaded playlist to the audio service, keeping the service's current track where the lists match
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // At each call site playlist is already the loaded list, so a service list equal
                // to it needs no index sync; only the player state is copied.
                if (!oldPlaylist.equals(playlist)) {
                    // A service list that matches neither is playing something else and is not
                    // replaced.
                    if (!oldPlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    boolean done = false;
                    // Keeps the service list's current index when its item is still the service's
                    // current item; otherwise the service's current item is looked up in the
                    // loaded list, first as an item, then by URI. E.g. the service at index 3 on
                    // that same track keeps 3.
                    int index = oldPlaylist.getCurrentIndex();
                    AudioItem oldItem = null;
                    if (index != -1) {
                        oldItem = oldPlaylist.getItem(index);
                        done = AudioItem.areSame(oldItem, audioService.getCurrentItem());
                    }
                    if (!done) {
                        oldItem = audioService.getCurrentItem();
                        index = -1;

                        if (oldItem != null) {

                            index = loadedPlaylist.indexOf(oldItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list inherits the service's playback state before it replaces the
                // service's list.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reads the player mode, binds each service unless already bound or binding, and registers the
     * three local receivers once each; the receiver fields stay set until onStop unregisters them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);

            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved before the activity stops, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Radio242293_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache sync, unbinds both services and unregisters the receivers; cached
        // views are dropped so they are looked up again after a restart.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Background pass over the playlist that brings each tracked item's cache state in line with
     * the cached files and the service's playback, then redraws the list if anything changed. It
     * reads the activity's fields directly when it runs.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio242293 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            Playlist list = activity.playlist;
            AudioService service = activity.audioService;
            // update the cache item states from the current play status and the cached files
            if ((list != null && activity.audioCacheService != null)) {
                // Cache settings are read once per run.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (service != null) {
                    // Only when the service holds this list is its current item used for matching;
                    // otherwise rows are compared with AudioItem.empty().
                    boolean isCurrentList = list.matches(service.getPlaylist());
                    AudioItem currentItem = isCurrentList ? service.getCurrentItem() : AudioItem.empty();
                    int last = list.size();
                    for (int i = 0; i < last; i++) {
                        // Cancellation is checked per row, so onStop ends the loop early.
                        if (this.isCancelled()) break;
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A copy marked available becomes unavailable when caching is off
                                // or its file is missing. A DOWNLOADED item not marked available
                                // becomes available if its file exists, otherwise returns to NONE;
                                // that branch always counts as a change.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists())) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, items still QUEUED are started again if
                                // cacheable and not live. Items marked PLAYING or STREAMING that
                                // are not the service's current track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) { // if we had queued any earlier
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isCurrentItem) { // then it's not the current track
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state as it
                            // is.
                            if (isCurrentList && isCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int last = list.size();
                    for (int i = 0; i < last; i++) {
                        if (this.isCancelled()) break;
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists())) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists()) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // Redraws only if the run finished uncancelled and changed something.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctxt, Intent i) {

            String action = i.getAction();

            if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the activity's, with
     * repeat reset to OFF and the current shuffle mode kept, and the service is synced and the
     * view refreshed. A list that could not be loaded triggers an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctxt, Intent i) {

            String action = i.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // one matching the old list, in which case it is handed the new one as well.
                boolean pausedExternal = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio242293.this.getPlaylistMode();
                // getCurrentPlaylist can return null. In that case nothing is replaced and the
                // view keeps the old list.
                Playlist loadedPlaylist = Radio242293_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back to PLAYLISTPATH through the manager.
                    savePlaylist();

                    if (pausedExternal) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    if (audioService != null) {
                        updateNowPlayingUi();
                    }
                    // As on connection, a service paused on this list stops the blinker.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pausedExternal = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio242293.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio242293_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (pausedExternal) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no list was handed over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.Radio242293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = i.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    // Only ERROR_EXPANDING needs action, since only expansion starts the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctxt, Intent i) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts; each one is ignored unless the service
     * holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context ctxt, Intent i) {
            String action = i.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = i.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                i.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                // Preparing shows the now-playing title, switches to pause and blinks the time
                // from 0:00; Stopped resets seek bar and time, shows play, blinks and clears a
                // real title; Playing refreshes everything; Paused shows play and stops the blink.
                // The rows are then redrawn.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here; onStop drops the reference again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it is already the no_track placeholder,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = i.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = i.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While the service is stopped and
                // the line holds a real title, new text is replaced by "", so a stopped player
                // does not show a stale title.
                String text = i.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // An error with a message replaces the title line; without one the line is kept.
                String errorMessage = i.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
