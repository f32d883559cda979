/*
 * Drives a radio playlist screen: it lists the playlist's tracks in a RecyclerView and drives
 * playback through a bound AudioService and a bound AudioCacheService. Both services are bound in
 * onStart and unbound in onStop, and three local broadcast receivers are registered and
 * unregistered in the same places. The playlist is either built directly from resource arrays in
 * onCreate or loaded and expanded by Radio242319_PlaylistManager, which answers with broadcasts;
 * the playlist itself is passed both ways through the static setLastPlaylist and getLastPlaylist.
 * Track info works in steps: a context-menu choice stores pendingTrack and shows a progress
 * dialog, onPrepareDialog starts a background task, and showTrackInfo fills the trackInfo fields
 * and shows the info dialog. Setting a ringtone first needs write-settings access, then storage
 * permission, and only then starts SetRingtoneService.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the playback buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, which updateList creates with this activity
 * passed in for those roles.
 */
public class Radio242319 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; it is only used by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Storage name given to every Playlist.PlaylistExpander built here, both in onCreate and in
     * requestPlaylistExpand, so the two paths must keep using this same value.
     */
    private final static String PLAYLIST_ID = "Radio242319/radio_playlist_848985_666623_242319";

    /**
     * Each receiver field doubles as a registration flag: onStart registers only when the field is
     * null, and onStop unregisters and sets it back to null, so a start/stop cycle never registers
     * a receiver twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeColors.appLabelRes, and the share
     * actions use it for the fallback "listening to" text when a track yields no text.
     */
    int appLabelId = -1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
     * side only silently loses that value on recreation. KEY_HTML carries lastBadUrl, not HTML.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_SHOWING_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_SHOWING_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_SHOWING_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_SHOWING_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_SHOWING_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_SHOWING_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * One file name shared by load, save, expand and the load intent packed into the
     * download-and-play request, so all of them work on the same saved playlist.
     */
    private static final String SAVED_PLAYLIST_FILE = "Radio242319_playlist.json";

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;

    /**
     * The track-info fetch in flight and the item it is for. pendingTrack is also saved to the
     * bundle, so a recreated activity that still has it set counts as mid-fetch in onCreate.
     */
    MetadataTask pendingTask;
    AudioItem pendingTrack;
    /**
     * Volatile, so a write made on another thread is seen by the UI thread. A live-stream uri
     * equal to this value skips the metadata fetch and shows empty info, as isNewUrl decides.
     */
    volatile String lastBadUrl;

    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing and saved across
     * recreation, then checked against the no_track placeholder in the Stopped and
     * now-playing-text branches.
     */
    private String statusText;

    /**
     * True when the resource playlist needs expansion through the playlist manager; it controls
     * whether onStop saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; it asks for track
     * 0 to be played once the service is connected and the list is shown, then it is cleared.
     */
    private boolean autoPlayPending;
    private boolean wasPaused;

    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private RefreshCacheTask refreshTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item exists only while the menu is built with needRefreshAction true.
     * startProgressWhenReady remembers a progress request made before the menu exists, so
     * onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheHelper playbackHelper;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and read in onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Views found lazily and cached; seekBar is only looked up in the Stopped branch of
     * AudioServiceReceiver, and onStop drops seekBar and trackTitleView so they are looked up
     * again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo, saved in onSaveInstanceState and
     * shown by onPrepareDialog; showingTrackInfo is cleared when the dialog is dismissed with OK
     * or cancelled.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Pending ringtone request: the code is 1, 2 or 3 (ringtone, notification, alarm) and the type
     * holds the playlist index. -1 in either means nothing is pending; checkRingtonePermission,
     * onActivityResult and onRequestPermissionsResult reset both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept and reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected and updateList first finds both a playlist and a service uses it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Preferences file for the shuffle and repeat modes, separate from the activity-private
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Both colours start with the same fixed value and keep it until applyToolbarColor replaces
     * them.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Takes a colour, or -1 to read the primary colour from the theme named by the toolbar_theme
     * attribute. If that attribute resolves to 0 while color is -1, primaryColor keeps its
     * previous value. The chosen colour then tints the play, pause and stop icons and the title
     * and time texts; a view missing from the layout is skipped.
     */
    private void applyToolbarColor(int color)
    {
        if (color != -1)
            primaryColor = color;
        else
        {
            int styleResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0)
            {
                primaryColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, styleResId));
            }
        }

        // accentColor starts as a copy of primaryColor and is replaced by the theme's tint of it
        // only when the toolbar theme resolves.
        accentColor = primaryColor;
        int styleResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0)
        {
            accentColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, styleResId), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps each icon's shape and replaces its colour with primaryColor.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView position = (TextView)findViewById(R.id.time_current);
        if (position != null)
        {
            position.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Audio Service

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * On connection the activity keeps the service, refreshes the controls and makes the service
     * and activity agree on one playlist object, then runs any pending auto-play. The order
     * matters: auto-play compares playlists only after that agreement is settled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service is read from the binder; the rest of the method checks audioService for
            // null before using it.
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                // A service already paused on this playlist makes the time text blink at once,
                // matching what the Paused broadcast does.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service holds a non-empty playlist: when it matches ours, the service's
                // instance is adopted so its current index and state win, and the adapter is
                // switched to it. A non-empty playlist that does not match is left alone.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0)
                {
                    boolean isBaackingPlaylist = playlist.matches(servicePlaylist);
                    if (isBaackingPlaylist)
                    {
                        playlist = servicePlaylist;
                        // Player type 3 is set before every command sent from this activity and
                        // matches the PLAYER_TYPE extra put on the bind and play intents.
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // With no playlist, or an empty one, in the service, ours is handed over with
                    // auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when nothing would be interrupted: the service is
                // stopped, or it is paused on a different playlist. For example, paused on this
                // same playlist gives false and the pause is kept.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the intent wins over the default of track 0. Both flags
                // are cleared whether or not playback started, so a later reconnect cannot start
                // it again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending)
                    {
                        if (canAutoPlay)
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    // Audio Cache Service

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Once the cache service is bound it is given its two cache file names, and a RefreshCacheTask
     * is started to bring cache entries in line with the playlist and the current playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242319_cache.dat");
            refreshTask = new RefreshCacheTask();
            refreshTask.activity = Radio242319.this;
            refreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops playbackHelper.
            playbackHelper = null;
        }
    };

    // Ringtone Service

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private static String getEventName()
    {
        // Gives "radio_event"; the lower-casing runs at each call.
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds a playlist that is not our current object and does not match the
        // new one, it is left untouched. Otherwise the new playlist gets the service's current
        // position and state before it replaces the service's playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                if (!current.equals(playlist))
                {
                    if (!current.matches(newPlaylist))
                        return;

                    // The service playlist's own index is used when the item there is the one the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an object and then by uri. For example, service index -1
                    // with the playing uri at position 5 of the new list gives 5.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index that the lookups could not resolve (-1) is not applied, so the new
                    // playlist keeps whatever index it had.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Runs whenever the service had a playlist, including the case where it was our
                // current object, so the new playlist shows the service's real playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Answers the playlist manager's five broadcasts: loaded, not loaded, expanded, saved
            // and error.
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Taken before playlist is replaced: true when the service has no playlist or
                // holds one matching the old playlist, meaning this screen owns playback and the
                // service must get the new list.
                boolean backingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // Repeat is reset to OFF while shuffle is carried over. getShuffleMode reads the
                // old playlist here, so this line must run before playlist is reassigned.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // The manager hands over the result through this static slot rather than in the
                // intent; null means no playlist came back and the broadcast is ignored.
                Playlist newPlaylist = Radio242319_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Sync runs before the list and the save, so the new playlist already holds
                    // the service's index and state when the adapter and the saved file get it.
                    syncServicePlaylist(playlist);

                    updateList();

                    // savePlaylist puts this playlist back into the static slot and starts a SAVE,
                    // so a loaded playlist is written out again.
                    savePlaylist();

                    if (backingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved could be loaded, so the playlist is rebuilt from resources through
                // an expand request.
                requestPlaylistExpand();
            }
            else
            if ("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the loaded branch, but without a save here, since
                // requestPlaylistExpand already asked the manager to save after expanding.
                boolean backingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio242319_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    if (backingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the refresh spinner always stops after
                // an expand broadcast.
                hideRefreshProgress();
            }
            else
            if ("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is an enum name. Only a failed expansion needs action, because
                // the refresh spinner is still running; save and load errors are ignored.
                String status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean blinkVisible = false;
    /**
     * Created when the activity is built on the main thread, so it is tied to that thread's looper
     * and the runnables posted by showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time text between visible and invisible; it is started for a
     * paused track and stopped, with the text made visible again, on preparing, playing and
     * stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingTrack is written only when present, so in onCreate getParcelable gives null and
        // hasPendingTrack stays false when no fetch was running.
        if (pendingTrack != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);

        outState.putString(KEY_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view only while the info dialog
        // is up; otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(KEY_SHOWING_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_SHOWING_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_SHOWING_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_SHOWING_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_SHOWING_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_SHOWING_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_SHOWING_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        // The ViewStub is inflated before the buttons are looked up, because play, pause and stop
        // live in the radio_controls layout it inflates.
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242319_activity_title);

        ViewStub musicView = (ViewStub)findViewById(R.id.music_controls);
        if (musicView != null)
        {
            musicView.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id given in its own layout instead of taking a
            // new one.
            musicView.setInflatedId(View.NO_ID);
            View musicMainView = musicView.inflate();
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (musicMainView == null)
            {
                musicView.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler has no null check here, so the content layout must contain R.id.recycler.
        // Fixed size lets the list skip a full layout when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = ThemeColors.appLabelRes(this);

        boolean hasPendingTrack = false;
        // Restores the info-dialog fields, the fetch in progress, the status text and the refresh
        // flags. A restored status text is pushed to the title view at once.
        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUrl = savedState.getString(KEY_HTML);
            pendingTrack = savedState.getParcelable(KEY_GETTING_TRACK_INFO);

            hasPendingTrack = pendingTrack != null;

            trackInfoTitle = savedState.getString(KEY_SHOWING_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(KEY_SHOWING_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(KEY_SHOWING_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(KEY_SHOWING_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(KEY_SHOWING_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(KEY_SHOWING_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(KEY_SHOWING_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean(KEY_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is -1 when absent; the fromNotification flag only controls
            // autoPlayPending below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is wanted only for a fresh launch, not after recreation and not
        // from a notification, which would restart playback the user left.
        autoPlayPending = (savedState == null && !fromNotification);

        // With the manager idle, the playlist is either loaded or expanded through the manager,
        // when the resources need expansion, or built at once from the resource arrays.
        if (!Radio242319_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.needsExpansion(
                    this,
                    R.array.Radio242319_track_types,
                    R.array.Radio242319_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // If the info dialog was showing or a fetch was pending, maxAge is 0 instead of
                // one day; the manager interprets the value.
                boolean expired = showingTrackInfo || hasPendingTrack;
                // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
                long maxAge = !expired ? 24 * 60 * 60 * 1000 : 0;

                loadPlaylist(maxAge);
            }
            else
            {
                // Builds the playlist from the four parallel resource arrays: files, titles,
                // descriptions and types. Repeat starts OFF; shuffle comes from getShuffleMode,
                // which falls back to the service's mode or SEQUENTIAL while playlist is still
                // null.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageName = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio242319_track_files,
                        R.array.Radio242319_track_titles,
                        R.array.Radio242319_track_descriptions,
                        R.array.Radio242319_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerName = getClass().getName();
                playlist = loaded.build();
                updateList();
            }
        }
        else
        {
            // The manager is busy, so no playlist is built here; it arrives through a
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Expandability is recomputed only on
            // a fresh start, while a recreated activity keeps the restored flags.
            if (savedState == null)
            {
                playlistExpandable = Playlist.needsExpansion(
                        this,
                        R.array.Radio242319_track_types,
                        R.array.Radio242319_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh progress; before the menu exists this
            // only sets startProgressWhenReady.
            if (Radio242319_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Volume keys on this screen change the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the primary colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    private int rotation = -1;

    /**
     * Builds "Title (Artist, Album, Year)" and leaves out empty parts. For example, title "Song"
     * with album "A" and year "1999" gives "Song (A, 1999)". Streams add " " plus the uri. An
     * empty title falls back to the bare uri. A non-empty result is wrapped in
     * R.string.listening_to; an empty one gives "".
     */
    private String getString(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Append artist, album and year when present
                String artistText, albumText, yearText;
                artistText = item.artist;
                albumText = item.album;
                yearText = item.year;

                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    // Title (Artist, Album, Year)
                    title += " (";
                    if (hasArtist)
                    {
                        title += artistText;
                        if (hasAlbum)
                            title += ", " + albumText;
                        if (hasYear)
                            title += ", " + yearText;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += albumText;
                            if (hasYear)
                                title += ", " + yearText;
                        }
                        else
                        if (hasYear)
                            title += yearText;
                    }

                    title += ")";
                }

                // The uri is added only on the titled path; an untitled item already shows the
                // bare uri. For a live stream titled "News" with no extras and uri u, the text is
                // "News u".
                if (item.type.isLiveStream())
                    title = (title.length() > 0 ? title + " " : title) + item.uri;

                result = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    result = item.uri;
            }
        }

        // Not Context.getString(int): this overload takes an AudioItem, and the call here is the
        // resource-format overload, which wraps the built text.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Gives false only when a TelephonyManager exists and reports no phone radio; if the service
     * is missing the device is treated as able to ring.
     */
    private boolean canSetRingtone()
    {
        boolean result = true;

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;

        return result;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and, for type 1 only, a phone radio. Each failure shows its own toast; passing
     * all of them starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int which, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // The index is checked here, so a stale index from a menu or permission callback
                // gets the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    if (!canSetRingtone() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getRingtoneTypeName throws for types other than 1, 2 and 4, so callers must pass
            // only those.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so it holds the activity only through its own field; when run it removes the
     * getting-info progress dialog.
     */
    final static class PendingClearRunnable
        implements
            Runnable
    {
        Radio242319 activity;

        PendingClearRunnable(Radio242319 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }

    }

    /**
     * Can be called from any thread: the pending fetch state is cleared at once, and the dialog
     * work is posted to the UI handler. The posted code closes the progress dialog, fills the
     * trackInfo fields and shows the info dialog with the scroll reset to the top.
     */
    void showTrackInfo(
        final AudioItem item,
        final StreamInfo result)
    {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // A null result, or one identical to StreamInfo.empty(), yields only the item
                    // title and no stream section.
                    if (result != null && result != StreamInfo.empty())
                    {
                        String line = System.getProperty("line.separator");
                        int currentListeners, peakListeners, maxListeners;
                        int bitrate;
                        currentListeners = result.currentListeners;
                        peakListeners = result.peakListeners;
                        maxListeners = result.maxListeners;
                        bitrate = result.bitrate;
                        boolean isLive = result.online != 0;

                        // When the stream reports a song, the title becomes the item title, a
                        // blank line and the song title; otherwise just the item title.
                        shoutcast = result.getSongTitle().length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;
                        trackInfoTitle = shoutcast;

                        // The stream section is the online or offline line, then current and
                        // unique listeners, peak, maximum and bitrate, one per line, all built
                        // from string resources.
                        shoutcast = (isLive ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line;
                        shoutcast +=
                                getString(R.string.metadata_current_listeners, currentListeners, result.uniqueListeners) +
                                        line +
                                        getString(R.string.metadata_peak_listeners, peakListeners) +
                                        line +
                                        getString(R.string.metadata_max_listeners, maxListeners) +
                                        line +
                                        getString(R.string.metadata_bitrate, bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are set to empty strings here, so onPrepareDialog
                    // hides those three rows for any info shown through this method.
                    String albumText = "", artistText = "", yearText = "";

                    trackInfoArtist = artistText;
                    trackInfoAlbum = albumText;
                    trackInfoYear = yearText;

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }

    /**
     * Static fallback runnable: it closes the progress dialog and shows the info dialog with empty
     * stream info for its item.
     */
    final static class TrackInfoFailure
        implements
            Runnable
    {
        Radio242319 activity;
        AudioItem item;

        TrackInfoFailure(Radio242319 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.showTrackInfo(item, StreamInfo.empty());
        }

    }

    /**
     * True for any non-null url that differs from lastBadUrl; with lastBadUrl null, every non-null
     * url counts as new, and a null url never does.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Needs the cache service to be bound, because only it can turn a cache path into a file path;
     * a null or empty path gives false without touching the disk. RefreshCacheTask calls this from
     * its background thread.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null &&
                path != null &&
                path.length() > 0 &&
                new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; a back press
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action, then asks the user for write-settings access. OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes from there;
     * Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(
            int action,
            int position)
    {
        permissionRequestCode = action;
        permissionRequestType = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" data form points the settings screen at this
                                // application.
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is missing, the
     * permission is requested, after a rationale dialog when the system asks for one, with
     * requestCode 1, 2 or 3 as the permission request code so onRequestPermissionsResult knows
     * which sound to set. If it is already granted, the sound is set at once.
     */
    private void checkRingtonePermission(int requestCode, final int which)
    {
        permissionRequestCode = requestCode;
        permissionRequestType = which;

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored permissionRequestCode at click time, which
                                    // equals the requestCode passed into this method.
                                    ActivityCompat.requestPermissions(
                                            Radio242319.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestType = -1;
                                    break;
                            }
                        }},
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Radio242319.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification) and 3
            // to 4 (alarm), the values getRingtoneTypeName accepts.
            switch (requestCode)
            {
                case 1:
                    setRingtone(which, 1);
                    break;
                case 2:
                    setRingtone(which, 2);
                    break;
                case 3:
                    setRingtone(which, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Share is kept as an always-visible action with its icon, or removed when showShareAction is
     * off. Refresh stays only when the playlist needs expansion, and a progress request made
     * before the menu existed is replayed here.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Keeping the item lets updateRefreshMenu and hideRefreshProgress expand and collapse
            // its action view later; it is nulled when refresh is removed, so those calls do
            // nothing.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshMenu();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it records the request,
     * which onCreateOptionsMenu replays and the bundle keeps across recreation.
     */
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action view and drops any early request that has not been replayed
     * yet.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // changed marks the item as handled here; anything unhandled goes to the superclass, and
        // its false result is passed back.
        int itemId = item.getItemId();

        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        boolean changed = false;
        switch (itemId)
        {
            case R.id.goto_current_track:
                {
                    changed = true;
                    // This screen has no current-track view, so the item only shows a message.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                {
                    changed = true;
                    // The list position is saved before the expand starts, so updateList can
                    // scroll back to it when the expanded playlist arrives.
                    savePlaylistState();

                    requestPlaylistExpand();
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                changed = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                {
                    changed = true;

                    String title = "";
                    // With a track in the service, the text comes from the service's now-playing
                    // text; the no_track placeholder is treated as no text, and a live stream adds
                    // its uri. Without one, it comes from this playlist's current item; empty text
                    // falls back to the app name.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String text = audioService.getNowPlayingText();
                        if (text != null &&
                                text.length() > 0 &&
                                !text.equals(getString(R.string.no_track)))
                            title = getString(R.string.listening_to, text);

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.type.isLiveStream())
                            title = (title.length() > 0 ? title + " " : "") + currentItem.uri;
                    }
                    else
                        if (playlist != null)
                        {
                            int index = playlist.getCurrentIndex();
                            if (index != -1)
                            {
                                title = getString(playlist.getCurrentItem());
                            }
                        }

                    if (title.length() == 0)
                        title = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, title);

                    startActivity(intent);
                }
                break;
        }

        // Repeat changes need a playlist, while shuffle changes apply even without one, since
        // setShuffleMode also updates the service playlist and the preferences.
        if (repeatMode != null && playlist != null)
        {
            setRepeatMode(repeatMode, null);
            changed = true;
        }
        else
        if (shuffleMode != null)
        {
            setShuffleMode(shuffleMode, null);
            changed = true;
        }

        if (!changed)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        // The item id carries the playlist row index and the group id the action, as set in
        // onCreateItemContextMenu; groups 1, 2, 3, 4 and 6 match the entries added there.
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is needed before the storage permission check, so
                        // the flow goes through the settings screen first when it is missing.
                        if (canWriteSettings())
                            checkRingtonePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            checkRingtonePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            checkRingtonePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                // Stores the row as pendingTrack and shows the progress dialog; onPrepareDialog
                // for that dialog starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean isLiveStream = audioItem.type.isLiveStream();

                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {

                                String title = getString(audioItem);
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Download then play: the PLAY intent for AudioService carries the row index,
                // player type 3, the playlist id, the manager's action prefix, the title and a
                // PendingIntent that loads the saved playlist file. It is wrapped in a
                // PendingIntent that the cache service fires when the download is done.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes matter because PendingIntents compare intents
                            // without their extras; with flags 0 and a reused code, an older
                            // PendingIntent and its old extras would come back.
                            int requestId = IdGenerator.nextId();

                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;

                            Intent autoplayIntent = new Intent(
                                    "com.mivorio.dev666623.app848985.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            autoplayIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
                            autoplayIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                            if (audioPlaylist != null)
                                autoplayIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", audioPlaylist.id);
                            autoplayIntent.putExtra(
                                    "com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio242319_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                autoplayIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);

                            String filename = SAVED_PLAYLIST_FILE;
                            Intent loadIntent = Radio242319_PlaylistManager.createLoadIntent(this, filename);
                            PendingIntent loadIntent2 =
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.nextId(),
                                            loadIntent,
                                            0);
                            autoplayIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", loadIntent2);

                            PendingIntent autoplayPending = PendingIntent.getService(
                                this,
                                requestId,
                                autoplayIntent,
                                0);
                            if (autoplayPending != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent carrying the uri, the
                                // auto-play flag and the PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            autoplayPending);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                            null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", autoplayPending);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, for remote files that are not live streams; without a bound cache
                // service it falls back to a DOWNLOAD intent with auto-play off.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of any row, remote or not, through the service when
                // bound or a DELETE intent when not.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so a menu on another row does nothing.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the saved progress of a row to 0. The current row is also stopped first.
                // Another row is reset only when the cache service is bound, and the list is
                // redrawn only when something was done.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean isProgress = false;

                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            isProgress = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);

                                isProgress = true;
                            }
                        }

                        if (isProgress)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // No menu is built for an invalid index or missing playlist, so the selection handler sees
        // only real rows.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            boolean canShowDialog = (item != null);
            if (canShowDialog)
                contextMenu.setHeaderTitle(item.title);
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // Track info is offered only when the row has an item; the header falls back to a
            // generic title otherwise.
            if (canShowDialog)
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);

            // The ringtone entry also needs a phone radio, which setRingtone checks again at the
            // time of use.
            if (ringtoneEnabled && canSetRingtone())
            {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored before the view lookup, so the text survives in saved state even
        // when the title view is missing.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio242319_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * The "material" argument is passed straight to the shared helper.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.isParentReachable(this, "material"); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primary swatch of -1 leaves the controls background alone. The accent swatch is passed on
     * as the icon and text colour, and -1 there makes applyToolbarColor use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(
            int primarySwatch,
            int accentSwatch)
    {
        if (primarySwatch != -1)
        {
            toolbarColor = primarySwatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentSwatch);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the audio service holds this activity's playlist
        boolean result = audioService != null && playlist != null &&  playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * The argument says whether the service is playing. The pause button shows only when it is
     * true and the service holds this playlist; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean thisPlaylist)
    {
        boolean isPlaying = (thisPlaylist && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are written on each pause, so the list reopens at the
        // same spot.
        savePlaylistState();
        wasPaused = false;
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, to the activity-private preferences. commit writes at once,
     * before onPause returns.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist can change on disk while the activity is stopped. An
        // EXPANDED status re-runs the expansion and returns; a SAVED status reloads the file with
        // a one-day maximum age (86,400,000 ms).
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio242319_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already in progress is not started a second time;
        // serviceBinding stays set until onStop unbinds.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev666623.app848985.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBinding holds bindService's result, so onStop unbinds only a binding that was
            // actually requested.
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date at once when the service is already connected; a first
        // connection does this in onServiceConnected instead.
        refreshPlaybackUi();
    }

    /**
     * Shows the service position on the seek bar and the time text, with -1 shown as "0:00". It
     * reposts itself every 1000 ms while the service is playing and stops once playback has
     * stopped or paused.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only when the service holds this playlist. The title is read from the service only
     * while trackTitleView is null, which playTrack and onStop force, so other callers keep the
     * title the broadcasts have set.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean hasTitle = audioService.hasTrack();
            if (hasTitle)
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                // Starts the once-a-second position updater when playback is already running on
                // return to the screen.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the fetch in flight so its callback finds no pending state, then drops the
        // service reference and stops the blinking before the superclass tears down.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop, but only when the manager is idle so this save
        // does not overlap its own load or expand.
        if (playlistExpandable && !Radio242319_PlaylistManager.isBusy(this))
            savePlaylist();

        if (refreshTask != null)
        {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinds when a binding exists or was requested, then clears both flags so the next
        // onStart binds afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next title refresh and seek-bar update look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the current playback,
     * on a background thread. It returns whether any record changed, and onPostExecute uses that
     * to redraw the list.
     */
    final class RefreshCacheTask
            extends
                AsyncTask
    {
        Radio242319 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The playlist and service are read once at the start, so a playlist swap during the
            // loop does not change what is walked.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean result = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // The current item counts only when the service holds this playlist; the empty
                    // placeholder's match result never matters, because both uses below also check
                    // currentContentPlaylist.
                    boolean currentContentPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem audioItem =
                            currentContentPlaylist ?
                                    audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean currentAudioItem = item.isSameAs(audioItem);
                            // Untracked urls are skipped by the reconciliation, but the
                            // current-item status below still runs for them.
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // An entry marked available loses that mark when caching is off or
                                // its file is gone. A DOWNLOADED entry not marked available gains
                                // the mark if its file exists, and otherwise drops back to NONE.
                                // For example, DOWNLOADED, file present and cache on gives
                                // setAvailable true.
                                if (cacheItem.available)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setAvailable(url, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                        {
                                            activity.audioCacheService.setAvailable(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued remote non-live items start
                                // downloading. An entry left PLAYING or STREAMING that is no
                                // longer the current item of this playlist becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!currentContentPlaylist || !currentAudioItem)
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                            }

                            // The current item of this playlist is marked STREAMING or PLAYING
                            // while the service plays, or PAUSED while it is paused; any other
                            // state leaves the entry as it is.
                            if (currentContentPlaylist && currentAudioItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                                    result = true;
                                }
                                else
                                if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service connected, only the availability check runs; playback
                    // status is left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.available)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setAvailable(url, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))
                                        {
                                            activity.audioCacheService.setAvailable(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }

            return new Boolean(result);
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioServiceReceiver
        extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Any broadcast while the service holds another playlist, or none, is ignored, so
            // another screen's playback does not change these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the service's now-playing text, the pause button and a
                    // steady zero position, and stops any blinking.
                    case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinker != null)
                            {
                                if (timeCurrentView != null)
                                {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }

                        break;
                    case Playing:
                        {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinker != null)
                            {
                                if (timeCurrentView != null)
                                {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        break;
                    // Paused shows the play button and starts the time blinking until a later
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        {
                            if (seekBar == null)
                            {
                                // The seek bar is only ever looked up here, so the position code
                                // updates it only after a Stopped state has been handled.
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                if (timeCurrentView != null)
                                {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Stopping clears the title, but a no_track placeholder is kept. For
                            // example, "Listening to X" becomes "", while no_track stays.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so their play state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0 and is shown as that time.
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, real text is blanked
                // unless the current title is null or is the placeholder. For example, stopped
                // with statusText "" and text "Song" gives "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else
            if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                // Service errors replace the title with the error message; a missing message
                // leaves the title as it is.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code used when opening the write-settings screen. If access is now
            // granted and a request is pending, the storage-permission step runs next; otherwise
            // the pending request is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionRequestType != -1)
                        checkRingtonePermission(permissionRequestCode, permissionRequestType);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no separate write-settings grant, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        // The permission request codes 1, 2 and 3 map to sound types 1, 2 and 4, using the row
        // index stored before the request. An empty grantResults, from an interrupted request,
        // sets nothing.
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionRequestType, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionRequestType, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionRequestType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including those passed to the
        // superclass.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is inflated when the dialog is created and kept in trackInfoView, which
                // onPrepareDialog fills each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Clearing the flag on OK or cancel stops onSaveInstanceState from
                            // recording the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling with a fetch in flight stops the task and removes the
                            // dialog, so the next request creates it again and onPrepareDialog
                            // starts a new fetch.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrack = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    result = dialog;
                }
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The fields are filled only while the dialog should be showing and its view
                // exists.
                boolean ready = showingTrackInfo && trackInfoView != null;
                View view;
                String text;

                if (ready)
                {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = trackInfoTitle;
                        if (text == null || text.length() == 0)
                            text = getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    // Artist, album, year, stream and description follow one rule: the heading,
                    // divider and text show when the text is non-empty, and all three are hidden
                    // otherwise.
                    View artistHeading, artistLine, artistText;
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = trackInfoView.findViewById(R.id.artist_text);
                    view = artistText;
                    text = trackInfoArtist;
                    if (text != null && text.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (view != null) {
                            ((TextView) view).setText(text);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading, albumLine, albumText;
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = trackInfoView.findViewById(R.id.album_text);
                    view = albumText;
                    text = trackInfoAlbum;
                    if (text != null && text.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            ((TextView) view).setText(text);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading, yearLine, yearText;
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = trackInfoView.findViewById(R.id.year_text);
                    view = yearText;
                    text = trackInfoYear;
                    if (text != null && text.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            ((TextView) view).setText(text);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading, shoutcastLine, shoutcastText;
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    view = shoutcastText;
                    text = trackInfoShoutcast;
                    if (text != null && text.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            ((TextView) view).setText(text);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading, descriptionLine, descriptionText;
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = trackInfoView.findViewById(R.id.description_text);
                    view = descriptionText;
                    text = trackInfoDescription;
                    if (text != null && text.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            ((TextView) view).setText(text);
                            view.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view; this runs only when there is a description to scroll.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch. Live streams use MetadataTask2
            // unless the uri equals lastBadUrl, which shows empty info at once. Assets use
            // AssetInfoTask and other items use StreamInfoTask.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrack != null)
                {
                    final AudioItem item = pendingTrack;
                    if (item.type.isLiveStream())
                    {
                        boolean isNew = isNewUrl(item.uri);

                        if (isNew)
                        {
                            // The item stays in pendingTrack while the task runs, so recreation
                            // mid-fetch can start it again from the saved bundle.
                            pendingTrack = item;
                            MetadataTask2 metadataTask = new MetadataTask2(new Radio242319$15(this, item));
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, StreamInfo.empty());
                    }
                    else
                    {
                        pendingTrack = item;
                        InfoCallback callback = new Radio242319$16(this, item);

                        boolean isLocal = item.isAsset();

                        if (isLocal)
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                // Asset paths are made relative to the playlist folder when it is
                                // set: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
                                // or empty folder uses the uri as it is.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String assetPath =
                                        audioFolder != null && !"".equals(audioFolder) ?
                                                audioFolder + "/" + path :
                                                path;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();

                                // On failure the pending state is cleared and a follow-up for the
                                // item is posted to the handler.
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(new Radio242319$17(this, item));
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                    if (handler != null)
                        handler.post(new Radio242319$18(this));
                break;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAge milliseconds;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.action.LOAD",
                null,
                this,
                Radio242319_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is started, so the
     * manager has it when the save runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.action.SAVE",
                null,
                this,
                Radio242319_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        Radio242319_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager's static slot with an expander-built playlist that has this screen's
     * storage name, owner and modes, then passes the four resource array ids in the intent. The
     * expanded result is saved to the playlist file and announced with PLAYLIST_EXPANDED.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242319.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio242319_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(Radio242319.this);
        expander.storageName = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = getClass().getName();
        Radio242319_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242319_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242319_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242319_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242319_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh progress, or queues it until the menu exists; an expanded or
        // expand-error broadcast ends it.
        updateRefreshMenu();
    }

    /**
     * Order of precedence: the playlist's own shuffle mode, then the service's, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else
            if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private void updateList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once and then given each new playlist, so scroll state and row
        // views are kept across playlist swaps.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio242319));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the first fully visible row saved by savePlaylistState, or to the top
            // when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Same auto-play rule as onServiceConnected: only when the service is stopped or paused on
        // another playlist. Without a connected service nothing is cleared here, so
        // onServiceConnected can still run it.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isBaackingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isBaackingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            if (autoPlayPending)
            {
                boolean isBaackingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isBaackingPlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void playTrack(int index)
    {
        // The index is set on the playlist first, so a play intent for the same playlist starts at
        // that row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Nothing is sent without both an item at that index and a connected service.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi read the new title from the
            // service.
            trackTitleView = null;

            // If the binding was lost, the play intent is reused to bind again and the UI waits
            // for onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Play resumes from the playlist's current index, or index 0 when there is no
                    // playlist.
                    int index = playlist != null ?
                            playlist.getCurrentIndex() :
                            0;
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);

                    intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.prev)
            {
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local current index moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode's answer,
                // and reports the new mode in a toast.
                Playlist.ShuffleMode mode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        Playlist.ShuffleMode.SHUFFLE :
                        Playlist.ShuffleMode.SEQUENTIAL;

                String msg;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    msg = getString(R.string.audio_shuffle_is_off);
                else
                    msg = getString(R.string.audio_shuffle_is_on);

                setShuffleMode(mode, msg);
            }
            else
            if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String msg;
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }

                setRepeatMode(mode, msg);
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The first call creates the Toast with empty text, and later calls only change its
            // text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText2)
    {
        // The mode is set on both this playlist and the service's playlist, which may be different
        // objects, then stored under PLAYLIST_MODE in the getPrefs file.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText2 != null && statusText2.length() > 0)
            showToast(statusText2);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusText2)
    {
        // The service is told first, then the local playlist, and the mode name is stored under
        // REPEAT_MODE; a toast shows only when a message is given.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText2 != null && statusText2.length() > 0)
            showToast(statusText2);
    }
}
