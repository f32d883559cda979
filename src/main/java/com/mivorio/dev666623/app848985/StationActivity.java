/*
 * Runs one station's playlist screen. onCreate either builds the playlist straight from the four
 * arrays, or asks the station's manager service to load it, expanding it again when nothing usable
 * is saved. PlaylistManagerReceiver then adopts whatever the manager broadcasts. onStart binds
 * AudioService and AudioCacheService and registers both receivers, and onStop undoes all four.
 * autoPlay and syncPlaybackUi act only once the playlist and the service are both present, and the
 * UI mirrors the service only while it holds a matching playlist. Track info runs from the context
 * menu to pendingItem to dialog 3, whose preparation starts a lookup task; the subclass's helpers
 * finish it through the package-private members and end in dialog 2.
 */
package com.mivorio.dev666623.app848985;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The station screen of the stations whose own screen class is missing, modelled on Radio242288:
 * it lists the station's playlist (built from its arrays, or loaded and expanded through its
 * playlist manager when its types hold a "playlist"), plays it through the bound AudioService,
 * mirrors the service in the controls, and shows track info (dialog 2, with dialog 3 as the
 * progress) and shares. Each station gives its data and manager through the hooks, and creates its
 * own track-info helpers, which call back the members below.
 */
public abstract class StationActivity extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Every action, extra and broadcast name on this screen starts with this package prefix.
     */
    private static final String PREFIX = "com.mivorio.dev666623.app848985.";
    /**
     * The manager's extras are named by appending a key to this prefix, for example EXTRA +
     * "FILENAME".
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * This helper is static, so every station screen shares one instance; it is used only to
     * decide whether the parent is reachable.
     */
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();

    /** The station's name, e.g. "Radio242290": it names its manager's actions and its files. */
    protected abstract String getStation();

    /**
     * This string resource serves both as the toolbar title and as the analytics title.
     */
    protected abstract int getTitleRes();

    /**
     * The row layout is passed to PlaylistAdapter when the adapter is first created in
     * refreshPlaylistView.
     */
    protected abstract int getRowLayout();

    /** The station's arrays: track files, titles, descriptions and types. */
    protected abstract int[] getTrackArrays();

    /**
     * This class is the explicit target of the LOAD and EXPAND intents built by managerIntent.
     */
    protected abstract Class<?> getManagerClass();

    /**
     * adoptManagerPlaylist reads this after a LOADED or EXPANDED broadcast; null leaves the screen
     * unchanged.
     */
    protected abstract Playlist getManagerPlaylist();

    /**
     * expandPlaylist calls this with a playlist built from the arrays before it starts the EXPAND
     * request.
     */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /**
     * onCreate reads this status: LOADING or EXPANDING means a request is already running, so no
     * new one is started and the broadcast brings the result.
     */
    protected abstract PlaylistStatus getManagerStatus();

    /** Track info of a live stream: the listener of its status lookup. */
    protected abstract MetadataTask2.ResultListener newStatusListener(AudioItem item);

    /** Track info of a file: the callback of its tags lookup (null info when it failed). */
    protected abstract InfoCallback newTagsCallback(AudioItem item);

    /** Posted when a file's tags cannot be read: shows the item's own title and description. */
    protected abstract Runnable newNoTagsRunnable(AudioItem item);

    /** Posted when there is no item to look up: says track info is unavailable. */
    protected abstract Runnable newNoInfoRunnable();

    /**
     * The handler is created with the activity, so it uses the main looper, and the runnables
     * posted to it change dialogs on the main thread.
     */
    final Handler mainHandler = new Handler();
    /**
     * This is set on connect and cleared in onDestroy; while it is null, playback calls and UI
     * syncing are skipped.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound only on connect. onStop
     * unbinds when either is set, so a bind that has not connected yet is undone too.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * This stays null until it is built from the arrays or adopted from the manager, and it may be
     * swapped for the service's own matching instance.
     */
    Playlist playlist;
    /**
     * It is true when the type array holds playlist entries. That decides loading against direct
     * building in onCreate and whether the menu keeps Refresh.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track index asked for by the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private TextView currentTimeView;
    private boolean blinkVisible;
    private MenuItem refreshItem;
    /**
     * It remembers that refresh progress should show before the menu exists; onCreateOptionsMenu
     * applies it.
     */
    private boolean progressPending;

    /**
     * The scroll offset of dialog 2: it is saved from the live view on rotation and applied after
     * each fill.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 shows; each one is saved to and restored from the
     * instance state under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * It is true while dialog 2 is open and cleared by its OK button or by cancel; only while it
     * is true is the live scroll position saved.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup task; cancelling dialog 3 or destroying the screen cancels it.
     */
    MetadataTask pendingTask;
    /**
     * The item whose info dialog 3 looks up. It is saved as "GettingTrackInfo", so a recreated
     * screen can look it up again.
     */
    AudioItem pendingItem;
    /**
     * The field is volatile, so a write from another thread is visible to isNewBadUrl; here it is
     * only restored from the saved state.
     */
    volatile String lastBadUrl;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service weakly, so get() can return null; the null check below
            // then skips all playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Syncing first lets the controls show a service that is already playing this playlist
            // before autoPlay decides anything.
            syncPlaybackUi();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's own instance of this playlist is adopted, so its current track
                // and state show here.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds a different, non-empty playlist, neither side
                    // changes, so another screen's playback keeps going.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        refreshPlaylistView();
                    }
                } else {
                    // An idle or empty service takes this playlist without playing; whether to
                    // play is then left to autoPlay.
                    audioService.setPlaylist(playlist);
                    // The same player type 3 is sent as PLAYER_TYPE in every start and play intent
                    // on this screen.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                autoPlay();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The general cache file is set before the prefetch of this station's file, for
            // example "Radio242315_cache.dat".
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetchCache(getStation() + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    // While paused the current time blinks: it toggles between VISIBLE and INVISIBLE.
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view's visibility follows the flag's value before it flips, so consecutive
                // ticks alternate between visible and invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Shows the position every second while the service plays.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && currentTimeView != null) {
                setTimeText(audioService.getPosition());
                if (audioService.isPlaying()) {
                    // The updater posts itself again only while playing, so a pause or stop ends
                    // the chain until syncPlaybackUi starts it again.
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    // Track info

    /** Shows the status of a live stream (empty info shows the item's title and description). */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The lookup is marked over at once on the calling thread, while the dialog work is posted
        // so that it runs on the main thread.
        this.endTrackInfoLookup();
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                applyTrackInfo(item, info);
                // Fresh info always opens at the top instead of at the scroll of the last shown
                // track.
                resetTrackInfoScroll();
                showingTrackInfo = true;
                // Showing dialog 2 calls onPrepareDialog, which fills the view from the fields
                // just set.
                showDialog(2);
            }
        });
    }

    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // The defaults match a failed status lookup: the item's own title and description, and
        // empty parts that fillTrackInfoView hides.
        this.trackInfoTitle = item.title;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = item.description;
        // StreamInfo.empty() is compared by reference, so only that very instance counts as no
        // status.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // For example, the title "Station" and the song "Tune" become "Station", two line
                // separators, then "Tune".
                this.trackInfoTitle = item.title + crlf + crlf + streamInfo.getSongTitle();
            }
            // online 0 selects the offline string and any other value the online one; the listener
            // and bitrate lines follow, one per separator.
            this.trackInfoShoutcast = this.getString(streamInfo.online == 0 ? R.string.metadata_status_offline
                    : R.string.metadata_status_online)
                    + crlf + this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                    streamInfo.uniqueListeners)
                    + crlf + this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + crlf + this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + crlf + this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
    }

    /** The lookup is over: nothing is left to cancel. */
    void endTrackInfoLookup() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** A url other than the stream whose status last failed. */
    boolean isNewBadUrl(String url) {
        // A null url never counts as new, so a live item without a url shows at once with no
        // status. For example, with lastBadUrl "u1", "u1" gives false and "u2" gives true.
        return url != null && !url.equals(this.lastBadUrl);
    }

    /** Fills the track info view (dialog 2) from the track info fields; each empty part is hidden. */
    void fillTrackInfoView() {
        // The view exists only once dialog 2 has been created, so calls made before that do
        // nothing.
        if (this.trackInfoView == null) {
            return;
        }
        TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        // A null or empty title still shows a placeholder, because the title row is never hidden.
        title.setText(this.trackInfoTitle == null || this.trackInfoTitle.length() == 0
                ? this.getString(R.string.track_has_no_title) : this.trackInfoTitle);
        this.showPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
        this.showPart(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
        this.showPart(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
        this.showPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
        this.showPart(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
        final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
        // Posted, as scrolling before layout has nothing to move.
        scrollView.post(new Runnable() {
            @Override
            public final void run() {
                // The offset is read when the runnable runs, so a reset made before the post still
                // takes effect.
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    private void showPart(int headingId, int lineId, int textId, String value) {
        // The heading, divider line and text of one part are shown or hidden together; null and ""
        // both hide them.
        boolean shown = value != null && value.length() > 0;
        this.trackInfoView.findViewById(headingId).setVisibility(shown ? View.VISIBLE : View.GONE);
        this.trackInfoView.findViewById(lineId).setVisibility(shown ? View.VISIBLE : View.GONE);
        TextView text = (TextView) this.trackInfoView.findViewById(textId);
        text.setVisibility(shown ? View.VISIBLE : View.GONE);
        text.setText(value);
    }

    /** Runs the lookup for the item of dialog 3 through the station's own helpers. */
    private void lookUpTrackInfo(final AudioItem item) {
        // A null item happens, for example, when dialog 3 is prepared without a saved pendingItem.
        if (item == null) {
            this.mainHandler.post(this.newNoInfoRunnable());
            return;
        }
        if (item.type.isLiveStream()) {
            // A stream whose status lookup failed last time shows at once with no status.
            if (this.isNewBadUrl(item.uri)) {
                MetadataTask2 task = new MetadataTask2(this.newStatusListener(item));
                // The task is stored before it runs, so cancelling dialog 3 can stop it.
                this.pendingTask = task;
                task.execute(item.uri);
            } else {
                this.showTrackInfo(item, StreamInfo.empty());
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(this.newTagsCallback(item));
            this.pendingTask = task;
            // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
            // folder opens the uri as it is.
            String folder = this.playlist != null ? this.playlist.folder : null;
            try {
                task.execute(this.getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
            } catch (IOException e) {
                e.printStackTrace();
                // The task never ran, so the lookup is dropped and the fallback shows the item's
                // own title and description.
                this.endTrackInfoLookup();
                this.mainHandler.post(this.newNoTagsRunnable(item));
            }
        } else {
            // A file outside the assets is read by path; its callback is the same kind of tags
            // callback used for assets.
            StreamInfoTask task = new StreamInfoTask(this.newTagsCallback(item));
            this.pendingTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Each creation inflates a new view and replaces the reference that fillTrackInfoView
            // and the scroll save use.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the lookup, so its result never opens the info dialog.
                    if (pendingTask != null) {
                        // Cancel does work only while a task is pending; once a helper has ended
                        // the lookup, cancelling just closes the dialog.
                        pendingTask.cancel(true);
                        endTrackInfoLookup();
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so each opening of dialog 2 refills it and
        // each opening of dialog 3 starts a fresh lookup.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            this.fillTrackInfoView();
        } else if (dialogId == 3) {
            this.lookUpTrackInfo(this.pendingItem);
        }
    }

    // Playlist

    private Intent managerIntent(String action) {
        // For example, station "Radio242315" and action "LOAD" give PREFIX +
        // "Radio242315.PlaylistManager.action.LOAD", sent explicitly to the manager class.
        return new Intent(PREFIX + this.getStation() + ".PlaylistManager.action." + action, null, this, this.getManagerClass());
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = this.managerIntent("LOAD");
        intent.putExtra(EXTRA + "FILENAME", this.getStation() + "_playlist.json");
        // The max age tells the manager how old a saved playlist may be and still load; a playlist
        // that is not loaded arrives as PLAYLIST_NOT_LOADED.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /** Asks the manager to build the playlist from the arrays, expanding its playlist tracks, and save it. */
    private void expandPlaylist() {
        int[] arrays = this.getTrackArrays();
        Intent intent = this.managerIntent("EXPAND");
        // The manager expands the playlist it holds, so it is handed over before the service starts.
        this.setManagerPlaylist(this.newExpander().build());
        // The resource ids follow the fixed order of getTrackArrays: files, titles, descriptions,
        // types.
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA + "FILENAME", this.getStation() + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR with status
        // ERROR_EXPANDING arrives.
        this.showRefreshProgress(true);
    }

    /** The refresh item shows progress while expanding; before the menu exists, the request waits. */
    private void showRefreshProgress(boolean shown) {
        // Progress is held as pending only when it is asked for while there is no menu item yet;
        // any call made once the item exists clears it.
        this.progressPending = shown && this.refreshItem == null;
        if (this.refreshItem != null && shown) {
            this.refreshItem.expandActionView();
        } else if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // substring(5) drops the "Radio" of the name, so "Radio242315" gives
        // "Radio242315/radio_playlist_848985_666623_242315".
        expander.storageName = this.getStation() + "/radio_playlist_848985_666623_" + this.getStation().substring(5);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Each new playlist keeps the current shuffle choice, while repeat always starts OFF.
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = this.getClass().getName();
        return expander;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Takes the playlist the manager holds, keeping the service's current track when it plays the same one. */
    private void adoptManagerPlaylist() {
        Playlist newPlaylist = this.getManagerPlaylist();
        if (newPlaylist == null) {
            return;
        }
        // This is computed against the old playlist before it is replaced; a service with no
        // playlist counts as well, so it receives the new one.
        boolean wasPlaying = this.audioService != null
                && (this.audioService.getPlaylist() == null || this.audioService.getPlaylist().matches(this.playlist));
        newPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        // getShuffleMode still reads the old playlist here, because this.playlist is only replaced
        // on the next line.
        newPlaylist.shuffleMode = this.getShuffleMode();
        this.playlist = newPlaylist;
        if (wasPlaying) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            AudioItem current = this.audioService.getCurrentItem();
            // For example, if the service plays uri "b" and the new list has "b" at index 2, the
            // new list's cursor moves to 2 and takes over the service's state.
            if (servicePlaylist != null && current != null && newPlaylist.indexOfUri(current.uri) != -1) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(current.uri));
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service switches to the new instance, so this screen and the service share one
            // playlist object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
        this.refreshPlaylistView();
        this.syncPlaybackUi();
    }

    private void refreshPlaylistView() {
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created once; later playlists are swapped into the same adapter,
            // which keeps the list's scroll.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.getRowLayout()));
        } else {
            adapter.setPlaylist(this.playlist);
        }
        // The playlist may be the last of the two things autoPlay waits for, so it is tried again
        // here.
        this.autoPlay();
    }

    /**
     * Plays the intent's AutoPlayTrack, or track 0 on a fresh launch, once both the playlist and
     * the service are there, and only if the service is stopped or paused on another playlist.
     */
    private void autoPlay() {
        // This is called from both the service connection and the playlist refresh, and whichever
        // arrives last triggers the play.
        if (this.playlist == null || this.audioService == null || (this.autoPlayTrack < 0 && !this.autoPlayPending)) {
            return;
        }
        // && binds before ||: play if the service is stopped, or if it is paused on another
        // playlist. A service that is playing anything is never interrupted.
        if (this.audioService.isStopped()
                || this.audioService.isPaused() && !this.playlist.matches(this.audioService.getPlaylist())) {
            // With no requested track but a fresh launch, -1 becomes track 0.
            this.playTrack(Math.max(this.autoPlayTrack, 0));
        }
        // Both requests are cleared even when nothing was played, so auto-play is tried at most
        // once per launch.
        this.autoPlayTrack = -1;
        this.autoPlayPending = false;
    }

    // Playback

    /** True when the bound service holds this screen's playlist. */
    private boolean isPlayingPlaylist() {
        // The playlist is compared with whatever the service holds, which may be null.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void sendToService(String action) {
        this.startService(new Intent(action, null, this, AudioService.class));
    }

    private void playTrack(int trackIndex) {
        // An invalid index, no playlist or no service makes the call do nothing.
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex) || this.audioService == null) {
            return;
        }
        // The cursor is set before the service gets the playlist, and the intent also names the
        // index through TRACK_INDEX.
        this.playlist.setCurrentIndex(trackIndex);
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        this.startService(intent);
        this.syncPlaybackUi();
    }

    private void setTrackTitle(String title) {
        TextView view = (TextView) this.findViewById(R.id.track_title);
        if (view != null) {
            view.setText(title);
        }
    }

    private void setTimeText(int position) {
        if (this.currentTimeView != null) {
            // -1 means no position and shows "0:00".
            this.currentTimeView.setText(position != -1 ? TimeFormatter.format(position) : "0:00");
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this screen's playlist; otherwise
        // play is offered.
        boolean showPause = playing && this.isPlayingPlaylist();
        this.findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        this.findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setBlinking(boolean on) {
        if (on) {
            this.blinker.start();
        } else {
            this.blinker.stop();
            // Stopping could leave the time invisible mid-blink, so it is made visible again.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Mirrors the service in the title, time and buttons while it plays this playlist. */
    private void syncPlaybackUi() {
        if (!this.isPlayingPlaylist()) {
            return;
        }
        if (!this.audioService.isStopped()) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
            this.setTimeText(this.audioService.getPosition());
            if (this.audioService.isPlaying()) {
                // Any pending tick is removed first, so repeated syncs keep only one updater chain
                // running.
                this.currentTimeView.removeCallbacks(this.progressUpdater);
                this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            // A stopped service shows "0:00" and leaves the title as it is.
            this.setTimeText(-1);
        }
        this.setBlinking(this.audioService.isPaused());
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /** The controls say the new mode in a toast (message); the menu sets it silently (0). */
    private void setRepeatMode(Playlist.RepeatMode mode, int message) {
        if (this.audioService != null) {
            // The mode goes to the service and to this playlist, which can be separate objects.
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // A message of 0 means no toast, as used by the options menu.
        if (message != 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Sets the mode on this playlist and on the service's, as they may be separate objects. */
    private void setShuffleMode(Playlist.ShuffleMode mode, int message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null && this.audioService.getPlaylist() != null) {
            this.audioService.getPlaylist().shuffleMode = mode;
        }
        if (message != 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null && this.playlist != null) {
                // A playlist whose cursor is -1 starts from track 0.
                this.playTrack(Math.max(this.playlist.getCurrentIndex(), 0));
            }
        } else if (id == R.id.pause || id == R.id.stop) {
            if (this.audioService != null) {
                this.sendToService(id == R.id.pause ? this.audioService.getPauseAction() : this.audioService.getStopAction());
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // While the service plays this list it moves the track; otherwise only the list's
            // cursor moves.
            if (this.isPlayingPlaylist()) {
                // Otherwise the cursor moves without playing, and the list is redrawn to show the
                // new current row.
                this.sendToService(id == R.id.prev ? this.audioService.getPreviousAction() : this.audioService.getNextAction());
            } else if (this.playlist != null) {
                if (id == R.id.prev) {
                    this.playlist.previous();
                } else {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                }
                this.recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // With no playlist there is nothing to move, so the user is told.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, R.string.audio_shuffle_is_on);
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, then one track, then all tracks, then OFF again.
            Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            if (mode == Playlist.RepeatMode.OFF) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
            } else {
                this.setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Rows no longer bound report -1.
        if (position >= 0) {
            this.playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid or stale position adds no entries, so no menu opens.
        AudioItem item = this.playlist != null && this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 means track info and group 4 means share; the item id carries the row, which
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /** Group 6 is track info, group 4 share; the item id is the row. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int row = menuItem.getItemId();
        AudioItem item = this.playlist != null && this.playlist.isValidIndex(row) ? this.playlist.getItem(row) : null;
        // && binds before ||: any other group, or a row that is no longer valid, goes to the
        // superclass.
        if (item == null || menuItem.getGroupId() != 6 && menuItem.getGroupId() != 4) {
            return super.onContextItemSelected(menuItem);
        }
        if (menuItem.getGroupId() == 6) {
            // The progress dialog starts the lookup for the pending item (onPrepareDialog).
            this.pendingItem = item;
            this.showDialog(3);
        } else {
            // A shared track always gets the "listening to" wording from buildShareText.
            this.share(this.buildShareText(item));
        }
        return true;
    }

    /** "Listening to" the item's title (with its artist, album and year when known) and a remote item's uri. */
    private String buildShareText(AudioItem item) {
        // An item with no title falls back to its uri.
        String text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        String tags = "";
        for (String tag : new String[] {item.artist, item.album, item.year}) {
            if (tag != null && tag.length() > 0) {
                // For example, artist "A", an empty album and year "2001" give "A, 2001", and the
                // text becomes "Song (A, 2001)".
                tags = tags.length() > 0 ? tags + ", " + tag : tag;
            }
        }
        if (tags.length() > 0) {
            text = text + " (" + tags + ")";
        }
        // The uri is added only for remote items, and not when the text already is the uri.
        if (item.isRemote() && !text.equals(item.uri)) {
            text = text + " " + item.uri;
        }
        return this.getString(R.string.listening_to, text);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The send intent starts directly, without a chooser.
        this.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Refreshing re-expands the playlist, so only expandable playlists offer it.
        if (this.playlistExpandable) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // This replays progress asked for before the menu existed, such as an expansion
            // already running at launch.
            this.showRefreshProgress(this.progressPending);
        } else {
            // A fixed playlist has nothing to re-expand, so Refresh is removed.
            menu.removeItem(R.id.refresh);
        }
        // The superclass builds the rest of the menu from the same inflater.
        return super.onCreateOptionsMenu(this.getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // As on every station screen, this only says there is no current track to go to.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            this.expandPlaylist();
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            this.setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE
                    : Playlist.ShuffleMode.SEQUENTIAL, 0);
        } else if (id == R.id.repeat_mode_single) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
        } else if (id == R.id.repeat_mode_all) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
        } else if (id == R.id.repeat_mode_off) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, 0);
        } else if (id == R.id.share) {
            // What the service plays, else this playlist's current track, else the app.
            String text = "";
            // A running service wins; a stopped one falls back to this playlist's current item.
            if (this.audioService != null && !this.audioService.isStopped()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                // The placeholder string for no track is not shared as a title.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = this.audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    // For example, now-playing "Tune" on a remote item with uri "u" gives the
                    // "listening to Tune" text, a space, then "u".
                    text = (text.length() > 0 ? text + " " : text) + current.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentItem() != null) {
                text = this.buildShareText(this.playlist.getCurrentItem());
            }
            // With nothing found, the share names the app through its label.
            this.share(text.length() > 0 ? text
                    : this.getString(R.string.listening_to, ThemeColors.nameFor(this, ThemeColors.appLabelRes(this))));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Screen

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared helper decides whether the parent is reachable under the name "material".
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(this.getTitleRes());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(this.getTitleRes());
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        controlsStub.setLayoutResource(R.layout.radio_controls);
        // The controls must be inflated before the play, pause, stop and time views can be found.
        controlsStub.inflate();
        // prev, next and the indicators reach onClick through the layout.
        this.findViewById(R.id.play).setOnClickListener(this);
        this.findViewById(R.id.pause).setOnClickListener(this);
        this.findViewById(R.id.stop).setOnClickListener(this);
        this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows have a fixed size, so RecyclerView can skip relayout when the items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // lastBadUrl is saved and restored under the key "LastBadHtml".
            this.lastBadUrl = savedInstanceState.getString("LastBadHtml");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset defaults to 0 when it was not saved because dialog 2 was not
            // showing.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        Intent intent = this.getIntent();
        // -1 means no track was asked for.
        this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        // Auto-play only on a fresh launch that did not come from the notification.
        this.autoPlayPending = savedInstanceState == null && !intent.getBooleanExtra("fromNotification", false);
        int[] arrays = this.getTrackArrays();
        // The types array (index 3) and the files array (index 0) decide whether any track is a
        // playlist to expand.
        this.playlistExpandable = Playlist.needsExpansion(this, arrays[3], arrays[0]);
        PlaylistStatus status = this.getManagerStatus();
        // While the manager loads or expands, its broadcast brings the playlist.
        this.progressPending = status == PlaylistStatus.EXPANDING;
        if (status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING) {
            if (this.playlistExpandable) {
                // A saved expansion is used for 24 hours; the manager expands again when there is none.
                this.loadPlaylist(86400000L);
            } else {
                // A fixed playlist is built from the arrays on the spot, with no manager request.
                this.playlist = this.newExpander().withResources(this, arrays[0], arrays[1], arrays[2], arrays[3]).build();
                this.refreshPlaylistView();
            }
        }

        // 3 is STREAM_MUSIC.
        this.setVolumeControlStream(3);
        // The ad is loaded here and again in onDelayedAdLoad.
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when a lookup is pending; a null item leaves the key absent.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBadHtml", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // The live offset is taken only while dialog 2 is showing, which is the only time the
            // view holds a meaningful scroll.
            outState.putInt("TrackInfoScrollY", this.trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The bind carries the START action and player type 3; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            // The cache service is bound without an action; its connection starts the prefetch.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop nulls the receivers, so each onStart registers fresh ones and none is registered
        // twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
            filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
            filter.addAction(PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            // For example, "Radio242315" listens for PREFIX +
            // "Radio242315.PlaylistManager.broadcast.PLAYLIST_LOADED" and the other three actions.
            String prefix = PREFIX + this.getStation() + ".PlaylistManager.broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addAction(prefix + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
        // Broadcasts missed while the screen was stopped are caught up by syncing with the
        // service, if it is already bound.
        this.syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both flags are checked, so a bind still waiting to connect is also released.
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
        // The receivers are unregistered on every stop and created again on start.
        this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
        this.audioServiceReceiver = null;
        this.broadcastManager.unregisterReceiver(this.playlistReceiver);
        this.playlistReceiver = null;
    }

    @Override
    protected void onDestroy() {
        // An unfinished lookup does not outlive the screen.
        if (this.pendingTask != null) {
            // The task is cancelled before endTrackInfoLookup drops the reference to it.
            this.pendingTask.cancel(true);
        }
        this.endTrackInfoLookup();
        this.blinker.stop();
        // Clearing the service makes any late callback skip playback work.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int clr, int themeMode) {
        // -1 means no swatch: the controls keep their colour.
        if (clr != -1) {
            // A swatch colour paints the controls' background.
            this.findViewById(R.id.music_controls).setBackgroundColor(clr);
        }
    }

    /**
     * This inner receiver works on the screen's own fields and views, so it runs only between
     * onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another screen's playback does not drive these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant, as valueOf
                // throws on any other value.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(intent.getStringExtra(PREFIX + "extra.STATE"));
                // Stop resets the time, title, blinking and buttons directly, because
                // syncPlaybackUi leaves the title as it is for a stopped service.
                if (state == AudioService.PlaybackState.Stopped) {
                    setTimeText(-1);
                    setTrackTitle(getString(R.string.no_track));
                    setBlinking(false);
                    updatePlayPauseButtons(false);
                } else {
                    syncPlaybackUi();
                }
                // Each row shows whether it plays.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                // A missing position shows 0.
                setTimeText(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
            } else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String nowPlaying = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the placeholder for no track.
                setTrackTitle(nowPlaying == null || nowPlaying.length() == 0 ? getString(R.string.no_track) : nowPlaying);
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors replace the title only when they carry a message.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only this station's prefix, so matching the end of the action is
            // enough.
            String action = intent.getAction();
            // A playlist not loaded (none saved, or too old) is expanded again from the arrays.
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.endsWith(".ERROR")) {
                // Only a failed expansion ends the refresh progress.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                    showRefreshProgress(false);
                }
            } else {
                // LOADED and EXPANDED both adopt the manager's playlist; only EXPANDED also ends
                // the refresh progress.
                if (action.endsWith(".PLAYLIST_EXPANDED")) {
                    showRefreshProgress(false);
                }
                adoptManagerPlaylist();
            }
        }
    }
}
