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
 * Main Activity for Radio242320.
 */
public class Radio242320 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means no label has been loaded; onCreate replaces it with ThemeColors.appLabelRes(this)
     * only while it still holds -1. Both share paths then pass it to ThemeColors.nameFor to build
     * the fallback text when no track label can be made.
     */
    int appLabelId = -1;

    private static boolean enabledFlag = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable hands it
     * this activity and the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * These request codes also pick the sound type once permission is granted:
     * checkPermissionAndSetRingtone and onRequestPermissionsResult map 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM before calling setRingtone.
     */
    private static final int REQUEST_CODE_ASK_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_ASK_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ASK_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this code
     * and then resumes the parked ringtone request.
     */
    private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50;
    /**
     * Together with pendingRingtoneIndex this parks a ringtone request while a permission dialog
     * or the settings screen is open; -1 in both means nothing is pending, and each path that
     * finishes, refuses or cancels the request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneIndex = -1;

    // Ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * getRingtoneTypeName accepts only these three values and throws IllegalArgumentException for
     * any other, so a new type also needs a case there; the value travels to SetRingtoneService as
     * the RINGTONE_TYPE extra.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    // Context menu groups
    private static final int MENUITEM_SET_RINGTONE = 1;
    /**
     * These numbers are used as the context-menu group id while the item id carries the playlist
     * position, so onContextItemSelected switches on getGroupId and reads the row from getItemId.
     */
    private static final int MENUITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENUITEM_SET_ALARM_SOUND = 3;
    private static final int MENUITEM_SHARE = 4;
    private static final int MENUITEM_TRACK_INFO = 6;
    private static final int MENUITEM_CACHE_TO_START = 11;
    private static final int MENUITEM_CACHE = 12;
    private static final int MENUITEM_CANCEL = 13;
    private static final int MENUITEM_RECYCLER_PLAY_NOW = 14;
    private static final int MENUITEM_RECYCLER_PLAYER_TYPE_LIST = 15;
    private static final int MENUITEM_RECYCLER_PAUSE = 16;
    private static final int MENUITEM_RECYCLER_STOP = 17;
    private static final int MENUITEM_RECYCLER_CLEAR_PROGRESS = 18;
    private static final int MENUITEM_DELETE = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialog API: showDialog builds each dialog once through onCreateDialog
     * and then calls onPrepareDialog on each show, which is where the info text is filled in and
     * where the metadata fetch starts.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Returned by getActivityTypeForAnalytics; getEventName lower-cases it and appends a suffix,
     * giving "radio_event".
     */
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";

    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Marks a colour that has not been chosen. As an ARGB int -1 is also opaque white, so
     * applyToolbarTheme and onToolbarSwatchReady treat a white colour passed in the same way as an
     * undefined one.
     */
    private static final int COLOR_UNDEFINED = -1;

    /**
     * Starting text colour for the control bar, kept until applyToolbarTheme resolves one from the
     * toolbar theme or from onToolbarSwatchReady; textColor holds the tinted version computed from
     * the same theme.
     */
    private int lastTextColor = 0xdfffffff;
    private int textColor = lastTextColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background colour for the control layout, set only when onToolbarSwatchReady gets a defined
     * primary colour.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;

    /**
     * audioBound turns true in onServiceConnected, while audioBinding turns true as soon as
     * bindService is called; onStop unbinds when either is set, so a binding still in progress is
     * also released.
     */
    private boolean audioBound = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the Share entry of the row context menu and its handler, while
     * shareMenuVisible decides whether the toolbar share item is kept or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean audioBinding = false;    // Service binding - to avoid duplicate bindService() calls

    /**
     * The list on screen. It is replaced when the manager broadcasts a loaded or expanded list and
     * when the bound service already holds a matching list, so code should read the field again
     * after those events rather than keep an older reference.
     */
    private Playlist playlist;
    private boolean autoPlayPending = false; // Indicates that we should start playing the first track when ready
    private int autoPlayTrack = -1;          // Indicates that we should start playing this track when ready

    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;

    /**
     * Cache service state: cacheBound turns true on connection, cacheBinding holds the bindService
     * result, and cacheSyncTask is the running reconcile task that onStop cancels.
     */
    private CacheHelper connectionHelper;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    /**
     * True when the playlist must be expanded by the playlist manager rather than built from
     * resources; it decides whether onStop saves the list and whether onRestart reloads or expands
     * it.
     */
    private boolean playlistExpandable;
    private int lastRotation = -1;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedConfig;

    /**
     * refreshNeeded decides whether the options menu keeps the refresh item. refreshInProgress
     * records that the refresh animation was requested before that item existed, so
     * onCreateOptionsMenu can start it once the item has been inflated.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;

    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler handler = new Handler();

    /**
     * Visibility the next blink tick will give the time text; the blink runnable flips it on each
     * tick.
     */
    private boolean timeBlinkVisible = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    boolean showingTrackInfo = false;      // True while showing a track info dialog
    /**
     * Text shown by the track info dialog. onPrepareDialog hides each section whose string is null
     * or empty, and all of these strings are saved and restored with the instance state so an open
     * dialog comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, read from the live view in onSaveInstanceState and
     * applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem pendingTrackInfoItem;  // If non-null, then we got a long click and are getting metadata
    MetadataTask trackInfoTask;      // Used to cancel the task
    volatile String lastBadUrl;     // Stream URL whose metadata is not fetched again

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before the
        // playlist is touched.
        if (trackIndex < 0) {
            return;
        }

        // playTrack moves the playlist's current index to the row and, when the service is known,
        // sends it the playlist and a PLAY intent for that index.
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as group id and the row position as item id; for a missing
        // playlist or an invalid position nothing is added, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item could be read; otherwise the header
                // falls back to a generic title and the other entries still follow.
                menu.add(MENUITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasTelephony counts a missing
            // TelephonyManager as having one, so the entry is still offered in that case.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENUITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENUITEM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENUITEM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENUITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the whole playlist to the service and starts it by an intent carrying the
        // current index; while the service is not bound the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Use playlist.currentIndex in case the service has not been initialized
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                // Example: with the playlist's current index at 4 the PLAY intent carries
                // TRACK_INDEX 4, and with no playlist it carries 0.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as service intents naming the service's own actions and
                // class, so the request reaches the running service instance.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist the request goes to it; otherwise only the
            // local current index moves and the list is redrawn so the highlighted row follows,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The service is not playing this playlist - just move within the playlist
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Toggles between the two shuffle modes; the current mode is read from the playlist,
            // then from the service, and is SEQUENTIAL when neither exists.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a
            // playlist the cycle starts from OFF, so the first tap asks for ONE_TRACK, which is
            // then only stored on the service and in the preferences.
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built; -1 goes straight to
        // the superclass so the cases below can use the index without checking for it.
        int index = item.getItemId();
        if (index == -1) {
            // No valid ID, handle this here to avoid checking it below.
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; the metadata fetch starts in
            // onPrepareDialog when that dialog is shown.
            case MENUITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The sound entries need two grants in order: system write-settings first, checked
            // only on API 23 and later, then external storage. Without write-settings the request
            // is parked and resumed from onActivityResult after the settings screen closes.
            case MENUITEM_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_CODE_ASK_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ASK_RINGTONE_PERMISSION, index);
                    }
                }
                break;
            case MENUITEM_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_CODE_ASK_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ASK_NOTIFICATION_PERMISSION, index);
                    }
                }
                break;
            case MENUITEM_SET_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_CODE_ASK_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ASK_ALARM_PERMISSION, index);
                    }
                }
                break;
            // Shares the label built from the item; when that label is empty the listening_to text
            // with the app name is used. A missing playlist or item shows an error toast and
            // nothing is sent.
            case MENUITEM_SHARE:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackName = buildTrackLabel(audioItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it once ready: a PLAY intent for the
            // audio service is wrapped in a PendingIntent given to the cache service, together
            // with a second PendingIntent that asks the playlist manager to load the saved
            // playlist file.
            case MENUITEM_CACHE_TO_START:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh code from IdGenerator; PendingIntents
                        // whose intents and codes compare equal are shared by the system, so a
                        // reused code could hand back an earlier PendingIntent holding another
                        // track's extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242320_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                        }
                        Intent reload = Radio242320_PlaylistManager.createLoadIntent(this, "Radio242320_playlist.json");
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), reload, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the selection here with a toast, and the
                        // selection still counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent starts the service and carries the autoplay flag and the same
                        // PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            // Trigger action to start the caching service, then queue the download
                            Intent cacheIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same path as caching to play, but with autoplay off and no PendingIntent, so the
            // file is only stored.
            case MENUITEM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            // Trigger action to start the caching service, then queue the download
                            Intent cacheIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike caching and deleting there is no
            // intent fallback, so the selection does nothing while the service is unbound.
            case MENUITEM_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both entries play the row at once through playTrack.
            case MENUITEM_RECYCLER_PLAY_NOW:
            case MENUITEM_RECYCLER_PLAYER_TYPE_LIST:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service plays this playlist and the chosen row is
            // its current track; autoplay is switched off before the request is sent.
            case MENUITEM_RECYCLER_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENUITEM_RECYCLER_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the row's saved playback position to 0; for the current track playback is
            // stopped first. The list is redrawn only when something was reset or stopped, and
            // with no cache service a row that is not current is left alone.
            case MENUITEM_RECYCLER_CLEAR_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean consumed = false;
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        consumed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        consumed = true;
                    }

                    if (consumed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file of the row, through the bound service or, when unbound, by a
            // DELETE intent that starts the cache service.
            case MENUITEM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Trigger action to start the caching service, then queue the deletion
                            Intent cacheIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242320_activity_title);

        // Load the service control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar layout is inflated into the stub; with NO_ID as the inflated id the
        // inflated root keeps the id from its own layout rather than taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            boolean hideControlLayout = (inflatedView == null);
            if (hideControlLayout) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and cached in the fields; updatePlayPauseButtons repeats the
        // same lookup when a field is still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An app label id is loaded only while the field still holds the unset value -1.
        if (appLabelId == -1) {
            appLabelId = ThemeColors.appLabelRes(this);
        }

        boolean restoringTrackInfo;
        // Track info state is restored here rather than in onRestoreInstanceState because the
        // loading choice below depends on it; a pending metadata item also counts as restoring, so
        // the playlist is fetched without the one-day age limit.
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

            // The saved title is shown right away, before the service connects and sends a fresh
            // one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored so the options menu, built later, knows whether to
            // keep the refresh item and whether to start its animation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // autoPlayPending is true only on a fresh launch that did not come from the notification.
        // A launch intent can also name a track in AutoPlayTrack, which refreshAdapter and the
        // service connection play instead of track 0.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Three cases: the manager is idle and the list needs expansion, so a load is requested;
        // the manager is idle and the list can be built from resources now; or the manager is
        // already busy, and its broadcast will deliver the list.
        if (!Radio242320_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist not loading -- we'll do it ourself
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242320_track_types, R.array.Radio242320_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Start loading the playlist; reload at once when restoring track info
                boolean useFullDelay = !showingTrackInfo && !restoringTrackInfo;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while a track info
                // dialog is shown or being restored.
                long maxAgeMilliseconds = useFullDelay ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // The list is built synchronously from the resource arrays, so the adapter can be
                // set at once with no broadcast involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageName = "Radio242320/radio_playlist_848985_666623_242320";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio242320_track_files, R.array.Radio242320_track_titles, R.array.Radio242320_track_descriptions, R.array.Radio242320_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Playlist loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242320_track_types, R.array.Radio242320_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the refresh animation, or marks it for
            // onCreateOptionsMenu when the menu item does not exist yet.
            if (Radio242320_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request an ad to display
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, bannerLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // COLOR_UNDEFINED makes applyToolbarTheme take the text colour from the toolbar theme
        // until a swatch colour arrives.
        applyToolbarTheme(COLOR_UNDEFINED);
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions the write-settings permission
     * is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            return true;
        }
        int type = telephonyManager.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Parks the request, then offers to open the system write-settings screen for this package;
     * the return lands in onActivityResult with code 50. Declining or cancelling the dialog clears
     * the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int menuIndex) {
        permissionRequestCode = requestCode;
        pendingRingtoneIndex = menuIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        switch(pos) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                                startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not read; the grant is checked again with canWriteSettings, and if
        // granted the parked request moves on to the storage permission check, otherwise it is
        // dropped.
        if (requestCode == REQUEST_CODE_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneIndex != -1) {
                    // Permission was granted - now check for external write
                    checkPermissionAndSetRingtone(permissionRequestCode, pendingRingtoneIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }
        // Every request code, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the ringtone flow: parks the request, then either sets the sound at once when
     * storage write is granted, or asks for that permission, with an explanation dialog first when
     * the system says one should be shown. The request code chooses the sound type when the result
     * arrives.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int index) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneIndex = index;

        // Check for external write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                switch(pos) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the parked field rather than the method argument
                                        // because the button is tapped later; both hold the same
                                        // code unless another request has replaced it.
                                        ActivityCompat.requestPermissions(Radio242320.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
            } else {
                // Request the permission; the result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We have permission -- set the ringtone
            switch (requestCode) {
                case REQUEST_CODE_ASK_RINGTONE_PERMISSION:
                    setRingtone(index, TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_ASK_NOTIFICATION_PERMISSION:
                    setRingtone(index, TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ASK_ALARM_PERMISSION:
                    setRingtone(index, TYPE_ALARM);
                    break;
            }
            // The request is finished, so it is cleared; a request code outside 1 to 3 sets
            // nothing but is cleared as well.
            permissionRequestCode = -1;
            pendingRingtoneIndex = -1;
        }

    }

    /**
     * Uses the parked position; a refusal or an empty grant array, as for an interrupted request,
     * sets nothing. The parked request is cleared afterwards in every case, including codes handed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_ASK_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ASK_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); back presses and outside taps reach the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * COLOR_UNDEFINED takes the primary colour of the toolbar theme, and any other value is used
     * as given; if no toolbar theme resolves, the previous lastTextColor is kept. lastTextColor is
     * applied to the play, pause and stop icons and to the title and time texts.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == COLOR_UNDEFINED) {
            // Take the colour from the toolbar theme
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int newTextColor = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeId));
                lastTextColor = newTextColor;
            }
        } else {
            lastTextColor = textColor;
        }
        this.textColor = lastTextColor;

        // textColor gets a tinted version of the same colour from the theme, or stays equal to
        // lastTextColor when no theme resolves.
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.textColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeId), lastTextColor);
        }

        // Set button tints and track title and time text colors
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its colours with the text
            // colour.
            playView.setColorFilter(lastTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(lastTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(lastTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(lastTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(lastTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the key "material".
        return parentChecker.isParentReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242320_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon, or removed from the menu
        // when sharing is hidden.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when the list needs expansion. If a refresh began before
        // the menu existed, the animation starts now that the item can be found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference keeps the animation helpers from touching an item that has
            // been removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unconsumed are passed to the superclass at the end.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The shuffle items change the mode but leave consumed false, so the superclass also
            // sees them; the repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Saves the scroll state, then starts a fresh expansion through the playlist manager,
            // which answers with PLAYLIST_EXPANDED or ERROR.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            // The text comes from the service first, then from the playlist's current item, then
            // from the app name.
            case R.id.share:
                String trackName = "";
                // Example: now-playing text "Morning Show" with a shareable item gives
                // listening_to("Morning Show"), a space and the item URI; a now-playing text equal
                // to no_track leaves only the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's current item is labelled by
                    // buildTrackLabel.
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackName = buildTrackLabel(audioItem);
                }

                // Still empty means neither source gave text, so the app name is shared inside the
                // listening_to string.
                if (trackName.length() == 0) {
                    trackName = ThemeColors.nameFor(this, appLabelId);
                    trackName = getString(R.string.listening_to, trackName);
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(sharingIntent);

                consumed = true;
                break;
        }

        // Returns the superclass's answer for items this screen did not handle.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The scroll position and player state are saved each time the activity leaves the
        // foreground; retainedConfig is cleared here and set again in
        // onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePlaylistState();
        retainedConfig = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id; its content is filled in onPrepareDialog. Dismissing
        // the info dialog by OK or cancel clears showingTrackInfo, so it is not restored after
        // recreation.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the shared track info view
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running metadata task, drops the pending
                // item and removes the dialog so the next showDialog builds it anew; with no task
                // running nothing is cleared.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gettingTrackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                //  See if we have something to display
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView;
                View heading;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle;
                    // A null or empty title is replaced with the track_has_no_title string, so the
                    // title row always has text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }

                // Each optional section is a heading, a divider and a text view: all three are
                // made visible when the value is non-empty and set to GONE otherwise. The same
                // block repeats for album, year, shoutcast and description.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the last scroll position after the text is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout; before layout the text
                            // has no height, and ScrollView limits scrollTo to the content height,
                            // so the offset would be lost.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Runs on each show of the progress dialog, including after recreation with a
                // restored pending item, so the fetch starts again then. Each task is stored in
                // trackInfoTask so cancelling the dialog can stop it.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams go to MetadataTask2, unless the URL equals lastBadUrl; then the
                    // dialog is filled from the playlist data alone without a network fetch.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataTask2.ResultListener callback = new Radio242320$15(this, item);

                            MetadataTask2 metadataTask = new MetadataTask2(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Same stream as the last bad page -- show only what the playlist has
                            handler.post(new Radio242320$17(this, item));
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        InfoCallback callback = new Radio242320$16(this, item);

                        // Assets are read from a file descriptor by AssetInfoTask; any other
                        // item's URI is passed to StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Asset files live under the playlist folder when one is set:
                                // folder "audio" with URI "a.mp3" opens "audio/a.mp3", while a
                                // null or empty folder opens the URI alone.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio242320$18(this));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item, the dialog is removed and an error toast is shown from a
                    // posted runnable, after onPrepareDialog has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showToast(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl; with lastBadUrl null any non-null
     * URL counts as new, and a null URL never does.
     */
    private boolean isNewUrl(String html) {
        return html != null && !html.equals(lastBadUrl);
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the screen's
     * playlist with OFF repeat and the current shuffle mode, takes the service's current track
     * through syncPlaylist and is shown in the adapter; a list that could not be loaded is
     * expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares against the old list:
                // the service counts as on this playlist when it holds no list or one that
                // matches.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist list = Radio242320_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    // Loaded lists do not keep their own repeat mode; the screen forces OFF, so a
                    // repeat mode chosen earlier is reset when a list arrives.
                    playlist.repeatMode = repeatMode; // This activity uses its own repeat mode
                    playlist.shuffleMode = shuffleMode; // This activity uses its own shuffle mode
                    syncPlaylist(audioService, playlist);
                    refreshAdapter();
                    // Only the loaded path saves here; the expansion request asks the manager to
                    // save after expanding, so the expanded path does not.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A paused service on this playlist starts the time blink at once, as the
                    // Paused broadcast would have.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from the file is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist list = Radio242320_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode; // This activity uses its own repeat mode
                    playlist.shuffleMode = shuffleMode; // This activity uses its own shuffle mode
                    syncPlaylist(audioService, playlist);
                    refreshAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors end the refresh animation; load and save errors need no
                // change on screen.
                String status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Points the service at the given playlist. When the service holds another instance of a
     * matching list, its current track is copied over so the new instance keeps the playing
     * position; a non-matching service list ends the method before the service is touched.
     */
    private void syncPlaylist(AudioService audioService, Playlist playlist) {
        if (audioService != null && playlist != null) {
            // A service without a list simply receives this one; the index and state steps below
            // need a list to copy from.
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // The same instance as the screen's list needs no index copy, only the player
                // state.
                if (!svcPlaylist.equals(this.playlist)) {
                    if (!svcPlaylist.matches(playlist)) {
                        return;
                    }
                    // Same playlist -- sync up the current track
                    int newIndex = svcPlaylist.getCurrentIndex();
                    // The service list's index is trusted only while its item is the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // identity, then by URI. Example: the playing item moved from row 2 to row 5
                    // gives index 5.
                    if (newIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = playlist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }

                // The list takes the service's playback state, which savePlaylistState later
                // writes out as playerState.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Turns the audio service's broadcasts into updates of the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays another playlist, so other
            // playback does not move this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateValue = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, which throws for a missing name or one
                // that is not a PlaybackState constant.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateValue);

                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, resets the position to 0:00
                        // and ends any blink, so the time text is left visible.
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop sets the field to
                        // null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears a track title but keeps the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink that flashes the time text until
                    // another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after each state change so the rows show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar only when one is known; the time text is
                // updated in both branches.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String timeText = TimeFormatter.format(pos);
                    setTimeText(timeText);
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(pos);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, a text arriving while a title other
                // than no_track is on screen is replaced by an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a playlist
     * exists, in this activity's private preferences; refreshAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list or one row taller than the
            // screen, and is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the values synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved with
     * the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and for TYPE_RINGTONE that the device has a phone radio; each
     * failure shows a toast and stops.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type go to SetRingtoneService;
                    // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * The time view is found lazily and cached; without a view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Shows exactly one of play or pause: pause only when playing is true and the service plays
     * this playlist. Example: playing true while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
            // Returns early after showing pause, so the GONE line below is reached only when play
            // is shown.
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False with no bound cache service or an empty name; otherwise the cache service builds the
     * full path and the file is tested on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Sets the current index first, so the row is selected even when the service is not there and
     * no playback starts.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        int selectedEntry = position;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist; a null adapter or item
        // stops here without sending anything.
        AudioItem audioItem = adapter != null ? adapter.getItem(selectedEntry) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", selectedEntry);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;

            // An unbound service is bound with the same PLAY intent, and the connection callback
            // refreshes the controls; a bound one is refreshed at once.
            if (!audioBound) {
                audioBinding = true;
                bindService(playIntent, audioConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * On connection the cache service gets its files and a CacheSyncTask starts; the task reads
     * the audio service and playlist from the activity, so its result depends on whether the audio
     * service connected first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound local service now running in process -- we can cast
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).service.get();
            cacheBound = true;

            // The file names are fixed strings: one for the current cache file and one for this
            // screen's cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242320_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio242320.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags change on disconnect; audioCacheService keeps its reference.
            cacheBound = false;
            connectionHelper = null;
        }
    };

    /**
     * On connection the controls are refreshed, the blink starts if paused on this playlist, the
     * playlists are reconciled, and then any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound local service now running in process -- we can cast
            audioService = (AudioService) ((ServiceBinder)service).service.get();
            audioBound = true;

            // Set up the controls for the current service state
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // A service with no list, or an empty one, receives this playlist with autoplay off.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svcPlaylist)) {
                    // Use the service's instance of this playlist
                    playlist = svcPlaylist;
                    // A matching service list replaces the screen's instance so both share one
                    // object, and the adapter is switched to it.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }

                // Autoplay interrupts nothing: the service must be stopped, or paused on a
                // different playlist. Example: paused on this same list, nothing plays, yet the
                // flags are still cleared so it is not tried again.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The launch track wins over the first-track autoplay and clears both
                    // requests.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference, which later null checks do
            // not catch.
            audioBound = false;
        }
    };

    /**
     * Does nothing unless the service plays this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is fetched only when the cached view is null, which playTrack and onStop
            // arrange.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            // -1 from getPosition is shown as 0:00.
            String timeText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
            setTimeText(timeText);

            // While playing, one progress tick is scheduled after 1000 ms; progressRunnable then
            // reposts itself.
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True only when both the service and a playlist exist and the playlist matches the service's
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each tick flips the time text between visible and invisible; the states that stop the
     * blinker set the view visible again so it is not left hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flip happens only while the time view is known; without it the phase stays
                // as it was.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then reposts itself every 1000 ms while the service
     * keeps playing; as soon as isPlaying is false it stops rescheduling.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows 0:00, and the seek bar is given -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // The next tick is posted on the seek bar when there is one, and on the time view
                // otherwise.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Lower-cases the analytics type and adds a suffix.
     */
    private static String getEventName() {
        return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    /**
     * Seeds the playlist manager with a new playlist carrying the storage name, modes and owner,
     * then sends EXPAND with the resource array ids and the output file; the manager's reply is
     * handled in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio242320_PlaylistManager.class);

        // Build the playlist that the playlist manager expands
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageName = "Radio242320/radio_playlist_848985_666623_242320";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerName = getClass().getName();
        // The seed is handed over before the EXPAND intent is sent.
        Radio242320_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the resource IDs
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242320_track_files);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242320_track_titles);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242320_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242320_track_types);

        // Add the output filename
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242320_playlist.json");

        // Always save after expanding
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The refresh animation starts, or is marked for the menu, after the request goes out; it
        // stops on PLAYLIST_EXPANDED or an expansion error.
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist, then scrolls to
     * the saved listIndex.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as its click and context-menu listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242320));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row saved by savePlaylistState, 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay waits until both the playlist and the service exist. The launch track is played
        // only when the service is stopped, or paused on a different playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is dropped whether or not it could play, so a later refresh
                // does not start it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age; the manager replies
     * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver turns into an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.action.LOAD", null, this, Radio242320_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242320_playlist.json");
        loadIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * A named preferences file, unlike getPreferences, so the stored modes are shared with any
     * code that opens the same name.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the playlist, then the service, and is SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * With a menu item the action view expands at once and refreshInProgress stays false; without
     * one the request is stored in refreshInProgress for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startAnimation = false;
        }
        refreshInProgress = startAnimation;
    }

    /**
     * Collapsing needs the menu item; the pending flag is cleared in any case so a later menu does
     * not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The manager saves the list it holds, so the screen's playlist is handed over before SAVE is
     * sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.action.SAVE", null, this, Radio242320_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242320_playlist.json");
        Radio242320_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE; loaded lists are reset to OFF by PlaylistManagerReceiver, and no shown code
     * reads REPEAT_MODE back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A toast appears only for a non-empty message, so the options menu passes null and stays
        // silent.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to both the screen's list and the service's list, which may be separate
     * instances, and stores its name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" and no album gives "Song (A, 1999)", then a
     * space and the URI when shareable, and all of it wrapped in listening_to. With no title the
     * URI alone is wrapped; with neither, "" is returned unwrapped.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackInfo = "";
        // Assemble the item's information into a single line, like this
        //    "title (artist, album, year) url"
        // where the () are omitted if there is no info, and where items
        // inside the () can also be missing.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // present, and the items in it are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    title = info;
                }
                // The URI is appended only when the item reports it as shareable.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackInfo = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }

        // Whatever was built is wrapped in the "listening to" string unless it is empty.
        if (trackInfo.length() > 0) {
            trackInfo = getString(R.string.listening_to, trackInfo);
        }
        return trackInfo;
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null) {
            return;
        }
        if (message.length() > 0) {
            // The Toast is made once with empty text; later calls only swap the text and show it
            // again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives the stream metadata result: clears the task references at once, then posts the
     * dialog work to handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info2) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String infoStr;
                    String shoutcastStr;

                    // A non-null result that is not the StreamInfo.empty() instance counts as real
                    // data; the empty instance is compared by identity.
                    if (info2 != null && info2 != StreamInfo.empty()) {
                        String newlineStr = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Live Set" give "Station",
                        // two line separators, then "Live Set"; an empty song title leaves
                        // "Station" alone.
                        infoStr = info2.getSongTitle().length() > 0
                                ? item.title + newlineStr + newlineStr + info2.getSongTitle()
                                : item.title;

                        // The status text lists online or offline, then current and unique
                        // listeners, peak listeners, max listeners and bitrate, one per line.
                        shoutcastStr = getString(info2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newlineStr +
                                getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) +
                                newlineStr +
                                getString(R.string.metadata_peak_listeners, info2.peakListeners) +
                                newlineStr +
                                getString(R.string.metadata_max_listeners, info2.maxListeners) +
                                newlineStr +
                                getString(R.string.metadata_bitrate, info2.bitrate);
                    } else {
                        // No properties to display except those already available from the playlist
                        infoStr = item.title;
                        shoutcastStr = "";
                    }

                    trackInfoTitle = infoStr;
                    trackInfoShoutcast = shoutcastStr;

                    // Stream items have no artist, album or year, so these sections are emptied
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills
                    // nothing while it is false.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds both services and registers the three local receivers; each step is guarded by a flag
     * or a null field so a repeated start does not bind or register twice, and onStop undoes each
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Activity is starting, so bind to the service
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent only binds here; playback begins through later PLAY intents.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, 1);
        }
        if (!cacheBound) {
            // cacheBinding holds the bindService result, true once binding has begun, so onStop
            // unbinds even before onServiceConnected has run.
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }

        // Register for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Each receiver is registered with the local broadcast manager, so it only gets
            // broadcasts sent inside this app's process.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for broadcasts about ringtone set
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for broadcasts about playlist loading/expanding
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242320.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls when a service reference from an earlier connection is still set;
        // on a first start audioService is null and nothing happens.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Radio242320_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so it stops touching the cache service after unbinding.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while a connection is still pending is also needed, since the binding was
        // already registered.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // Same rule for the cache service.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Unregister for audio service broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for ringtone set
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for playlist activity
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These are recreated after onStart()
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Only expandable playlists act: ads resume, then the manager's last status is read. EXPANDED
     * runs the expansion again, SAVED reloads the file with a one-day maximum age, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            // The status is read from the manager's stored state, not from a broadcast.
            PlaylistStatus playlistStatus = Radio242320_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Request an ad to display
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, bannerLayout);
    }

    /**
     * Cancels a running metadata task, drops the pending item and the service reference, and stops
     * the blinker before the superclass finishes.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // The reference is only dropped; unbinding already happened in onStop.
        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Writes the keys that onCreate reads back; a pending metadata item is saved only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A restored pending item makes onCreate treat the dialog as being restored and restart
        // the fetch when the progress dialog comes back.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise no offset is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags let onCreate and the menu rebuild the refresh item and its animation
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Values read in onCreate()
    }

    /**
     * Receives the toolbar colours; a defined primary colour is painted behind the control layout.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 keeps the current background; textColor is passed on, where -1 means take it from the
        // theme.
        if (primaryColor != COLOR_UNDEFINED) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only records that an instance is being retained; the superclass supplies the object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist,
         * services and list view through it.
         */
        Radio242320 activity;

        /**
         * Runs on a background thread. For each tracked URL, an available entry whose file is
         * gone, or with caching off, becomes unavailable; a DOWNLOADED entry not marked available
         * becomes available if its file exists, and is reset to NONE otherwise.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With caching turned off no file counts as present, so available entries are
                // marked unavailable and DOWNLOADED ones are reset.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // On another playlist a placeholder item is compared, so no row is taken as
                    // the current track.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Untracked URLs skip the cache checks but can still get a playing
                            // state below when current.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // The cache item is the one read before any change, so the state
                                // checks further down see its earlier state.
                                if (cacheItem.available) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file exists becomes available
                                    // again; one whose file is gone goes back to NONE.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // allowed, and only cacheable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the current track is set to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is left unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused skips the update and does not
                                    // mark a change.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file availability is checked; the playback
                    // states are left alone.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background work.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
