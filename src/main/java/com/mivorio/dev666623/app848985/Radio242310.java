/*
 * Drives a radio screen: a list of stations or tracks built from resource arrays, with playback
 * controls and dialogs for track info, sharing and setting a sound. Playback runs in AudioService
 * and file caching in AudioCacheService. onStart binds both and registers local broadcast
 * receivers, and onStop undoes all of it, so service-backed calls only act between the two. The
 * playlist comes straight from resources or, when it needs expansion, from
 * Radio242310_PlaylistManager, whose LOAD, EXPAND and SAVE results come back as broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a service sync and a list refresh.
 * AudioServiceReceiver mirrors playback state into the buttons, title and elapsed time, and
 * CacheSyncTask reconciles cache entries with files on disk in the background.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so button taps, row taps and row long-presses all
 * route back into onClick, onItemClick and onCreateItemContextMenu here.
 */
@SuppressWarnings("unused")
public class Radio242310 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener{

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Holds -1 until onCreate resolves it through ThemeColors.appLabelRes. It supplies the app
     * name for share text when an item gives no description of its own.
     */
    int appLabelId = -1;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only user here.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Copy of the text shown in track_title. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * serviceBound turns true in onServiceConnected, and serviceBinding marks a bind that was
     * requested but has not connected yet. onStart and playTrack check these before binding, and
     * onStop unbinds when either is set and then clears both, so a connection is never bound
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pair of flags for the cache service; cacheBinding keeps the boolean that bindService
     * returned in onStart.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * True when the resource track list needs expansion by the playlist manager. It decides
     * whether onRestart reloads or re-expands and whether onStop saves, and it is carried across
     * recreation.
     */
    private boolean playlistExpandable;

    private static boolean initialFlag = true;
    /**
     * Switches for context-menu entries: ringtone, notification and alarm entries start off and
     * sharing starts on. onContextItemSelected checks the same flags again, so an entry whose
     * switch is off does nothing even if selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean shareOptionEnabled = true;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation read once in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshList or onServiceConnected consumes it and puts it back to -1.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private CacheHelper pendingLoader;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list model the adapter shows. It can be swapped for the service's own instance on
     * connect, or for a newly loaded or expanded list, so code reads this field each time instead
     * of keeping its own copy.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Background cache reconciliation, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared after the
     * first autoplay attempt made with a bound service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * When true the refresh action stays in the options menu; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;

    /**
     * Keep which sound to set (1 ringtone, 2 notification, 3 alarm) and the track index across the
     * asynchronous permission dialog and the system settings screen, with -1 meaning nothing
     * pending. pendingPermissionType holds a track index, not a permission.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2) and filled in
     * onPrepareDialog(2); onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied by a posted
     * scroll in onPrepareDialog; a fresh fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The strings below fill the track info dialog; a null or empty value hides that section. All
     * of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be on screen; set when it is shown and cleared by its
     * OK and cancel listeners. onPrepareDialog(2) fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. onPrepareDialog(3) reads it to start the fetch, each
     * completion or failure path clears it, and it is saved as a Parcelable so a fetch in progress
     * survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the loading dialog's cancel listener and onDestroy can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream URL of the last failed metadata fetch; isNewUrl compares against it so a failed
     * stream is not fetched again. volatile makes a write from another thread visible to the UI
     * thread at once.
     */
    volatile String lastBadUrl;

    /**
     * Shuffle mode comes from the local playlist first, then the bound service, then SEQUENTIAL
     * when neither exists. expandPlaylist, onCreate and the playlist receiver use it so a replaced
     * playlist keeps the current mode.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode(){
        Playlist.ShuffleMode mode = null;


        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;

    }

    /**
     * Named preference file for the repeat and shuffle choices. The list position and player state
     * go to the activity's own getPreferences file instead, so the two sets of values live apart.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Does nothing until onCreate has created the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, as with an empty list; 0
            // is stored then so refreshList scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    // Player state and current index are written only when a playlist exists;
                    // listIndex is written either way.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh that calls this goes on.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Below API 23 this returns true without asking. From API 23 on, Settings.System.canWrite
     * reports whether the user granted write-settings access, which setting a sound needs.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device without
     * telephony, and that hides and blocks the ringtone option.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keeps statusText in step with the view so the title can be saved. The view is looked up
     * lazily because onStop and playTrack drop the cached reference.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Toggles the elapsed time text on and off while playback is paused
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * BlinkTimer runs this while playback is paused. Each run applies the flag and then inverts
     * it, so successive runs alternate VISIBLE and INVISIBLE; the Playing, Preparing and Stopped
     * handlers stop the timer and force the view visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks up time_current lazily. syncPlaybackUi relies on this call having set timeCurrentView
     * before it posts the progress updater on that view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True only when the bound service holds a playlist that matches this screen's. Service-driven
     * UI updates are gated on it, so playback started from another screen does not change these
     * controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());

    }

    /**
     * Needs the cache service bound and a non-empty path; the cache service maps the path to a
     * local file, and that file must exist.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Hands the playlist to the manager through setCurrentPlaylist before starting the SAVE
     * action, and names the same JSON file that loadPlaylist reads back.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.action.SAVE",
                null,
                this,
                Radio242310_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
                "Radio242310_playlist.json");
        Radio242310_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A true argument still becomes false when the service is playing some other playlist, so play
     * shows for this screen. When both buttons are found, one is VISIBLE and the other GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        isPlaying = isPlaying ? isPlayingThisPlaylist() : false;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or,
     * from onCreate while track info is on screen, 0. A PLAYLIST_NOT_LOADED reply makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.action.LOAD",
                null,
                this,
                Radio242310_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME",
                "Radio242310_playlist.json");
        intent.putExtra(
                "com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The pending fields are stored first so later callbacks can resume. With storage permission
     * already granted the sound is set at once; otherwise the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void startSetSoundWithPermission(int requestCode, int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog comes first: OK requests
            // the permission, while Cancel, back or a touch outside clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio242310.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm, and permissionType
        // carries the track index into setAsSound.
        switch (requestCode) {
            case 1: {
                setAsSound(permissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(permissionType, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Clearing here marks the request done; only the early return above keeps it pending for
        // the permission result.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument,
     * BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * On OK this opens the system Manage Write Settings screen for this package with request code
     * 50. onActivityResult then checks canWriteSettings and resumes with the stored request and
     * track index.
     */
    private void requestWriteSettingsPermission(int requestCode, int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Moves the playlist cursor first, even without a bound service. Playback starts only when the
     * adapter has an item at that index and the service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recycler must already exist; onCreate sets it before any click or broadcast can reach
        // this.
        PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (pa != null) {
            item = pa.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Every call in this activity gives the service player type 3, so the service
                // always sees this screen as the same kind of player.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                // Dropping the cached title view makes syncPlaybackUi, which writes the title only
                // when that reference is null, pull the new now-playing text.
                trackTitleView = null;
                // A service that is not bound yet is bound here, and onServiceConnected then syncs
                // the UI; an already bound service is synced right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, this.serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Refreshes title, elapsed time and buttons from the service, but only while it plays this
     * playlist. A position of -1 shows 0:00. While playing, progressUpdater is posted after 1000
     * ms and keeps rescheduling itself.
     */
    private void syncPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackPos = audioService.getPosition();
                    if (trackPos != -1) {
                        setTimeText(TimeFormatter.format(trackPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone when the type is ringtone. Each failure shows its own long toast;
     * success starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!isPhone() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types that setAsSound receives to display names; any other
     * type throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringId);
    }

    /**
     * Rebuilds the playlist from the four resource arrays. An empty expander carrying storage
     * name, load mode, current shuffle mode, repeat OFF and owner is set as current before the
     * EXPAND request is sent. A later PLAYLIST_EXPANDED or expansion-error broadcast hides the
     * spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio242310_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.storageName = "Radio242310/radio_playlist_848985_666623_242310";

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerName = getClass().getName();

        Radio242310_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio242310_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio242310_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio242310_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio242310_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242310_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * listIndex saved by savePlaybackState. It also runs any pending autoplay once a playlist and
     * a bound service both exist.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            PlaylistAdapter ma = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_radio242310);
            recycler.setAdapter(ma);
        } else {
            PlaylistAdapter ma = (PlaylistAdapter) recycler.getAdapter();
            if (ma != null) {
                ma.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // An explicit track from the intent wins over autoPlayOnStart. Playback starts only
            // when the service is stopped, or is paused on another playlist, so a pause on this
            // same playlist is left alone. For example, with AutoPlayTrack 2 and a stopped
            // service, track 2 plays and autoPlayTrack returns to -1.
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the flag reset below is skipped.
                return;
            }
            // Reached after either autoplay branch, so start-up autoplay is tried only once.
            // Without a playlist or service the flags stay set, and onServiceConnected handles
            // them later.
            autoPlayOnStart = false;
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 the loading dialog shown while info is fetched; any
     * other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Inflated with a null parent because the AlertDialog supplies the container; the
                // view is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = dlg;
                break;
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the loading dialog cancels the running fetch, clears the pending item
                // and removes dialog 3, so the next showDialog(3) builds it anew.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The system calls this before every showing of a managed dialog, so case 2 refreshes the text
     * from the track info fields and case 3 starts a new fetch each time the loading dialog
     * appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each optional section below (artist, album, year, stream data, description) has
                // a heading, a divider and a text view. All three are shown only for a non-empty
                // value and set GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String s = null;
                        // A null or empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            s = trackInfoTitle;
                        } else {
                            s = getString(R.string.track_has_no_title);
                        }
                        tv.setText(s);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                            // The scroll is posted so it runs after the new text has been laid
                            // out. trackInfoScrollY is 0 for a fresh fetch and the saved offset
                            // after recreation.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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
                break;
            }

            case 3: {
                // The pending item is captured locally because the callbacks and the failure path
                // below clear the field.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri matches lastBadUrl already failed once. It gets
                        // the dialog at once with empty stream data instead of another fetch.
                        if (isNewUrl(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask2.ResultListener rl = new TrackResolveListener(this, item);
                            // MetadataTask2 fetches stream data for the uri, and
                            // TrackResolveListener passes the result to showTrackInfo.
                            MetadataTask2 task = new MetadataTask2(rl);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        InfoCallback rl = new TrackInfoLoadedCallback(this, item);
                        // Bundled assets are read through an AssetFileDescriptor; any other item
                        // goes to StreamInfoTask with its uri. Both report to
                        // TrackInfoLoadedCallback.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(rl);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;

                                // A non-empty playlist folder prefixes the asset path; for example
                                // folder sounds and uri a.mp3 open sounds/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // The failed fetch is cleared so neither the cancel listener nor
                                // onDestroy acts on a task that never ran.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // The item's own title and description are shown instead.
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(rl);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the dialog is closed
                    // and the failure toast shown.
                    if (handler != null) {
                        handler.post(new UnableToGetInfoRunnable(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadUrl. Null is never new.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Fills the dialog fields for a stream. With real stream data the title gets two line breaks
     * and the current song, and the stream section lists status, current and unique listeners,
     * peak, maximum and bitrate on five lines. With null or the shared empty StreamInfo, compared
     * by identity, only title and description remain; artist, album and year are cleared in every
     * case.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(nl)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item right away, so the loading dialog's cancel no longer
     * cancels anything. The dialog swap is posted to the handler: remove loading dialog 3, fill
     * the fields, reset the scroll and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Play, pause and stop act through intents to the service only when it is bound. Prev and next
     * fall back to moving the local cursor when the service is not playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(this.playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Playback starts at the playlist's current index, or at 0 without a
                        // playlist.
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // Only the cursor moves, and nothing plays until Play is pressed; the
                            // adapter is redrawn so the list reflects the new current row.
                            playlist.previous();

                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, with a toast
                // naming the new state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getPlaylistShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                    // back to OFF; without a playlist the cycle starts from OFF.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores it as REPEAT_MODE in the
     * named preference file and toasts only for a non-empty message. The options menu passes null,
     * so its changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which after
     * onServiceConnected may be the same object, then saves it as PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Toast toast = null;

    /**
     * One Toast is created and reused, so quick taps replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id carries the row position, which
     * onContextItemSelected reads back as the track index. Group 6 is track info, 1 to 3 set
     * sounds and 4 shares; an invalid position gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its switch, and setAsSound checks
            // telephony again.
            if (ringtoneEnabled && (isPhone())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index; -1 marks an entry not made by onCreateItemContextMenu, which
     * the superclass handles. A known group that reaches break still returns true at the end, and
     * only unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    // Without write-settings access the system settings screen comes first, and
                    // the storage permission is checked after the user returns.
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {

                            String desc = describeItem(selectedItem);
                            // An item that gives no description is shared as listening to the
                            // app's name.
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // onPrepareDialog(3) reads pendingTrackItem to start the fetch, so it must
                        // be set before showDialog(3).
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Downloads the track and then plays it. The play intent carries the track index,
            // player type, playlist id, manager action prefix, title when present, and a
            // PendingIntent that runs a LOAD of the saved playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since the system hands back an existing PendingIntent when both request
                        // code and intent match.
                        int intentId = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio242310_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Radio242310_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio242310_playlist.json");

                        int loadId = IdGenerator.nextId();
                        PendingIntent pendingLoad = PendingIntent.getService(this, loadId, loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                        PendingIntent pendingPlay = PendingIntent.getService(this, intentId, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true and the pending play intent
                            // starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingPlay);

                            } else {
                                Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        return true;
                    }
                }
                break;
            }

            // Download without playback; live streams and items that are not downloadable are
            // skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancel works only through a bound cache service; otherwise the case falls through to
            // the final return.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop here act only on the track the service is currently playing from this
            // playlist.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            // Stops the track first when it is the current one, and resets its saved progress to 0
            // when the cache service is bound; the list is then redrawn to show the change.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isSelected = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            isSelected = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            isSelected = true;

                        }
                        if (isSelected) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * If the options menu is not built yet the request is parked in progressWhenReady, and
     * onCreateOptionsMenu expands the refresh item later.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears any parked request too, so a later menu build shows no spinner.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields the string radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242310_activity_title);
    }

    /**
     * Builds share text such as title (album, artist, year), leaving out missing parts and their
     * commas; a remote item adds a space and its uri. For title Song, album A and year 1999 the
     * result wraps Song (A, 1999) in listening_to. An item without a title falls back to its uri,
     * and a null item or nothing usable gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {

                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    title += title.length() > 0 ? " " : "";
                    title += item.uri;
                }

            } else {
                title = ((item.uri != null) && (item.uri.length() > 0)) ? item.uri : "";
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before refreshList can run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio242310_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // Passing -1 (View.NO_ID) lets the inflated root keep the id from its own layout
            // instead of receiving a new one.
            viewStub.setInflatedId(-1);
            View addedView = viewStub.inflate();
            if (addedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = ThemeColors.appLabelRes(this);
        }

        // true while track info is shown or still being fetched
        boolean restoringTrackInfo;
        // Restores the dialog and refresh state written by onSaveInstanceState; a saved pending
        // fetch item also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay on start only for a fresh launch; a recreation or a launch from the
        // notification does not restart playback.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist; the spinner shows only for an expansion.
        if (Radio242310_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Radio242310_track_types,
                        R.array.Radio242310_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio242310_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        } else {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Radio242310_track_types,
                    R.array.Radio242310_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved list up to 24 hours old is accepted normally, and 0 is passed while
                // track info is on screen or being fetched.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built straight from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.storageName = "Radio242310/radio_playlist_848985_666623_242310";

                Playlist.PlaylistExpander filled = builder.withResources(this,
                        R.array.Radio242310_track_files,
                        R.array.Radio242310_track_titles,
                        R.array.Radio242310_track_descriptions,
                        R.array.Radio242310_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = getPlaylistShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //ADS
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the color from the toolbar_theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Repeats the ad load into contentAdLayout after the base class's delayed-load callback.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        //ADS
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share action is pinned to the toolbar with the share icon, or removed. The refresh item
     * stays only while needRefresh; keeping its reference lets showRefreshIndicator expand it, and
     * a request parked earlier is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true and the rest go to the superclass. Repeat items act only when
     * a playlist exists, shuffle items act in any case, and all pass no message, so they show no
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffle;
        boolean handled = false;
        String msg = null;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, msg);

                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, msg);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, msg);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, null);
                handled = true;
                break;
            }

            // This item reports that there is no current track whatever the playback state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh: {

                // The scroll position is saved before the list is rebuilt so refreshList can
                // restore it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the uri of a remote current item. Without a current service track the
            // playlist's current item is described instead, and an empty result falls back to the
            // app name.
            case R.id.share: {

                String desc = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && (title.length() > 0) && !title.equals(getString(R.string.no_track))){
                        desc = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (desc.length() > 0) {
                                desc += " ";
                            }
                            desc += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {

                            desc = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, desc);

                startActivity(share);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!handled) {

            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * On connect the activity adopts the service's playlist object when it is the same playlist,
     * so shuffle and index changes land on one shared instance. An empty or missing service
     * playlist is replaced by this one. Any pending autoplay then starts only under the stopped or
     * paused check that refreshList applies.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference read with get(); a null result
            // leaves audioService null and the service work below is skipped.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // The UI sync runs before the playlist adoption below, so it reflects only a service
            // already playing a matching playlist.
            syncPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // A paused service restarts the blinking time display, for example after the
                    // screen was recreated.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared so refreshList does not try the autoplay again.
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

        // Only the flag changes; audioService keeps its reference until onDestroy clears it.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at its data files, then starts CacheSyncTask, which reads the
        // playlist and both services off the main thread.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242310_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.radio = Radio242310.this;
            syncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {

        // Each run shows the service position and reschedules itself after 1000 ms while the
        // service plays, so the loop ends on pause or stop. The seek bar is updated when its view
        // has been found; otherwise only the time text changes.
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTrackTime = audioService.getPosition();
                    if (currentTrackTime != -1) {
                        seekBar.setProgress(currentTrackTime);
                        setTimeText(TimeFormatter.format(currentTrackTime));
                    } else {
                        seekBar.setProgress(currentTrackTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTrackTime = audioService.getPosition();
                    if (currentTrackTime != -1) {
                        setTimeText(TimeFormatter.format(currentTrackTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * -1 means no toolbar color: the controls background is kept, but the text color is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Hands a freshly loaded playlist to the service without losing the playing track. A service
     * holding a different, non-matching playlist is left alone. When the service's list is another
     * object and its index is -1 or no longer names the playing item, that item is looked up in
     * the new list by item, then by uri; found at 5, index 5 is set, while an index not valid in
     * the new list is not applied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the service's actual state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also runs when the service had no playlist, giving it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service plays this playlist. Each STATE_CHANGED
         * case sets buttons, blink and time, and the list is then redrawn.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; Enum.valueOf throws for anything
                // else, including null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared only when it shows a real track title, not the
                        // no_track placeholder.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String label = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while stopped and a real
                // title is up is blanked, matching the Stopped handling.
                if ((label == null) || (label.length() == 0)) {
                    label = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        label = "";
                    }
                }
                setTrackTitle(label);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles manager results. On LOADED and EXPANDED the new playlist replaces the current
         * one with repeat OFF and the shuffle mode of the list being replaced, is synced to the
         * service and shown, and only LOADED saves it again. NOT_LOADED falls back to expansion.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean alreadyPlaying = false;
                if (audioService != null) {
                    // Computed before the playlist is replaced: true when the service has no
                    // playlist or matches the old one. It stays false without a service, so the
                    // setPlaylist call below always has one.
                    alreadyPlaying = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().matches(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                // Read before the assignment below, so the outgoing playlist's shuffle mode is the
                // one carried over.
                shuffleMode = getPlaylistShuffleMode();
                Playlist pl = Radio242310_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyPlaying = false;
                if (audioService != null) {
                    alreadyPlaying = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().matches(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleMode = getPlaylistShuffleMode();
                Playlist pl = Radio242310_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only an expansion error hides the spinner; save and load errors change
                    // nothing here. The status must be a PlaylistStatus name or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshIndicator();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist and services through radio,
     * which must be set before execute. onPostExecute redraws the list when any cache entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio242310 radio;

        final protected Object doInBackground(Object[] params) {
            boolean updateList = false;
            Playlist playlist = radio.playlist;
            AudioService service = radio.audioService;
            if ((playlist != null) && (radio.audioCacheService != null)) {
                boolean keepCacheCopy = CachePrefs.isCacheEnabled();
                boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();
                if (service != null) {
                    boolean playing = playlist.matches(service.getPlaylist());
                    AudioItem currentTrack = playing ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrackIndex = item.isSameAs(currentTrack);
                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                // An entry marked available with no local file, or with caching
                                // turned off, is marked unavailable. A DOWNLOADED entry becomes
                                // available when its file exists and otherwise resets to NONE.
                                if (cacheItem.available) {

                                    boolean localCopyAvailable = keepCacheCopy &&
                                            radio.hasCachedFile(cacheItem.path);
                                    if (!localCopyAvailable) {
                                        radio.audioCacheService.setAvailable(url, false);
                                        updateList = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localCopyAvailable = keepCacheCopy &&
                                            radio.hasCachedFile(cacheItem.path);
                                    if (localCopyAvailable) {
                                        radio.audioCacheService.setAvailable(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                                CacheItem.CacheState localState = cacheItem.state;
                                // With auto-download on, QUEUED entries of downloadable non-stream
                                // items start downloading. Otherwise PLAYING or STREAMING entries
                                // that are not the track now playing from this list are set to
                                // STOPPED.
                                if (queueDownloads &&
                                        (localState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(item.uri);
                                    }
                                } else {
                                    if ((localState == CacheItem.CacheState.PLAYING) ||
                                            (localState == CacheItem.CacheState.STREAMING)) {
                                        if (!playing || !currentTrackIndex) {
                                            radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            updateList = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // loop moves on and leaves the entry as it is.
                            if (playing) {
                                if (currentTrackIndex) {
                                    AudioCacheService cache = null;
                                    CacheItem.CacheState state;
                                    if (service.isPlaying()) {
                                        if (service.isStreaming()) {
                                            cache = radio.audioCacheService;
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            cache = radio.audioCacheService;
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (service.isPaused()) {
                                        cache = radio.audioCacheService;
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                    cache.setStatus(url, state);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the availability pass runs.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {

                                    boolean localCopyAvailable = keepCacheCopy &&
                                            radio.hasCachedFile(cacheItem.path);
                                    if (localCopyAvailable) {
                                        continue;
                                    }
                                    radio.audioCacheService.setAvailable(url, false);
                                    updateList = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localCopyAvailable = keepCacheCopy &&
                                            radio.hasCachedFile(cacheItem.path);
                                    if (localCopyAvailable) {
                                        radio.audioCacheService.setAvailable(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cache = radio.audioCacheService;
            }
            return new Boolean(updateList);
        }

        final protected void onCancelled() {
        }

        /**
         * Skips the redraw after cancellation, so a task cancelled in onStop does not touch the
         * list.
         */
        final protected void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList) {
                if (radio.recycler != null) {
                    RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the sound for the stored track index when the first grant result is granted; a denial
     * does nothing. The pending request is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With access
     * now granted the stored request resumes, and the storage permission is checked next;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) {
                    startSetSoundWithPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The list position and player state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Only for an expandable playlist: after an expansion it expands again, and after a save it
     * loads the saved list with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242310_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys here must match the ones onCreate reads. The scroll offset is stored only while the
     * info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    /**
     * Cancels a running fetch so its callback cannot open dialogs on a destroyed activity, and
     * stops the blink timer so it no longer changes the time view.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Binds the audio service with the START action and player type 3 and binds the cache service,
     * each only when not already bound or binding. The three receivers go through
     * LocalBroadcastManager, so they only get broadcasts sent within this app's process. onStop
     * reverses each step.
     */
    @Override
    protected void onStart() {

        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242310.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters, and drops cached views so later calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio242310_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds only while bound or a bind is pending, since unbinding a connection that is not
        // bound throws IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause sets the
     * flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 resolves the primary color from the toolbar_theme attribute, and any other value is used
     * as given. The color tints the play, pause and stop icons with SRC_IN and colors the title
     * and time text.
     */
    private void applyToolbarTheme(int themeMainColor) {
        if (themeMainColor == -1) {
            int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                themeMainColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeRef));
                primaryColor = themeMainColor;
            }
        } else {
            primaryColor = themeMainColor;
        }
        tintColor = primaryColor;
        int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            tintColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeRef), primaryColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private int tintColor = -536870913;
    private int primaryColor = -536870913;
    private PlayerType playbackMode = PlayerType.STREAM;

    private int toolbarColor;

    /**
     * Fallback when asset info cannot be read: removes the loading dialog and shows the item's own
     * title and description with every other section empty. Static with an explicit owner, like
     * the other helpers below.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Radio242310 owner;
        final com.mivorio.dev666623.app848985.AudioItem item;

        ShowTrackInfoRunnable(Radio242310 radio242310, AudioItem audioitem)
        {
            super();
            this.owner = radio242310;
            this.item = audioitem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);                 // loading dialog
            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);                   // track info dialog
        }
    }

    static final class TrackInfoLoadedCallback
        implements InfoCallback
    {
        final Radio242310 owner;
        final com.mivorio.dev666623.app848985.AudioItem item;

        TrackInfoLoadedCallback(Radio242310 radio242310, AudioItem audioitem)
        {
            super();
            owner = radio242310;
            item = audioitem;
        }

        /**
         * Shows the dialog with artist, album and year from the fetched TrackInfo, or empty values
         * when none came back; the stream section is always empty for these items.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);         // loading dialog
            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;
            owner.trackInfoTitle = item.title;

            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;

            owner.showDialog(2);           // track info dialog
        }
    }

    /**
     * Passes MetadataTask2 results for a live stream on to showTrackInfo, and records failures in
     * lastBadUrl.
     */
    static final class TrackResolveListener
        implements MetadataTask2.ResultListener
    {
        final Radio242310 owner;
        final com.mivorio.dev666623.app848985.AudioItem item;

        TrackResolveListener(Radio242310 radio242310, AudioItem audioitem)
        {
            super();
            owner = radio242310;
            item = audioitem;
        }

        @Override
        public final void onResult(StreamInfo streamInfo)
        {
            owner.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only error codes -3 and -1 keep the URL in lastBadUrl. Other codes are
            // ignored.
            if(code == -3 || code == -1)
                owner.lastBadUrl = url;
        }
    }

    static final class UnableToGetInfoRunnable
        implements Runnable
    {
        final Radio242310 owner;

        UnableToGetInfoRunnable(Radio242310 radio242310)
        {
            super();
            owner = radio242310;
        }

        // Interface: Runnable
        @Override
        public final void run()
        {
            Radio242310 radio = owner;
            radio.removeDialog(3); // loading dialog
            // The loading dialog is removed before the toast appears.
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
