/*
 * Shows a playlist of audio items in a RecyclerView and drives playback by sending action intents
 * to AudioService, which it also binds to so it can read playback state. A second binding, to
 * AudioCacheService, handles downloads and the cached-file status of each item. The playlist is
 * built directly from resource arrays, or, when it needs expansion, it is loaded, expanded and
 * saved through Radio242316_PlaylistManager, whose results come back as local broadcasts. Those
 * broadcasts arrive alongside AudioService's state, position and now-playing broadcasts. The
 * activity's playlist field and the bound service's playlist are the shared state: most actions
 * check that the two match before commanding the service, and the activity hands its playlist to
 * the service whenever it starts playback. Bindings and receiver registrations are made in onStart
 * and undone in onStop, and the context menu adds ringtone, share, track-info and download
 * actions.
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

public class Radio242316 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Background colour of the music controls, set only by onToolbarSwatchReady when it receives a
     * swatch other than -1.
     */
    private int toolbarColor;

    /**
     * One helper shared by all instances; isParentReachable asks it whether a parent activity can
     * be reached, passing the key "material".
     */
    private static MivorioActivity.ActivityHelper parentLookup = new MivorioActivity.ActivityHelper();

    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and restored in onCreate, and
     * playback-state handling compares it with R.string.no_track to decide whether to blank the
     * title when playback stops.
     */
    private String statusText;
    /**
     * Filled from the binder in audioConnection.onServiceConnected and set to null in onDestroy.
     * Nearly every playback path checks it for null before sending the service a command.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService succeeds or the connection arrives. onStop unbinds cacheConnection
     * only while this is true, and onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew on every cache-service connection, with its host set before execute; onStop
     * cancels it and drops the reference.
     */
    private Radio242316.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts shown by the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog renders them, and they are saved and restored with the instance state so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3. It must be set before showDialog(3),
     * because onPrepareDialog reads it to choose a fetch; it is saved as the "GettingTrackInfo"
     * parcelable and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. Cancelling progress dialog 3 or destroying the activity cancels
     * it with interruption and clears it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewUrl: a live stream whose uri equals this value skips the metadata fetch and
     * shows empty stream info. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * When true, the playlist comes from the manager service (load, expand, save) instead of being
     * built in onCreate. onStop then saves it and onRestart reloads it according to the manager's
     * status.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch, meaning there is no saved state and the launch is not from a
     * notification. Whichever of onServiceConnected and updateAdapter acts on it first sets it
     * back to false.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean configChanging;

    /**
     * -1 means not resolved yet; onCreate fills it from ThemeColors.appLabelRes. The share actions
     * use it to build fallback text naming the app.
     */
    int appLabelId = -1;
    /**
     * Together with pendingTrackIndex, this carries a ringtone request through the permission
     * dialogs, the system settings screen and the permission callback. -1 means nothing is
     * pending, and every exit path of that flow resets both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is null before the options menu exists or when refresh was
     * removed, and startRefreshAnimation then falls back to setting startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was asked for before refreshItem existed, so
     * onCreateOptionsMenu can start it; it is also kept across recreation through the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist
     * needs expansion and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. Its OK button and its cancel both clear
     * it, and onCreate uses it to force a fresh playlist load (max age 0).
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast kept by showToast, whose text is replaced on each message so rapid messages
     * reuse the same toast.
     */
    private Toast toast = null;
    /**
     * Start as the same translucent white. applyToolbarColor replaces baseColor and uses it to
     * tint the play, pause and stop icons and the title and time text.
     */
    private int baseColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;

    /**
     * serviceBound becomes true on connection and false on disconnection. serviceBinding becomes
     * true as soon as a bind is requested, so onStart and playTrack do not bind twice while one is
     * in flight; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheHelper cachedLoader;
    /**
     * Ringtone, notification and alarm actions start disabled, so onCreateItemContextMenu adds no
     * entries for them and their group handlers do nothing. Sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blinker; each tick shows or hides the time view and then flips this flag.
     */
    private boolean blinkVisible = false;

    /**
     * These widgets are looked up lazily by id on first use. onStop nulls trackTitleView and
     * seekBar so they are found again, and a null trackTitleView also makes refreshPlaybackUi
     * write the now-playing title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the activity, so it posts to the main thread. Fetch callbacks use it to reach
     * the UI, and onPrepareDialog uses it to defer work until the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, where -1 means none. It is tried once,
     * when the service connects or when updateAdapter runs with a bound service, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text from an item's fields and returns "" when the item gives nothing to say,
     * so callers can substitute the app name. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)", followed by a space and the uri when
     * item.hasShareableUri(); that string is then wrapped in R.string.listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String link = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty fields go in the brackets, in the order artist, album, year,
                // separated by ", ". When all three are empty, no brackets are added at all.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                link = title;
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    link = title + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                link = item.uri;
            }
        }

        return link.length() > 0 ? this.getString(R.string.listening_to, link) : "";
    }

    /**
     * type is the context-menu group: 1 ringtone, 2 notification, 3 alarm. Without
     * WRITE_EXTERNAL_STORAGE (a result other than 0, PERMISSION_GRANTED), it either explains and
     * asks or asks straight away, using type as the request code so onRequestPermissionsResult can
     * finish the job. With the permission, it calls setAsSound directly.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int value) {
                        // The same listener is attached to both buttons: -1 is BUTTON_POSITIVE and
                        // -2 is BUTTON_NEGATIVE. Every answer except positive drops the pending
                        // request.
                        switch(value) {
                            case -2:
                                Radio242316.this.pendingRingtoneType = -1;
                                Radio242316.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The request code is the pending type (1 to 3). The pending
                                // fields are kept until onRequestPermissionsResult reads and then
                                // clears them.
                                ActivityCompat.requestPermissions(Radio242316.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio242316.this.pendingRingtoneType);
                                break;
                            default:
                                Radio242316.this.pendingRingtoneType = -1;
                                Radio242316.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        Radio242316.this.pendingRingtoneType = -1;
                        Radio242316.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Group 3 (alarm) maps to sound type 4, which is the value setAsSound and
            // getSoundTypeName use for alarms. A type outside 1 to 3 does nothing except clear the
            // pending fields.
            switch(type) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Reconciles this activity's playlist with the service once bound. A matching, non-empty
     * service playlist replaces this.playlist, so its current index and state are kept and the
     * adapter is redrawn with it. A null or empty service playlist receives ours, and a
     * non-matching one is left alone. Pending auto-play requests are then handled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference whose get() can return null. The
            // null checks that follow guard against that case.
            Radio242316.this.audioService = (AudioService)((ServiceBinder)service).service.get();
            Radio242316.this.serviceBound = true;
            Radio242316.this.refreshPlaybackUi();
            if(Radio242316.this.audioService != null && Radio242316.this.isPlayingPlaylist() &&
                    Radio242316.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                // When the service is paused on our playlist, the time display stops blinking.
                Radio242316.this.blinker.stop();
            }

            if(Radio242316.this.playlist != null && Radio242316.this.audioService != null) {
                Playlist servicePlaylist = Radio242316.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio242316.this.playlist.matches(servicePlaylist)) {
                        Radio242316.this.playlist = servicePlaylist;
                        Radio242316.this.audioService.playerType = 3;
                        Radio242316.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio242316.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio242316.this.audioService.setPlaylist(Radio242316.this.playlist);
                    Radio242316.this.audioService.playerType = 3;
                    Radio242316.this.audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so auto-play is allowed when the service is stopped,
                // or when it is paused on a playlist that does not match ours. For example, a
                // service paused on this same playlist gives false, so a paused track is not
                // restarted.
                boolean canAutoPlay = Radio242316.this.audioService.isStopped() || Radio242316.this.audioService.isPaused()
                        && !Radio242316.this.playlist.matches(Radio242316.this.audioService.getPlaylist());
                // An explicit auto-play track takes priority and also consumes autoPlayOnStart.
                // The return keeps the start-at-track-0 branch from running as well.
                if(Radio242316.this.autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        Radio242316.this.playTrack(Radio242316.this.autoPlayTrack);
                    }
                    Radio242316.this.autoPlayTrack = -1;
                    Radio242316.this.autoPlayOnStart = false;
                    return;
                }

                if(Radio242316.this.autoPlayOnStart) {
                    if(canAutoPlay) {
                        Radio242316.this.playTrack(0);
                    }
                    Radio242316.this.autoPlayOnStart = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; the audioService reference stays as it was.
            Radio242316.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once the cache service is connected, it is told which cache files to use, and a new
            // CacheSyncTask checks every playlist item's cache record against the files on disk
            // and the player state.
            Radio242316.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            Radio242316.this.cacheBound = true;
            Radio242316.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio242316.this.audioCacheService.prefetchCache("Radio242316_cache.dat");
            Radio242316.this.cacheSyncTask = new CacheSyncTask();
            Radio242316.this.cacheSyncTask.host = Radio242316.this;
            Radio242316.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio242316.this.cacheBound = false;
            // Both the bound flag and the loader are dropped when the cache service goes away.
            Radio242316.this.cachedLoader = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the array resource activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isParentReachable(this, "material");
    }

    /**
     * Dispatches the control buttons by view id. Prev and next go to the service only when it is
     * playing this playlist; otherwise they move the local selection and redraw the list, and with
     * no playlist they show an error.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play always hands this playlist to the service first. It then starts at the
                    // playlist's current index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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
     * The item id carries the track position, because onCreateItemContextMenu passes the position
     * as itemId, and the group id selects the action. An id of -1 and any unknown group go to
     * super; every handled group returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 first need the settings-write permission and then go through
        // setRingtoneWithPermission, which asks for storage access. Each group does nothing while
        // its feature flag is false.
        switch(item.getGroupId()) {
            case 1:
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if(shareItem != null) {
                            String text = this.buildListeningText(shareItem);
                            // When the item has neither title nor uri, the text names the app
                            // instead.
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[]{ThemeColors.nameFor(this, this.appLabelId)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if(this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(trackIndex);
                    if(infoItem != null) {
                        infoItem.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to start the fetch.
                        this.pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }
                return true;
            case 11:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    // Group 11 downloads a track and then plays it. Items that are not playable,
                    // and live streams, are skipped without any message.
                    if(downloadItem != null && downloadItem.isPlayable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code. PendingIntents
                        // with equal intents and the same request code would resolve to one shared
                        // instance, so separate codes keep the play intent and the load intent
                        // apart.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio242316_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                        }

                        // A PendingIntent for loading the saved playlist file travels inside the
                        // play intent, along with the playlist id and the manager's action prefix.
                        Intent loadIntent = Radio242316_PlaylistManager.buildLoadIntent(this, "Radio242316_playlist.json");
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY set to true and the play PendingIntent is sent with
                        // startService, which creates the service if needed.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadItem.uri, false, true, pi);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", pi);
                            this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if(downloadItem != null && downloadItem.isPlayable() && !downloadItem.type.isLiveStream()) {
                        // Group 12 only downloads. A bound cache service starts the download
                        // itself; otherwise a DOWNLOAD intent with AUTOPLAY false goes to the
                        // service.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.startDownload(downloadItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(trackIndex);
                    if(cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                this.playTrack(trackIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) affect the service only when this playlist matches the
                // service's and trackIndex is its current index. Any other row is ignored.
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                return true;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // Group 18 resets a track's saved progress to 0. If the track is the one the
                    // service is playing, playback is stopped first. The list is redrawn only when
                    // something changed; with no cache service and a non-current track, nothing
                    // changes.
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if(this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(trackIndex);
                    if(deleteItem != null) {
                        if(this.audioCacheService != null) {
                            // Group 19 deletes the cached file, either through the bound service
                            // or, when not bound, through a DELETE intent.
                            this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which may be a
     * separate object. It then stores the enum name under "PLAYLIST_MODE" with a synchronous
     * commit and shows toastText if it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode value, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = value;
        }

        Playlist pl;
        if(this.audioService != null) {
            pl = this.audioService.getPlaylist();
        } else {
            pl = null;
        }

        if(pl != null) {
            pl.shuffleMode = value;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Same pattern as setPlaylistMode, for the repeat mode: the service is set through
     * setRepeatMode, and the value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(value);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = value;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio242316_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Attaches one click listener to both OK and Cancel, so the listener tells them apart by the
     * button value. Dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when inProgress is true and the
     * service is on this playlist; for example, if the service is playing another playlist, the
     * play button stays visible.
     */
    private void updatePlayPauseButtons(boolean inProgress) {
        boolean isPlaying = inProgress && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Static and given the activity explicitly because CacheSyncTask calls it from its background
     * thread. It is true only when the cache service is bound, the filename is non-empty, and a
     * file exists at the path the service maps it to.
     */
    private static boolean isCachedFile(Radio242316 radio, String filename) {
        return radio.audioCacheService != null && filename != null && filename.length() > 0
                && new File(radio.audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * A null URL never counts as new. This only compares and does not update lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    private boolean canWriteSettings() {
        // Below API 23 the WRITE_SETTINGS permission needs no runtime grant; from 23 on,
        // Settings.System.canWrite reports whether the user allowed it.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Stores the request and asks the user to open the system screen for modifying settings. A
     * positive answer keeps the pending fields so onActivityResult (request code 50) can continue
     * to the storage-permission step.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int value) {
                switch(value) {
                    case -2:
                        Radio242316.this.pendingRingtoneType = -1;
                        Radio242316.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent shouldRequest = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI opens the settings screen for this application's
                        // package.
                        shouldRequest.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                        Radio242316.this.startActivityForResult(shouldRequest, 50);
                        break;
                    default:
                        Radio242316.this.pendingRingtoneType = -1;
                        Radio242316.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                Radio242316.this.pendingRingtoneType = -1;
                Radio242316.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist pl) {
        if(this.audioService != null && pl != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // The selection is copied over only when the service holds a playlist other than
                // this.playlist. A non-matching one stops the method before the service is given
                // anything.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.matches(pl)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when the item at that index is
                    // the service's current item. Otherwise the current item is looked up in pl,
                    // first as an item and then by uri; for example, if the current item now sits
                    // at position 5, index 5 is used.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if(index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves pl's own current index unchanged.
                    if(pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }

                // Copying the service's playback state lets the new list show the right state for
                // the playing row.
                pl.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(pl);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String toastText) {
        if(toastText != null && toastText.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * With -1, the colour comes from the primary colour of the theme named by the toolbar_theme
     * attribute, and baseColor is left as it was if no such theme exists. Any other value is used
     * as is. baseColor then tints the play, pause and stop icons (SRC_IN) and colours the title
     * and time text.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeId));
                this.baseColor = color;
            }
        } else {
            this.baseColor = color;
        }

        this.themedColor = this.baseColor;
        // themedColor is recomputed from baseColor through the toolbar theme each time. Without a
        // toolbar theme it simply equals baseColor.
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.themedColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeId), this.baseColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.baseColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.baseColor);
        }

        ImageView stop = (ImageView)this.findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * ringtoneType is 1, 2 or 4, matching getSoundTypeName. Before handing the item, folder and
     * type to SetRingtoneService, it requires mounted external storage, a playlist, a valid
     * position and a non-live item, and for a ringtone (1) a telephony-capable device. Each failed
     * check shows a toast instead.
     */
    private void setAsSound(int position, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Selects position in this playlist, gets the row's item from the adapter and, when both the
     * item and a service exist, hands the playlist to the service and sends PLAY with the track
     * index. trackTitleView is cleared so refreshPlaybackUi writes the new now-playing text.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null?adapter.getItem(position):null;
        if(selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            this.trackTitleView = null;
            // If the service is not bound yet, binding with the same intent makes
            // onServiceConnected refresh the UI later; otherwise the UI is refreshed straight
            // away.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load the saved playlist file with the given maxAge, in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.action.LOAD", null, this, Radio242316_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242316_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    /**
     * Places an empty playlist template (storage name, load mode, current shuffle mode, repeat
     * off, owner class) in the manager's shared slot, then asks the manager to expand it from the
     * four resource arrays and save the result. PLAYLIST_EXPANDED, or an ERROR_EXPANDING status,
     * stops the refresh animation started here.
     */
    private void refreshPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio242316_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageName = "Radio242316/radio_playlist_848985_666623_242316";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerName = this.getClass().getName();
        Radio242316_PlaylistManager.setLoadedPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242316_track_files);
        serviceIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242316_track_titles);
        serviceIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242316_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242316_track_types);
        serviceIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242316_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one, and
     * scrolls to the row saved as "listIndex". With a bound service it then tries the pending
     * auto-play once.
     */
    private void updateAdapter() {
        if(this.recyclerView != null) {
            boolean samePlaylist;
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio242316);
                this.recyclerView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter currentAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(currentAdapter != null) {
                    currentAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences sharedPreferences = this.getPreferences(0);
            if(sharedPreferences != null) {
                int topVisibleIndex = sharedPreferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(topVisibleIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // This check differs from the one in onServiceConnected: a preparing service,
                    // or one paused on a non-matching playlist, triggers playback. For example,
                    // with autoPlayTrack 2 and the service preparing, playTrack(2) runs.
                    if(this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.autoPlayOnStart) {
                        // With no auto-play request at all, nothing else is done.
                        return;
                    }

                    samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if(this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayOnStart = false;
            }

        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes, separate from the
        // activity-private preferences that keep the list position.
        return this.getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", 0);
    }

    /**
     * Priority order: this playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePreferences() {
        if(this.layoutManager != null) {
            // -1 means no row is fully visible, for example when the list is empty, and is stored
            // as 0. The player state name and current track are saved only when a playlist exists.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences sharedPreferences = this.getPreferences(0);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service's playlist matches this one, whether or not anything is
        // playing. The broadcast receivers and button handlers use it as their guard.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Maps sound types 1 (ringtone), 2 (notification) and 4 (alarm) to their display strings. Any
     * other value, 3 included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Phone type 0 is PHONE_TYPE_NONE,
        // which means no telephony.
        return telephony == null || telephony.getPhoneType() != 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from requestWriteSettingsPermission. If the user granted the setting,
        // the stored request moves on to the storage-permission step; otherwise it is dropped.
        // super is called in every case.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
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
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is restored before the auto-play and playlist decisions, and the playlist is either
     * requested from the manager or built synchronously before the ad, rotation and colours are
     * set up.
     */
    @Override
    public void onCreate(Bundle configurationData) {
        super.onCreate(configurationData);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio242316_activity_title);
        ViewStub controls = (ViewStub)this.findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) keeps the id that the inflated layout's root already has. If inflation
            // returns null, the stub is hidden.
            controls.setInflatedId(-1);
            View inflatedControls = controls.inflate();
            if(inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appLabelId == -1) {
            this.appLabelId = ThemeColors.appLabelRes(this);
        }

        // True when the track-info dialog was visible, or a fetch was in progress, at save time.
        // Either case forces the playlist load to use a max age of 0.
        boolean restoringTrackInfo = false;
        if(configurationData != null) {
            this.showingTrackInfo = configurationData.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadUrl = configurationData.getString("LastBad7Html");
            this.pendingItem = configurationData.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = configurationData.getString("TrackInfoTitle");
            this.trackInfoAlbum = configurationData.getString("TrackInfoAlbum");
            this.trackInfoArtist = configurationData.getString("TrackInfoArtist");
            this.trackInfoYear = configurationData.getString("TrackInfoYear");
            this.trackInfoShoutcast = configurationData.getString("TrackInfoShoutcast");
            this.trackInfoDescription = configurationData.getString("TrackInfoDescription");
            this.trackInfoScrollY = configurationData.getInt("TrackInfoScrollY", 0);
            this.statusText = configurationData.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = configurationData.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = configurationData.getBoolean("NeedRefreshAction");
            this.playlistExpandable = configurationData.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, recreation after a rotation supplies a bundle, so auto-play stays off; a
        // plain launch without the notification extra turns it on.
        this.autoPlayOnStart = configurationData == null && !fromNotification;
        // If the manager is not already loading, an expandable playlist is loaded with a max age
        // of 86,400,000 ms (24 × 60 × 60 × 1000, one day); otherwise the playlist is built here
        // from the resource arrays and shown immediately. If a load is in progress, its broadcast
        // supplies the playlist, and the flags are recomputed only on a fresh start.
        if(!Radio242316_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242316_track_types, R.array.Radio242316_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                if(this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageName = "Radio242316/radio_playlist_848985_666623_242316";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio242316_track_files, R.array.Radio242316_track_titles, R.array.Radio242316_track_descriptions, R.array.Radio242316_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateAdapter();
            }
        } else {
            if(configurationData == null) {
                this.playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242316_track_types, R.array.Radio242316_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already in progress gets its refresh animation, or has it deferred
            // until the menu exists.
            if(Radio242316_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // while this screen is in front.
        this.setVolumeControlStream(3);
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);
        WindowManager manager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyToolbarColor(-1);
    }

    /**
     * The list position is passed as the item id of every entry, and the group id names the action
     * read by onContextItemSelected. The track-info entry needs a non-null item, and the ringtone
     * entry also needs telephony.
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

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so it is not restored.
     * Dialog 3 is the indeterminate progress shown while info is fetched; cancelling it stops the
     * fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int value) {
                        Radio242316.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        Radio242316.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if(Radio242316.this.trackInfoTask != null) {
                            Radio242316.this.trackInfoTask.cancel(true);
                            Radio242316.this.trackInfoTask = null;
                            Radio242316.this.pendingItem = null;
                            Radio242316.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);

        }
    }

    /**
     * The share item is forced to always show as an action with its icon, or removed when
     * shareVisible is false. The refresh item is kept only when needRefreshAction is true, and a
     * deferred refresh animation starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if(this.shareVisible) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);
    }

    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if(this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        String text;
        Intent shareIntent;
        Playlist.RepeatMode repeatMode;
        // Cases that set result to false, including repeat choices with no playlist, fall through
        // to super.onOptionsItemSelected.
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh, so updateAdapter can return to
                // it when the expanded playlist arrives.
                this.savePreferences();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, (String)null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, (String)null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, (String)null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text when the service has a
                // track, unless that text is the no_track placeholder, with a shareable uri
                // appended. Failing that, it comes from the playlist's current item, and failing
                // both, from the app name.
                text = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = this.buildListeningText(currentItem);
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{ThemeColors.nameFor(this, this.appLabelId)});
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                result = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
        }

        if(!result) {
            if(super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved on every pause; configChanging is reset
        // here.
        super.onPause();
        this.savePreferences();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 has five optional sections: artist, album, year, shoutcast and description.
        // Each section's heading, divider and text are shown only when its value is non-empty. A
        // missing title shows track_has_no_title.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String title = this.trackInfoTitle;
                    if(title != null && title.length() > 0) {
                        titleView.setText(title);
                    } else {
                        titleView.setText(R.string.track_has_no_title);
                    }
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out. It restores the offset saved across recreation, which showTrackInfo
                        // resets to 0 for a new item.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio242316.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // There are three fetch paths. Live streams use MetadataTask2; asset items use an
            // AssetInfoTask on a file descriptor opened from the assets; everything else uses
            // StreamInfoTask on the uri. Each task is stored in trackInfoTask so cancelling the
            // progress dialog can stop it.
            AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A live stream is queried for metadata only when its URL differs from
                    // lastBadUrl. Otherwise the dialog opens with empty stream info.
                    if(this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        ResolveItemListener streamInfoTask = new ResolveItemListener(this, item);
                        MetadataTask2 shoutcastTask = new MetadataTask2(streamInfoTask);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                this.pendingItem = item;
                TrackInfoListener trackInfoListener = new TrackInfoListener(this, item);
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    this.trackInfoTask = assetTask;

                    try {
                        String path = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" open "music/a.mp3". A null
                        // or empty folder opens the uri unchanged.
                        if(folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        AssetFileDescriptor afd = this.getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the fetch state is cleared and the
                        // item is shown with empty track info through handler. It is not shown
                        // from inside onPrepareDialog.
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new ApplyTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for example after a restore, the progress dialog is closed and
            // the failure shown.
            if(this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to sound types 1, 2 and
     * 4. A result of 0 is PERMISSION_GRANTED, and an empty results array, which comes from an
     * interrupted request, counts as denied. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies only to an expandable playlist. A manager status of EXPANDED triggers a fresh
     * expansion, and SAVED reloads the file with a one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242316_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this during a configuration change, before the activity is
        // destroyed, so the flag marks that path until the next onPause.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read back in onCreate. The dialog scroll is captured only while the
        // track-info dialog is showing, and the pending item only while a fetch is in progress.
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is done or in flight; flag 1 is
     * BIND_AUTO_CREATE. It also binds the cache service and registers each of the three local
     * receivers once. onStop undoes every one of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent configData = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            configData.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            this.bindService(configData, this.audioConnection, 1);
        }
        if(!this.cacheBound) {
            // bindService's result is stored, so a failed bind leaves the flag false and is
            // retried on the next onStart.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        IntentFilter audioServiceFilter;
        if(this.audioServiceReceiver == null) {
            // The same filter variable is rebuilt for each receiver. Each receiver gets its own
            // action set, all with the DEFAULT category.
            audioServiceFilter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            audioServiceFilter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            audioServiceFilter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, audioServiceFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            audioServiceFilter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioServiceFilter.addAction("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioServiceFilter.addAction("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioServiceFilter.addAction("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioServiceFilter.addAction("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, audioServiceFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only while the manager is neither saving nor expanding.
        if(this.playlistExpandable && !Radio242316_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            // Stopping the cache sync here makes its loop exit early and keeps onPostExecute from
            // touching the list.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A completed or pending bind is undone here. serviceBinding is reset, so the next onStart
        // binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart, and a null
        // trackTitleView makes the next refreshPlaybackUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; textTheme is passed on to
     * applyToolbarColor in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textTheme) {
        if(swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(textTheme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Clears the fetch state at once; all UI work is posted to the handler. The posted code closes
     * progress dialog 3, builds the title and stream text, resets the other fields and the scroll,
     * and opens dialog 2. For example, item title "Station" and song title "Tune" become
     * "Station", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio242316.this.removeDialog(3);
                    String title = item.title;
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference. An empty or null info shows
                    // only the item title and a blank stream section.
                    if(info != null && info != StreamInfo.empty()) {
                        String infoString = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            title = title + infoString + infoString + info.getSongTitle();
                        }

                        // The stream section lists online or offline status (online != 0), current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = Radio242316.this.getString(info.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        shoutcast = shoutcast + infoString + Radio242316.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        shoutcast = shoutcast + infoString + Radio242316.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        shoutcast = shoutcast + infoString + Radio242316.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        shoutcast = shoutcast + infoString + Radio242316.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        title = item.title;
                    }

                    Radio242316.this.trackInfoTitle = title;
                    Radio242316.this.trackInfoShoutcast = shoutcast;
                    Radio242316.this.trackInfoArtist = "";
                    Radio242316.this.trackInfoAlbum = "";
                    Radio242316.this.trackInfoYear = "";
                    Radio242316.this.trackInfoDescription = item.description;
                    Radio242316.this.trackInfoScrollY = 0;
                    Radio242316.this.showingTrackInfo = true;
                    Radio242316.this.showDialog(2);
                    Radio242316.this.isNewUrl(item.uri);
                }
            });
        }

    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is rewritten only when
     * trackTitleView is null; the time shows the service position, or "0:00" when the position is
     * -1 or there is no track; the play and pause buttons follow isPlaying.
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int seekPosition = this.audioService.getPosition();
                if(seekPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    // While playing, this starts the one-second progressUpdater, which keeps
                    // reposting itself as long as the service plays.
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's setLoadedPlaylist slot just before the SAVE request.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.action.SAVE", null, this, Radio242316_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242316_playlist.json");
        Radio242316_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Each tick switches the time text between VISIBLE and INVISIBLE. INVISIBLE keeps the text's
     * layout space, so the controls do not shift while it blinks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(Radio242316.this.currentTimeView != null) {
                if(Radio242316.this.blinkVisible) {
                    Radio242316.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio242316.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio242316.this.blinkVisible = !Radio242316.this.blinkVisible;
            }

        }
    });
    /**
     * Runs about once a second while the service plays. It shows the service position in the seek
     * bar (when one was found) and in the time text, using "0:00" for -1, and reposts itself
     * through whichever view is present.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Radio242316.this.audioService != null) {
                int seekPosition;
                if(Radio242316.this.seekBar != null) {
                    seekPosition = Radio242316.this.audioService.getPosition();
                    if(seekPosition != -1) {
                        Radio242316.this.seekBar.setProgress(seekPosition);
                        Radio242316.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio242316.this.seekBar.setProgress(seekPosition);
                        Radio242316.this.setCurrentTimeText("0:00");
                    }

                    if(Radio242316.this.audioService.isPlaying()) {
                        Radio242316.this.seekBar.postDelayed(Radio242316.this.progressUpdater, 1000L);
                    }
                } else {
                    seekPosition = Radio242316.this.audioService.getPosition();
                    if(seekPosition != -1) {
                        Radio242316.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio242316.this.setCurrentTimeText("0:00");
                    }

                    if(Radio242316.this.audioService.isPlaying()) {
                        Radio242316.this.currentTimeView.postDelayed(Radio242316.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Applies the manager service's results to this activity. A loaded or expanded playlist
     * replaces this.playlist with repeat off and the current shuffle mode, is synced to the
     * service and shown. Not-loaded triggers a fresh expansion; saved is ignored; errors are read
     * from the STATUS extra.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message;
            if("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playThisPlaylist is decided before this.playlist is replaced, so it compares the
                // service's list with the old playlist. The new one is handed over only if the
                // service had no playlist or was on ours.
                boolean playThisPlaylist = false;
                if(Radio242316.this.audioService != null
                        && (Radio242316.this.audioService.getPlaylist() == null || Radio242316.this.audioService.getPlaylist().matches(Radio242316.this.playlist))) {
                    playThisPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the swap, so getPlaylistMode still returns the
                // old playlist's mode and the user's choice carries over.
                Playlist.ShuffleMode shuffleMode = Radio242316.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio242316_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Radio242316.this.playlist = loadedPlaylist;
                    Radio242316.this.playlist.repeatMode = repeatMode;
                    Radio242316.this.playlist.shuffleMode = shuffleMode;
                    Radio242316.this.syncServicePlaylist(Radio242316.this.playlist);
                    Radio242316.this.updateAdapter();
                    // After a load, the playlist is saved back. The expanded branch below skips
                    // this because expansion was requested with SAVE_AFTER_EXPANDING.
                    Radio242316.this.savePlaylist();
                    if(playThisPlaylist) {
                        Radio242316.this.audioService.setPlaylist(Radio242316.this.playlist);
                        Radio242316.this.audioService.playerType = 3;
                    }

                    Radio242316.this.refreshPlaybackUi();
                    if(Radio242316.this.audioService != null && Radio242316.this.isPlayingPlaylist() &&
                            Radio242316.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio242316.this.blinker.stop();
                    }
                }
            } else if("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio242316.this.refreshPlaylist();
            } else if("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playThisPlaylist1 = false;
                if(Radio242316.this.audioService != null
                        && (Radio242316.this.audioService.getPlaylist() == null || Radio242316.this.audioService.getPlaylist().matches(Radio242316.this.playlist))) {
                    playThisPlaylist1 = true;
                }

                Playlist.RepeatMode repeatMode1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode1 = Radio242316.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio242316_PlaylistManager.getLoadedPlaylist();
                if(expandedPlaylist != null) {
                    Radio242316.this.playlist = expandedPlaylist;
                    Radio242316.this.playlist.repeatMode = repeatMode1;
                    Radio242316.this.playlist.shuffleMode = shuffleMode1;
                    Radio242316.this.syncServicePlaylist(Radio242316.this.playlist);
                    Radio242316.this.updateAdapter();
                    if(playThisPlaylist1) {
                        Radio242316.this.audioService.setPlaylist(Radio242316.this.playlist);
                        Radio242316.this.audioService.playerType = 3;
                    }
                }

                Radio242316.this.stopRefreshAnimation();
            } else if(!"com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.mivorio.dev666623.app848985.Radio242316.PlaylistManager.broadcast.ERROR".equals(action)) {
                    message = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                    if(message != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is to
                        // stop the refresh animation.
                        PlaylistStatus status = PlaylistStatus.valueOf(message);
                        switch(status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio242316.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service is on this
     * playlist; all other broadcasts are ignored. TRACK_CHANGED needs no work here, and ERROR puts
     * the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio242316.this.isPlayingPlaylist()) {
                return;
            }

            if("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant: Enum.valueOf throws
                // NullPointerException for a missing name and IllegalArgumentException for an
                // unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing and Playing start the blinker and show the pause button. Stopped
                    // resets the time, shows the play button and blanks the title unless it
                    // already reads no_track. Paused shows play and stops blinking.
                    case Preparing:
                        if(Radio242316.this.audioService != null) {
                            Radio242316.this.setTrackTitle(Radio242316.this.audioService.getNowPlayingText());
                        }

                        Radio242316.this.updatePlayPauseButtons(true);
                        if(Radio242316.this.blinker != null && Radio242316.this.currentTimeView != null) {
                            Radio242316.this.blinker.start();
                            Radio242316.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio242316.this.seekBar != null) {
                            Radio242316.this.seekBar.setProgress(0);
                        }

                        Radio242316.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(Radio242316.this.seekBar == null) {
                            Radio242316.this.seekBar = (SeekBar)Radio242316.this.findViewById(R.id.seekbar);
                        }

                        if(Radio242316.this.seekBar != null) {
                            Radio242316.this.seekBar.setProgress(0);
                        }

                        Radio242316.this.setCurrentTimeText("0:00");
                        Radio242316.this.updatePlayPauseButtons(false);
                        if(Radio242316.this.blinker != null && Radio242316.this.currentTimeView != null) {
                            Radio242316.this.blinker.start();
                            Radio242316.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(Radio242316.this.statusText != null && !Radio242316.this.statusText.equals(Radio242316.this.getString(R.string.no_track))) {
                            Radio242316.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio242316.this.refreshPlaybackUi();
                        Radio242316.this.updatePlayPauseButtons(true);
                        if(Radio242316.this.blinker != null && Radio242316.this.currentTimeView != null) {
                            Radio242316.this.blinker.start();
                            Radio242316.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio242316.this.updatePlayPauseButtons(false);
                        if(Radio242316.this.blinker != null) {
                            Radio242316.this.blinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = Radio242316.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if(Radio242316.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing, so the time shows the formatted
                    // zero position.
                    position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    Radio242316.this.seekBar.setProgress(position);
                    Radio242316.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    Radio242316.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text that arrives while
                // stopped, when the title is not already no_track, is shown as blank.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio242316.this.getString(R.string.no_track);
                } else if(Radio242316.this.audioService != null && Radio242316.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio242316.this.statusText != null && !Radio242316.this.statusText.equals(Radio242316.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                Radio242316.this.setTrackTitle(nowPlaying);
            } else if(!"com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio242316.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and the player's state, on a
     * background thread. host must be set before execute() because doInBackground dereferences it
     * at once. The Boolean result says whether any record changed, so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio242316 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = host.playlist;
            AudioService audioService = host.audioService;
            boolean result = false;
            if(playlist != null && host.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder item is compared
                    // instead of the service's current item, and isCurrent only matters together
                    // with samePlaylist.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    result = false;
                    // isCancelled() is checked on every iteration, so onStop's cancel ends the
                    // scan between items.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(host.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                // An available item whose file is missing, or with caching turned
                                // off, is marked unavailable. For example, with caching off, every
                                // available item is marked unavailable even though its file
                                // exists.
                                if(cacheItem.available) {
                                    if(!(cacheEnabled && isCachedFile(host, cacheItem.path))) {
                                        host.audioCacheService.setAvailable(url, false);
                                        result = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && isCachedFile(host, cacheItem.path)) {
                                        host.audioCacheService.setAvailable(url, true);
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and never for non-playable items or live streams. Any item left
                                // PLAYING or STREAMING that is not the service's current track
                                // becomes STOPPED.
                                if(downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isPlayable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.startDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // skips the update.
                            if(samePlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }

                                    status = CacheItem.CacheState.PAUSED;
                                }

                                host.audioCacheService.setStatus(url, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the availability and DOWNLOADED checks
                    // run; play states are left untouched.
                    int count = playlist.size();
                    result = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(host.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                if(cacheItem.available) {
                                    if(cacheEnabled && isCachedFile(host, cacheItem.path)) {
                                        continue;
                                    }

                                    host.audioCacheService.setAvailable(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && isCachedFile(host, cacheItem.path)) {
                                        host.audioCacheService.setAvailable(url, true);
                                    } else {
                                        host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if(host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            // The boxed result is unboxed in onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object isModified) {
            boolean bModified = ((Boolean)isModified).booleanValue();
            // A cancelled task, or one whose host has no list, leaves the UI alone.
            if(!isCancelled() && bModified && this.host.recyclerView != null) {
                RecyclerView recyclerView = this.host.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * A {@link Runnable} for notifying the user of a problem getting the track
     * info.
     * 
     */
    static final class TrackInfoErrorRunnable implements Runnable {
      final Radio242316 radio;

      TrackInfoErrorRunnable(Radio242316 radio) {
        this.radio = radio;
      }

      @Override
      public final void run() {
        // Removing dialog 3 discards the cached progress dialog before the failure toast, so the
        // next showDialog(3) builds and prepares a fresh one.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
      }
    }
}
