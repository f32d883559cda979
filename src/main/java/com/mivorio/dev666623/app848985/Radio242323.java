/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to AudioService,
 * which it binds in onStart and unbinds in onStop, along with AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio242323_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * turns playback broadcasts into button, title, time and list-row updates, but only while the
 * service is playing this activity's playlist. Context menu entries carry an action in their group
 * id and a list index in their item id. Setting a ringtone, notification or alarm sound takes two
 * permission steps, with pendingPermissionCode and pendingTrackIndex carrying the request across
 * the dialogs and result callbacks.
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
import android.content.res.Resources;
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

import com.mivorio.dev666623.app848985.AudioService.PlaybackState;
import com.mivorio.dev666623.app848985.CacheItem.CacheState;
import com.mivorio.dev666623.app848985.Playlist.LoadMode;
import com.mivorio.dev666623.app848985.Playlist.RepeatMode;
import com.mivorio.dev666623.app848985.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the play, pause and stop buttons, and as the
 * PlaylistAdapter's row click and context menu listener, so one activity instance receives every
 * user action on the controls and list.
 */
public class Radio242323 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static helper shared by every instance of the activity; here it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper appChecker = new MivorioActivity.ActivityHelper();

    /**
     * Resource id used to name the app in the share fallback text; -1 means not yet resolved, and
     * onCreate resolves it once through ThemeColors.appLabelRes.
     */
    int appLabelId = -1;
    /**
     * These three codes serve both as permission request codes and as the pending operation stored
     * in pendingPermissionCode; handleStoragePermissionAndSet and onRequestPermissionsResult map
     * them to the RINGTONE, NOTIFICATION and ALARM types of RingtoneManager.
     */
    private static final int STORAGE_PERMISSION_RINGTONE_CODE = 1;
    private static final int STORAGE_PERMISSION_NOTIFICATION_CODE = 2;
    private static final int STORAGE_PERMISSION_ALARM_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int SYSTEM_SETTINGS_REQUEST_CODE = 50;

    /**
     * Both fields hold -1 when no sound assignment is waiting. They are set before any dialog or
     * permission request and cleared on cancel, denial or completion, so a later result never acts
     * on a stale index.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    // Dialogs
    protected static final int DIALOG_AUDIO_PLAYER_INFO = 2;
    /**
     * Ids for the managed dialogs: the first shows gathered track details, the second is the
     * indeterminate progress dialog whose onPrepareDialog starts the metadata fetch.
     */
    protected static final int DIALOG_GETTING_AUDIO_PLAYER_INFO = 3;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and restored, and compared with R.string.no_track before
     * clearing the title.
     */
    private String statusText;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * showRefreshProgress records that the spinner was asked for before that item existed, so the
     * menu can start it later.
     */
    private boolean needRefreshAction;
    private boolean showRefreshProgress;
    /**
     * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
     * set, and it is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification, and cleared
     * once the first auto-play decision has been made.
     */
    private boolean autoPlayOnStart;

    /**
     * Builds the event name from a fixed word: "Radio".toLowerCase() gives "radio", so the result
     * is "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and, when the
     * audio service is bound, with its playback state. The activity field must be set before
     * execute, as the cache connection does, because doInBackground reads the playlist and both
     * services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio242323 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache record is modified, so onPostExecute redraws the list only when
            // something changed.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;

            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (playlist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }

            // Both preferences are read once per run; with caching off, no record can stay
            // available, because every file check below starts with saveCache.
            boolean saveCache = CachePrefs.isCacheEnabled();
            boolean preFetch = CachePrefs.isAutoDownloadEnabled();

            // With a bound audio service the loop also writes playing, streaming and paused
            // statuses; the else branch only checks cached files.
            if (service != null) {
                // When the service plays another list, AudioItem.empty() is used as the current
                // item, and the checks below also test isCurrentPlaylist, so no row of this list
                // is treated as the one playing.
                boolean isCurrentPlaylist = playlist.matches(service.getPlaylist());
                AudioItem current = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();

                // Checking isCancelled on each pass lets onStop end a long scan early through
                // cacheTask.cancel(true).
                for (int n = 0; n < count && !isCancelled(); n++) {
                    AudioItem item = playlist.getItem(n);

                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isCurrent = item.isSameAs(current);

                    // Only tracked uris have a cache record to check; untracked items are skipped
                    // apart from the current-item status update further down.
                    if (activity.cacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        // A record marked available is kept only if caching is enabled and its
                        // non-empty path resolves to an existing file; otherwise it is marked
                        // unavailable. Example: a file deleted outside the app turns its row back
                        // to not available on the next run.
                        if (cacheItem.available) {
                            boolean haveCacheFile = saveCache && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();

                            if (!haveCacheFile) {
                                activity.cacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheState.DOWNLOADED) {
                            // A record in DOWNLOADED state that is not yet marked available is
                            // either promoted to available when its file exists or reset to NONE
                            // when it does not; both outcomes count as a change.
                            boolean haveCacheFile = saveCache && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();

                            if (haveCacheFile) {
                                activity.cacheService.setAvailable(uri, true);
                            }
                            else {
                                activity.cacheService.setStatus(uri, CacheState.NONE);
                            }

                            changed = true;
                        }

                        // The state read from this record decides the two actions below: starting
                        // a queued prefetch or stopping a stale playing status.
                        CacheState state = cacheItem.state;

                        // Queued items start downloading only when auto-download is enabled, and
                        // only if the item is downloadable and not a live stream.
                        if (preFetch && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.startDownload(item.uri);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                            // A row still marked PLAYING or STREAMING that is not the service's
                            // current item of this playlist is reset to STOPPED, so at most the
                            // current row shows as active.
                            activity.cacheService.setStatus(uri, CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current row's status follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and unchanged in any other state.
                    if (isCurrentPlaylist && isCurrent) {
                        if (service.isPlaying()) {
                            if (service.isStreaming()) {
                                activity.cacheService.setStatus(uri, CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(uri, CacheState.PLAYING);
                            }

                            changed = true;
                        } else if (service.isPaused()) {
                            activity.cacheService.setStatus(uri, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Without a bound audio service only the file checks run; no playback status is
                // written.
                int count = playlist.size();

                for (int n = 0; n < count && !isCancelled(); n++) {
                    AudioItem item = playlist.getItem(n);

                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    if (activity.cacheService.isTracked(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        if (cacheItem.available) {
                            boolean haveCacheFile = saveCache && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();

                            if (!haveCacheFile) {
                                activity.cacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            boolean haveCacheFile = saveCache && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.path)).exists();

                            if (haveCacheFile) {
                                activity.cacheService.setAvailable(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            // The boxed flag is handed to onPostExecute on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // view still exists; onPostExecute runs on the UI thread, so touching the adapter here
            // is allowed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing needs undoing on cancel; AsyncTask calls onCancelled instead of onPostExecute,
         * so no redraw happens.
         */
        @Override
        protected final void onCancelled() {}
    }

    /**
     * Kept so onStop can cancel the scan started when the cache service connects.
     */
    private CacheSyncTask cacheTask;
    /**
     * Colour from the toolbar swatch, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Content view of the track info dialog, created in onCreateDialog and read in onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved on rotation and restored with a posted scrollTo
     * once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings are the dialog contents; showTrackInfo fills them, onPrepareDialog shows them,
     * and they survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is wanted or running. It is saved
     * as a parcelable so a rotation during the fetch restarts it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled in onDestroy or when the progress dialog is cancelled, and
     * cleared by showTrackInfo when results arrive.
     */
    MetadataTask infoTask;
    /**
     * Compared by isNewUrl to skip a live stream query; volatile so a write from another thread is
     * seen by the UI thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the PlaylistManager rather than straight from resource
     * arrays; it controls saving in onStop, reloading in onRestart and whether the refresh action
     * is offered.
     */
    private boolean playlistExpandable;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread;
     * showTrackInfo relies on this when called from a background task.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single Toast is reused so repeated mode changes replace the message instead of queueing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * Control colours used until applyToolbarTheme replaces them from the toolbar theme or swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is true once connected; serviceStarting is true from bindService until onStop.
     * Together they stop onStart binding twice and tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Each flag gates both the matching context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the per-track share entry; shareVisible decides whether the toolbar share
     * action is shown or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flipped by the blinker on every tick to alternate the elapsed time view.
     */
    private boolean timeVisible = false;

    /**
     * Display rotation captured in onCreate; -1 until then or when no display is available.
     */
    private int initialRotation = -1;
    /**
     * Track index to auto-play from the "AutoPlayTrack" intent extra; -1 means none, and it is
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    // WRITE_SETTINGS must be granted explicitly on Android 6 and up
    private boolean canWriteSettings() {
        // From Android 6 the write-settings grant must be checked through
        // Settings.System.canWrite; on earlier versions it is granted at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared helper with the "material" key.
        return appChecker.isParentReachable(this, "material");
    }

    // called once the app can write settings; checks storage permission before setting the sound
    private void handleStoragePermissionAndSet(int rcode, int contextItem) {
        // Stored first so the rationale dialog and the asynchronous permission result can resume
        // the same request.
        pendingPermissionCode = rcode;
        pendingTrackIndex = contextItem;

        // Without storage permission either a rationale dialog or a direct request is shown and
        // the method returns; the work resumes in onRequestPermissionsResult, and the pending
        // fields stay set until then.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode still equals rcode here, so the result
                                // arrives with the same code the switch below expects.
                                ActivityCompat.requestPermissions(Radio242323.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // When no rationale is needed the request is made at once with rcode as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, rcode);
            }

            return;
        }

        // Storage permission is already granted, so the sound is set at once and the pending
        // fields are cleared; an unknown code does nothing.
        switch (rcode) {
            case STORAGE_PERMISSION_RINGTONE_CODE:
                startSetRingtone(contextItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case STORAGE_PERMISSION_NOTIFICATION_CODE:
                startSetRingtone(contextItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case STORAGE_PERMISSION_ALARM_CODE:
                startSetRingtone(contextItem, RingtoneManager.TYPE_ALARM);
                break;

        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow system-setting changes; OK opens the system write-settings page for
     * this package, and onActivityResult resumes through handleStoragePermissionAndSet if the
     * grant is then present.
     */
    private void requestWriteSettingsPermission(int rcode, int contextItem) {
        pendingPermissionCode = rcode;
        pendingTrackIndex = contextItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri makes the settings page open on this app's entry
                        // rather than on a list of apps.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                        startActivityForResult(settingsIntent, SYSTEM_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener handles OK and Cancel, telling them apart by the which argument;
     * dismissing with back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String mainText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        // Cancel and dismissal both clear the pending request in the callers, so only OK continues
        // the flow.
        alertBuilder.setMessage(mainText).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);

        Dialog cd = alertBuilder.create();
        cd.show();
    }

    /**
     * Set when the audio service connects and cleared in onDestroy; most callers check it for null
     * because the connection arrives after onStart.
     */
    private AudioService audioService;
    /**
     * cacheBinding holds the return value of bindService, so onStop unbinds even if the connection
     * has not arrived; cacheBound is set once it has.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;

    /**
     * Each receiver is registered with the local broadcast manager in onStart and unregistered in
     * onStop; null means not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the activity retains state for a configuration change and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Playlist shown in the list; it can be replaced by the service's matching instance on
     * connection or by the manager's list after a load or expansion.
     */
    private Playlist playlist;

    /**
     * Found lazily in the Stopped broadcast branch and cleared in onStop; most updates work with
     * or without it.
     */
    private SeekBar seekBar;

    // toggles the elapsed time view on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if timeVisible is set, otherwise hides it, then inverts the
            // flag. Example: starting from false the view goes hidden, visible, hidden, giving a
            // blink while paused.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Control views are looked up lazily and cached; null means not yet found or dropped in
     * onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Refresh menu item used to show the spinner; null when the menu is not built yet or refresh
     * was removed.
     */
    private MenuItem refreshItem;

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the list index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // make sure we have a playlist
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return;
        }

        final AudioItem item = playlist.getItem(listIndex);

        // An item that can't be read gets a generic header and no info entry, but the
        // permission-gated entries are still offered.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone also needs telephony, so devices without phone support never see that
        // entry.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A missing TelephonyManager is treated as phone-capable; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return true;
        }

        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Example: title "Song", album "A", no artist, year "2000" gives "Song (A, 2000)". A shareable
     * uri is appended after a space. Without a title the uri is used on its own. A non-empty result
     * is wrapped in R.string.listening_to; an empty one gives "".
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                listeningTo = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The extras are joined with ", " inside parentheses in the order album, artist,
                // year. Example: artist "B" and year "1999" without album give "Title (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo += " (";

                    if (hasAlbum) {
                        listeningTo += album;

                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }

                        if (hasYear) {
                            listeningTo += ", " + year;
                        }

                    } else if (hasArtist) {
                        listeningTo += artist;

                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }

                    listeningTo += ")";
                }

                if (item.hasShareableUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += item.uri;
                }
            } else {
                // Without a title the raw uri is used whenever it is non-empty, without checking
                // hasShareableUri.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Dispatches by the clicked view's id; ids not listed here are ignored.
        switch (v.getId()) {

            case R.id.play:
                // The playlist is handed to the service before the PLAY intent is sent, so the
                // service plays this list from its current index, or from 0 when no playlist
                // exists.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The index and player type travel as extras so the service can start the
                    // right track even if it was just created.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                // Pause and stop do nothing until the audio service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // If the service plays this list it moves to the previous track itself; otherwise
                // only the local cursor moves and the list is redrawn to show the new selection.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    // recyclerView is set in onCreate and is used here without a null check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Same split as previous: the service advances when it plays this list; otherwise
                // the local cursor advances in MANUAL mode and the list is redrawn.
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
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the current mode from
                // getPlaylistMode, with a toast naming the new state.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // determines whether the playlist is the one currently playing in the audio service
    private boolean isPlayingThisPlaylist() {
        // Uses Playlist.matches rather than reference equality, so a separate instance the service
        // holds can still count as this playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * The empty body means the base class's leave-hint handling is not run for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE_CODE: {
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case STORAGE_PERMISSION_NOTIFICATION_CODE: {
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case STORAGE_PERMISSION_ALARM_CODE: {
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The grant is re-read with canWriteSettings instead of trusting resultCode; with it
        // present and both pending fields set, the storage step runs next, otherwise the request
        // is dropped.
        if (requestCode == SYSTEM_SETTINGS_REQUEST_CODE) {
            if (!canWriteSettings()) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            } else if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                handleStoragePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, list and playlist, then restores saved state. The playlist is built
        // at once when it needs no expansion, or requested from the PlaylistManager, whose answer
        // arrives later as a broadcast.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242323_activity_title);

        // Inflate the track control panel
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button lookups run after inflation so they can find views inside the inflated controls.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);

        // The list size does not change its own bounds, so the RecyclerView can skip re-measuring
        // when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            // Resolved once; a recreated instance starts at -1 again and resolves it anew.
            appLabelId = ThemeColors.appLabelRes(this);
        }

        // get data out of the intent
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // An explicit track to auto-play, and whether the launch came from a notification,
            // which suppresses auto-play on start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // true when track info was shown or being fetched before the restart
        boolean trackInfoRequested = false;

        // use saved data for orientation change
        if (savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState; missing keys give null,
            // false or 0.
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in flight, so it counts as info requested
            // even if the dialog was not yet showing.
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts back the title shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored from the bundle so onCreateOptionsMenu can rebuild the refresh item and
            // spinner as they were.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Example: first launch from the launcher gives true; a rotation (saved state present) or
        // a launch from the notification gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is still busy no new load is started: a fresh create only recomputes
        // the flags, a recreation keeps the restored ones, and the spinner starts if an expansion
        // is running.
        if (Radio242323_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242323_track_types, R.array.Radio242323_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio242323_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }

        } else {
            // Expansion is needed according to the track types and files arrays.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242323_track_types, R.array.Radio242323_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 ms when track info was showing or requested, otherwise 86400000
                // ms, that is 24 hours; the playlist arrives through PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(showingTrackInfo || trackInfoRequested ? 0L : 86400000L);
            } else {
                // nothing to expand, build the playlist from the resource arrays directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same storage name as in expandPlaylist, so both paths describe the same
                // playlist.
                expander.storageName = "Radio242323/radio_playlist_848985_666623_242323";

                expander = expander.withResources(this, R.array.Radio242323_track_files, R.array.Radio242323_track_titles, R.array.Radio242323_track_descriptions, R.array.Radio242323_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerName = this.getClass().getName();

                // The playlist exists at once on this path; refreshPlaylistView creates the
                // adapter, and auto-play waits for the service connection when the service is not
                // bound yet.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Stays -1 if no default display is returned.
            initialRotation = display.getRotation();
        }

        // -1 selects the colour from the toolbar theme rather than a swatch.
        applyToolbarTheme(-1);
    }

    private void applyToolbarTheme(int color) {
        // A colour of -1 means resolve from the toolbar theme; if that attribute is missing,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0) {
                Resources.Theme toolbarThemeIndex = ThemeUtils.loadTheme(this, toolbarThemeAttr);
                primaryColor = ThemeUtils.primaryColor(toolbarThemeIndex);
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor and is replaced by the theme's tint when the
        // toolbar theme attribute resolves.
        secondaryColor = primaryColor;

        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0) {
            Resources.Theme toolbarThemeIndex = ThemeUtils.loadTheme(this, toolbarThemeAttr);
            secondaryColor = ThemeUtils.tint(toolbarThemeIndex, primaryColor);
        }

        // Play, pause and stop icons and both text views get primaryColor; missing views are
        // skipped.
        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int awesomeColor, int toolbarColor) {
        // -1 means no swatch colour; otherwise it becomes the background of the music controls.
        if (awesomeColor != -1) {
            this.toolbarColor = awesomeColor;

            LinearLayout linearLayout = findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The toolbar colour, or -1 for the theme colour, then re-tints the controls.
        applyToolbarTheme(toolbarColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed-ad handling, the content ad is loaded into its layout
        // again.
        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so its callback does not post into a destroyed
        // activity; services are unbound in onStop, not here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the framework's managed dialogs: onCreateDialog builds each dialog once, and
        // onPrepareDialog refreshes it on every show.
        switch (id) {
            case DIALOG_AUDIO_PLAYER_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not reshown
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_AUDIO_PLAYER_INFO:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch, clears the pending item, and
                // removes the dialog so the next request builds a fresh one; if no task is running
                // the cancel has no effect here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_AUDIO_PLAYER_INFO);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The info dialog is filled from the trackInfo fields; the progress dialog starts the
        // fetch whose result later opens the info dialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_AUDIO_PLAYER_INFO: {
                // Without showingTrackInfo or the inflated view there is nothing to fill.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the no-title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }

                View heading;
                View line;
                TextView text;

                // Each section (artist, album, year, shoutcast, description) follows the same
                // rule: an empty or null value hides its heading, divider line and text, and a
                // value shows all three.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the longer
                        // description; scrolling earlier would be clamped to the old height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_AUDIO_PLAYER_INFO: {
                // Starts the metadata fetch for the pending item: live streams are queried by URL,
                // other items read from an asset or a URL, and every path ends in showTrackInfo or
                // a posted callback.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its uri is non-null and differs from
                        // lastBadUrl. Otherwise the dialog opens with empty metadata.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            // The task reports through the callback built with this activity and
                            // the item, and the stream uri is its only parameter.
                            MetadataTask polishedMetadata = new MetadataTask2(new Radio242323$15(this, item));
                            infoTask = polishedMetadata;
                            polishedMetadata.execute(new String[]{item.uri});
                        } else {
                            // StreamInfo.empty() makes showTrackInfo build a dialog without
                            // listener or status details.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // read the info from the asset or from the URL
                        pendingItem = item;

                        InfoCallback metadata = new Radio242323$16(this, item);

                        // Packaged assets are read through a file descriptor; any other uri goes
                        // to StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadata);
                            infoTask = assetTask;

                            try {
                                String assetPath;
                                String metadataUrl = item.uri;
                                // Example: audioFolder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; an empty or null folder uses the uri alone.
                                String basePath = playlist != null ? playlist.folder : null;

                                if (basePath != null && !"".equals(basePath)) {
                                    assetPath = basePath + "/" + metadataUrl;
                                } else {
                                    assetPath = metadataUrl;
                                }

                                // openFd throws IOException when the asset is missing or can't be
                                // opened as a descriptor; the catch clears the fetch state and
                                // posts the fallback callback.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] { descriptor });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio242323$17(this, item));
                                }
                            }
                        } else {
                            // Non-asset files are read from their uri in the background.
                            StreamInfoTask metadataTask = new StreamInfoTask(metadata);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without one, a callback is
                    // posted so the progress dialog does not stay open with nothing running.
                    if (handler != null) {
                        handler.post(new Radio242323$18(this));
                    }
                }
            }

            break;
        }
    }

    // may be called from a background thread, the dialog is shown on the UI thread
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared at once, on the calling thread, before the UI work is posted.
        infoTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before the info dialog is shown, so both never
                // appear together.
                removeDialog(DIALOG_GETTING_AUDIO_PLAYER_INFO);

                String shoutcastInfo = "";

                // Identity comparison with StreamInfo.empty() separates "no data" from a real
                // result.
                if (info != null && info != StreamInfo.empty()) {
                    String newLine = System.getProperty("line.separator");

                    // Example: item title "Station" and song "Song" give "Station", two line
                    // breaks, then "Song"; an empty song title leaves just "Station".
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                    // Status, listener counts, peak, maximum and bitrate lines are joined with the
                    // platform line separator; online is treated as a flag where any non-zero
                    // value means online.
                    shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                    shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                    shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                    shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                    shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);

                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year are blanked so onPrepareDialog hides those sections for
                // this kind of result.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // Must be set before showDialog, because onPrepareDialog returns early while it is
                // false.
                showingTrackInfo = true;
                showDialog(DIALOG_AUDIO_PLAYER_INFO);

                isNewUrl(item.uri);
            }
        });
    }

    private boolean isNewUrl(String html) {
        // Null is never new; any other value is new unless it equals lastBadUrl. Example: with
        // lastBadUrl null, every non-null uri counts as new.
        return html != null && !html.equals(lastBadUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // start spinner if needed
            if (showRefreshProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are passed on to the base class instead of
                // being applied.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = true;

                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = true;

                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back after the new playlist arrives.
                savePlayerState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String listeningTo = "";
                // The service's text is used unless it is the no_track placeholder, with a
                // shareable uri appended. Otherwise the local current item is used. The final
                // fallback names appLabelId through ThemeColors.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // Example: now-playing text "Song" gives the listening_to text for "Song"; a
                    // service reporting the no_track text contributes nothing, leaving only the
                    // uri if it is shareable.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // Plain-text ACTION_SEND lets the user choose the receiving app.
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                break;
            }

            case R.id.stop: {
                // Sends STOP to the bound service; without a service the item is consumed
                // silently.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            default:
                handled = false;
                break;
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a fetch is pending; on restore a missing key gives null, meaning
        // nothing to restart.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog shows; otherwise no scroll
        // key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onPause() {
        // Saves list position, player state and current track on every pause, because the activity
        // may be killed without reaching later callbacks.
        super.onPause();

        savePlayerState();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        // For a manager-built playlist, the saved status decides what happens after a stop:
        // EXPANDED starts expansion again, SAVED reloads with a 24-hour max age, and other
        // statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242323_PlaylistManager.readStatus(this);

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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds both services, registers the three receivers and refreshes the controls; onStop
        // undoes each step, so the two methods must stay in step.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // The flags prevent a second bind while one is pending or connected.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The START action and player type 3 travel on the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running, and the connection arrives later on the
            // main thread.
            Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The returned flag records that a bind was requested, so onStop can unbind even
            // before the connection arrives.
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Create completion intent filter and register receiver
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
            // Create completion intent filter and register receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Create completion intent filter and register receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls at once in case the service is already bound.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: saves the manager's playlist unless a save is running, cancels the
        // cache scan, unbinds, unregisters, drops cached views and stops the blinking and the
        // spinner.
        super.onStop();

        if (playlistExpandable && !Radio242323_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // it is called only when a bind was requested.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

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

        // Clearing trackTitleView makes the next syncPlaybackUi set the title again from the
        // service.
        trackTitleView = null;
        seekBar = null;

        if (blinker != null) {
            // The time view is left visible, so it is not stuck hidden mid-blink.
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        stopRefreshSpinner();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    private void setTimeText(String text) {
        // The time view is looked up on first use and cached.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows the service position and reschedules itself every 1000 ms while playing, using the
     * seek bar or the time view as the posting target; a position of -1 shows "0:00" and the loop
     * ends when playback stops or the service is gone.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }

            } else {
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }

            }
        }
    };

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text still survives
        // recreation.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updatePlayPauseButtons(boolean forcePause) {
        // Pause is shown and play hidden only when forcePause is true and the service plays this
        // list; any other case shows play. Example: a Paused broadcast passes false, so play is
        // shown.
        boolean showPlay = (forcePause && isPlayingThisPlaylist()) ? true : false;

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // onServiceConnected is called on the UI thread
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is unwrapped from the ServiceBinder's reference held in its
            // service field.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            syncPlaybackUi();

            // Blinking starts if the service is already paused on this list when the activity
            // connects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // the service has no playlist yet when it was just launched
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // When the service holds a matching list, its instance is adopted so both
                    // share the same current index and state; a non-matching list is left alone.
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // should the track be played automatically
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track request outranks the auto-play-on-start of track 0; both are
                // consumed whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private CacheHelper cacheHolder;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetchCache("Radio242323_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio242323.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; the cacheService reference is kept.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    private void playTrack(int i) {
        // The local cursor moves first; the item comes from the adapter, so the adapter must
        // already show this playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(i);
        }

        if (item != null && audioService != null) {
            // Hands over the playlist with auto-play off, then sends PLAY with the index; nothing
            // is sent while the service is not bound or the item is missing.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", i);

            startService(intent);

            // Forces syncPlaybackUi to set the title afresh for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                // If the service is not bound, it is bound with the play intent; the connection
                // callback then updates the controls.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void syncPlaybackUi() {
        // Does nothing unless the bound service is playing this playlist; sets the title, shows
        // the time and starts position updates when playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the view is not cached, so a title set by a broadcast
                // is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                // Starts the position loop; two overlapping calls would run two loops, each
                // reposting every second while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // An item id of -1 carries no list index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        AudioItem item;
        boolean stateChanged = false;
        Intent intent;
        PendingIntent autoPlayIntent;

        switch (groupId) {
            case 1:
                // setting a sound needs WRITE_SETTINGS first, then storage permission
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermissionAndSet(STORAGE_PERMISSION_RINGTONE_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE_CODE, itemId);
                    }
                }

                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermissionAndSet(STORAGE_PERMISSION_NOTIFICATION_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION_CODE, itemId);
                    }
                }

                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermissionAndSet(STORAGE_PERMISSION_ALARM_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM_CODE, itemId);
                    }
                }

                break;

            case 4:
                // Shares one row's text, falling back to naming the app when buildListeningText
                // returns nothing.
                if (shareAllowed) {
                    intent = null;

                    if (playlist != null) {
                        item = playlist.getItem(itemId);

                        if (item != null) {
                            String listeningTo = buildListeningText(item);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 6:
                if (playlist != null) {
                    item = playlist.getItem(itemId);

                    if (item != null) {
                        item.type.isLiveStream();

                        // The pending item is set before showDialog so onPrepareDialog of the
                        // progress dialog knows what to fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_AUDIO_PLAYER_INFO);
                    }
                }

                break;

            case 11:
                if (playlist != null) {
                    item = playlist.getItem(itemId);

                    // Only downloadable items that are not live streams can be downloaded and
                    // auto-played.
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    // request code for the auto play intent
                    int playID = IdGenerator.nextId();
                    Playlist playList = playlist;

                    String titleSpace = item.title;

                    intent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", itemId);
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);

                    if (playList != null) {
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", playList.id);
                    }

                    // The manager prefix and load intent travel with the PLAY intent so the
                    // service can reload this playlist when the download finishes.
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX", Radio242323_PlaylistManager.getActionPrefix());

                    if (titleSpace != null && !titleSpace.isEmpty()) {
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", titleSpace);
                    }

                    Intent loadIntent = Radio242323_PlaylistManager.createLoadIntent(this, "Radio242323_playlist.json");
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    autoPlayIntent = PendingIntent.getService(this, playID, intent, 0);

                    if (autoPlayIntent != null) {
                        // A bound cache service is called directly; otherwise the DOWNLOAD request
                        // with the auto-play intent goes to AudioCacheService through
                        // startService.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(intent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    item = playlist.getItem(itemId);

                    // A download only, with no auto-play; same eligibility rules as the
                    // download-and-play entry.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling requires a bound cache service; the entry is consumed with no effect
                // otherwise.
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(itemId);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;

            case 14:
            // Both group ids play the selected row.
            case 15:
                playTrack(itemId);

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the service plays this list and the row is its
                    // current track.
                    boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)));

                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // Stop follows the same current-track rule as pause.
                    boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)));

                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 18:
                // Resets the saved progress of the row to 0, stopping playback first if it is the
                // playing track, then redraws the list.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)));

                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }

                        stateChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        stateChanged = true;
                    }

                    if (stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    item = playlist.getItem(itemId);

                    if (item != null) {
                        // Deletes the cached file directly when the cache service is bound,
                        // otherwise through a DELETE request to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);

                            startService(intent);
                        }
                    }
                }

                break;

            default:
                // Unknown groups go to the base class; every group above reports handled, even
                // when nothing was done.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so the controls only reflect playback
            // of this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an exact PlaybackState name; Enum.valueOf throws for a
                // null or unknown name.
                switch (PlaybackState.valueOf(state)) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, stops blinking with
                        // the time left visible, and blanks the title unless it already shows
                        // no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing refreshes title and time, shows pause and ends any blinking.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // Paused shows play and blinks the elapsed time.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    case Preparing:
                        // Preparing shows the new title, shows pause and resets the position
                        // display.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                }

                // Rows show per-track state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    // Position updates set the time text and, when the seek bar exists, its
                    // progress too.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track; a non-empty text while stopped is blanked
                // unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title with the message; a null message changes
                // nothing.
                String errorMsg = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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

            if (!"com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setPlaylistMode(ShuffleMode newPlaylistMode, String toastText) {
        // The mode goes to the local list and to the service's list, which may be the same object,
        // and is saved under PLAYLIST_MODE; commit writes synchronously.
        Playlist playlist1 = null;

        if (playlist != null) {
            playlist.shuffleMode = newPlaylistMode;
        }

        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        }

        if (playlist1 != null) {
            playlist1.shuffleMode = newPlaylistMode;
        }

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("PLAYLIST_MODE", newPlaylistMode.name());
                spEditor.commit();
            }
        }

        // Callers pass null for silent updates from the options menu.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(RepeatMode newRepeatMode, String toastText) {
        // The service is updated through its method and the local list through its field, then
        // REPEAT_MODE is saved in the same preferences file.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("REPEAT_MODE", newRepeatMode.name());
                spEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String toastText) {
        // Reuses one Toast, replacing its text so a quick series of changes shows only the latest.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void savePlayerState() {
        // The first fully visible row is saved, with -1 (no fully visible row) stored as 0;
        // refreshPlaylistView scrolls back to it.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startSetRingtone(int contextItem, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, telephony for ringtones; the first failing check shows its toast and the rest
        // are skipped.
        Intent intent;
        AudioItem item = null;

        String externalStorageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            if (playlist.isValidIndex(contextItem)) {
                item = playlist.getItem(contextItem);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // content is a live stream so can't set ringtone
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, its folder and the sound type, and reports
                    // back through the RINGTONE_SET or ERROR broadcast.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Get the name of the ringtone type that we can display, e.g. "notification".
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used by this activity have names; any other type
        // throws IllegalArgumentException.
        int ringtoneTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneTypeName);
    }

    private void expandPlaylist() {
        // Gives the manager a fresh playlist configuration through its static current playlist,
        // then sends the resource ids and file name with SAVE_AFTER_EXPANDING set; the result
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio242323_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageName = "Radio242323/radio_playlist_848985_666623_242323";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerName = this.getClass().getName();

        Radio242323_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242323_track_files);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242323_track_titles);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242323_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242323_track_types);
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242323_playlist.json");
        expandIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner stops in the EXPANDED or ERROR_EXPANDING broadcast branch.
        startRefreshSpinner();
    }

    private void savePlaylist() {
        // The playlist to save is handed over through the manager's static current playlist, which
        // must be set before startService.
        Intent saveIntent = new Intent("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.action.SAVE", null, this, Radio242323_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242323_playlist.json");

        Radio242323_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands on
        // the latter.
        Intent loadIntent = new Intent("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.action.LOAD", null, this, Radio242323_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME","Radio242323_playlist.json");
        loadIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity-private preferences used for list
        // position and player state.
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", MODE_PRIVATE);
    }

    private ShuffleMode getPlaylistMode() {
        // Returns the local list's mode, else the service's mode, else SEQUENTIAL; saved
        // preferences are not read here.
        ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            playlistMode = ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use or swaps its playlist, scrolls to the saved row, then
        // applies the auto-play rules when the service is bound.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242323));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // should the track be played automatically
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                // Same rule as on connection: play when stopped, or when paused on a different
                // list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a start request the method returns, leaving autoPlayOnStart unchanged.
                if (!autoPlayOnStart) {
                    return;
                }

                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    private void startRefreshSpinner() {
        // If the refresh item exists its action view is expanded; otherwise showRefreshProgress is
        // set so onCreateOptionsMenu starts the spinner later.
        boolean setProgress = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            setProgress = true;
        }

        showRefreshProgress = setProgress;
    }

    private void stopRefreshSpinner() {
        // Clears the deferred flag too, so a rebuilt menu does not restart the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        showRefreshProgress = false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the manager's results: loaded and expanded playlists replace the local one,
            // a failed load starts an expansion, and an expansion error stops the spinner.
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list; a service with no list also counts as attached.
                boolean isAttachedToAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // A loaded list always starts with repeat OFF but keeps the current shuffle mode.
                RepeatMode newRepeatMode = RepeatMode.OFF;
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio242323_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = playlistMode;

                    upgradeSavedPlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved back after the mode changes.
                    savePlaylist();

                    if (isAttachedToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // Blinking resumes if the service is paused on the new list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAttachedToAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                RepeatMode newRepeatMode = RepeatMode.OFF;
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio242323_PlaylistManager.getCurrentPlaylist();

                // Same handling as a load without the save, since expansion was started with
                // SAVE_AFTER_EXPANDING set.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = playlistMode;

                    upgradeSavedPlaylist(playlist);
                    refreshPlaylistView();

                    if (isAttachedToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev666623.app848985.Radio242323.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");

                if (stringStatus != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // changes anything, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringStatus);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the new playlist to the audio service, keeping the current track where the service plays a matching list
    private void upgradeSavedPlaylist(Playlist newList) {
        // Both callers have already set the playlist field to newList before calling.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();

            if (currentList != null) {

                // When the service's list is not the local playlist and does not match newList,
                // the service keeps its own list and nothing is handed over.
                if (!currentList.equals(playlist)) {
                    if (!currentList.matches(newList)) {
                        return;
                    }

                    int currentIndex = currentList.getCurrentIndex();

                    // If the service's index no longer points at its current item, the item is
                    // looked up in newList by identity, then by uri; -1 means not found and the
                    // index is left unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state before replacing the service's
                // list.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }
}
