/*
 * Runs a radio playlist screen that shows tracks in a RecyclerView and drives a bound AudioService
 * through start-service intents for play, pause, stop, next and previous. onStart binds the player
 * and cache services and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so the service and receiver fields are live only between those two calls.
 * Player broadcasts update the title, elapsed time, seek bar and play/pause buttons.
 * Playlist-manager broadcasts swap in a loaded or expanded playlist and pass it on to the service.
 * After the cache service connects, a background task reconciles each track's cache entry, and the
 * menu handlers route to ringtone setting, sharing, a track-info dialog and cache downloads,
 * keeping permission requests in two pending fields until a result comes back.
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
 * The activity is the click listener for the player buttons and the adapter's row-click and
 * context-menu listener. The adapter receives it through the PlaylistAdapter constructor in
 * updatePlaylistView.
 */
public class Radio242317 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Handles player broadcasts registered in onStart. Each broadcast is ignored unless the
     * service's playlist matches this activity's playlist, so playback started from another
     * playlist does not change this screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before any action is read, so every action, including ERROR, is dropped
            // while the service plays another playlist or is not bound yet.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not the exact name of a
                // PlaybackState constant. A sender must put the constant's name() here.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared. The title comes from the service, the pause
                    // button is shown, the pause blinking is stopped with the time made visible
                    // again, and the progress is reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The position of the default label does not matter to a Java switch: it is
                    // only taken for states with no case of their own.
                    default:
                        break;

                    // refreshPlayerUi restarts the once-a-second progressUpdater while the service
                    // reports playing. The blinker is stopped so that the time does not stay
                    // hidden after a resume from pause.
                    case Playing:
                        refreshPlayerUi();
                        updateControlButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinker, which toggles the time
                    // view between visible and invisible until playback resumes or stops.
                    case Paused:
                        updateControlButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    // onStop sets seekBar to null, so it is looked up again here before it is
                    // reset to 0.
                    case Stopped:
                        if (Radio242317.this.seekBar == null)
                            Radio242317.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (Radio242317.this.seekBar != null)
                            Radio242317.this.seekBar.setProgress(0);
                        Radio242317.this.setCurrentTimeText("0:00");
                        Radio242317.this.updateControlButtons(false);
                        if (Radio242317.this.progressBlinker != null && Radio242317.this.currentTimeView != null) {
                            Radio242317.this.progressBlinker.stop();
                            Radio242317.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already reads the no_track
                        // string, which is left in place. A null statusText is also left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Every state change redraws all rows, so per-row indicators that depend on the
                // player state follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION extra drives the seek bar and the time text. Without a
                // seek bar only the text is updated, and a missing extra reads as 0.
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                    return;
                }
                int i = intent.getIntExtra("com.mivorio.dev666623.app848985.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(i));
                return;
            }
            if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A non-empty text is blanked
                // instead when the service is stopped and the current title is something other
                // than no_track, so a late text does not reappear on a stopped player.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action passes this test; TRACK_CHANGED and any other action end here
            // with no effect. A null message leaves the current title unchanged.
            if (!"com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Walks every playlist item on a background thread and brings each tracked cache entry into
     * line with the files on disk, the cache setting and the player state. It returns a Boolean
     * telling onPostExecute whether any entry changed, and isCancelled is checked before each item
     * so onStop can end the loop early.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute. doInBackground reads the playlist, services and
         * file checks through it.
         */
        Radio242317 activity;

        /**
         * Two passes: when a player is bound, entries are also matched against the service's
         * current item and play state; without one, only the disk and availability check runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Both a playlist and a bound cache service are needed; otherwise nothing is checked
            // and the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    // matches() says whether the player is working on this same playlist. When it
                    // is not, AudioItem.empty() is used as the current item, so isSameAs is
                    // evaluated against that empty item.
                    boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked available is turned unavailable when caching is
                                // off or its file is gone. For example, with caching on and the
                                // cached file deleted, setAvailable(uri, false) runs and changed
                                // becomes true.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto-download on, QUEUED entries for downloadable, non-live
                                // items are started. A PLAYING or STREAMING mark on anything other
                                // than the player's current item of this playlist is reset to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // skips it without setting changed.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player bound: only the availability check runs. continue skips the
                    // changed flag for entries that are already correct and for entries neither
                    // available nor DOWNLOADED.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
            // The Boolean is boxed because AsyncTask is used raw with Object types here;
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one entry changed,
         * so an unchanged cache causes no redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist-manager broadcasts. LOADED and EXPANDED swap in the manager's playlist,
     * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = false;
            if ("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed while playlist still holds the old list, so it asks whether the service
                // was using the old list or had none. Only then is the service moved to the new
                // one.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    serviceUsesPlaylist = true;
                // Repeat is always reset to OFF on load. getShuffleMode runs before playlist is
                // replaced, so the old list's shuffle mode carries over to the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio242317_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first, then the adapter gets the new
                    // list, then the list is written back through savePlaylist, which puts it into
                    // the manager's shared slot before the SAVE service starts.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // After a reload while paused, the blinker is restarted so the paused time
                    // keeps flashing.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so the list is rebuilt from resources through the
            // manager's EXPAND action.
            if ("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as for LOADED, but without savePlaylist, because expandPlaylist already
            // asks the manager to save after expanding. The spinner is stopped even when no
            // playlist came back.
            if ("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    serviceUsesPlaylist = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio242317_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action passes this test. ERROR_EXPANDING stops the spinner; saving,
            // loading and other statuses have no effect. valueOf throws on a status name that is
            // not a PlaylistStatus constant.
            if (!"com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the request code and list position, then makes sure WRITE_EXTERNAL_STORAGE is
     * granted. If it is already granted the action runs now; if not, the runtime request's answer
     * comes back to onRequestPermissionsResult with the same request code.
     */
    private void applyMediaAction(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionAction = position;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android asks for a rationale, a confirm dialog explains it first. Only its OK
            // button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                        // showConfirmDialog gives both buttons this one listener, so which is what
                        // tells them apart.
                        switch (which) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                return;
                            case -1:
                                // The request code is read from the field, not the parameter, so
                                // the code stored when the dialog opened is the one the permission
                                // result is matched on.
                                ActivityCompat.requestPermissions(Radio242317.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4. For example, an alarm
        // request with code 3 on row 5 calls setMediaAs(5, 4), and getRingtoneTypeName names type
        // 4 alarm_sound.
        switch (requestCode) {
            case 1:
                setMediaAs(position, 1);
                break;
            case 2:
                setMediaAs(position, 2);
                break;
            case 3:
                setMediaAs(position, 4);
                break;
            default:
                break;
        }
        // Cleared once the action has run, so a later onActivityResult with request code 50 finds
        // no pending work and does not repeat it.
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable
     * item adds a space and its uri. With no title, only the uri is used. A non-empty result is
     * passed through the listening_to string; an empty one gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the details that exist are joined, each after a comma. Title "Song" with
                // only album "B" gives "Song (B)"; with no artist, album or year the title stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        // An item that is null, or that has neither title nor uri, yields "". Share callers then
        // fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An empty playlist
     * built with this screen's storage name, modes and owner class is put into the manager's
     * shared slot before the service starts. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio242317_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageName = "Radio242317/radio_playlist_848985_666623_242317";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // getShuffleMode reads the current playlist, so the rebuilt list starts with the shuffle
        // setting already in use; repeat always starts OFF.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerName = getClass().getName();
        Radio242317_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Only resource array ids are sent: files, titles, descriptions and track types. They must
        // stay parallel, index for index, like the ones onCreate passes to withResources.
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242317_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242317_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242317_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242317_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242317_playlist.json");
        // With this flag set, PlaylistManagerReceiver does not call savePlaylist after
        // PLAYLIST_EXPANDED.
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242317_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static ActivityHelper shared by every instance of this class, passing the
     * "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettingsAndAct. On
     * return the permission is checked again. If granted and an action is pending,
     * applyMediaAction retries it and may still ask for storage permission. Otherwise both pending
     * fields are cleared. super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                    applyMediaAction(pendingPermissionRequest, pendingPermissionAction);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id. Play, pause and stop need a bound service and do nothing
        // without one; previous and next also work on the local list when the service is busy
        // elsewhere.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the PLAY intent, so the service plays
                // this list even if it was on another one. The track index is the playlist's
                // current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        }
        // When the service plays this list, it moves to the previous track itself. Otherwise only
        // the local cursor moves and the rows are redrawn, with no playback. With no playlist, an
        // error toast is shown.
        if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // AdvanceMode.MANUAL is passed to advance so the move is treated as a user step.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. Each
            // change shows a toast and is stored in preferences.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the mode reads
            // as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The item id carries the playlist position and the group id selects the action, matching the
     * groups added in onCreateItemContextMenu. Group 6 opens track info; the other groups run
     * through the switch. Every path that does not reach super returns true, including disabled
     * features.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track-info entry and is handled after the switch.
            if (groupId != 6) {
                Intent intent = null;
                menuSwitch:
                switch (groupId) {
                    case 1:
                        // Ringtone, notification and alarm entries first need the feature flag,
                        // then the write-settings permission. Without that permission the settings
                        // screen is opened and the action resumes from onActivityResult.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                applyMediaAction(1, itemId);
                                return true;
                            }
                            requestWriteSettingsAndAct(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                applyMediaAction(2, itemId);
                                return true;
                            }
                            requestWriteSettingsAndAct(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                applyMediaAction(3, itemId);
                                return true;
                            }
                            requestWriteSettingsAndAct(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildNowPlayingText(selected);
                                    // When the item yields no text, the share falls back to
                                    // listening_to with the app name, the same fallback the
                                    // options-menu share uses.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    default:
                        switch (groupId) {
                            // Download-then-play. A PLAY intent for AudioService carries the track
                            // index, playlist id, the manager's action prefix, the title and a
                            // pending LOAD intent for the saved playlist, so the service can
                            // rebuild the list. It is wrapped in a PendingIntent and handed to the
                            // cache download with autoplay set.
                            case 11:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        int requestCode = IdGenerator.nextId();
                                        Playlist currentPlaylist = playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio242317_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio242317_PlaylistManager.createLoadIntent(this,
                                                "Radio242317_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator.nextId(). With flags 0, a matching
                                        // PendingIntent that already exists is returned with its
                                        // old extras, so a shared code could replay an earlier
                                        // track index.
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service takes the download directly.
                                            // Otherwise a DOWNLOAD intent with FROM_URI, AUTOPLAY
                                            // and the pending play intent starts the cache service
                                            // instead.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Without a PendingIntent nothing is downloaded, and an
                                        // error toast is shown.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Download only: the same two routes as above, with autoplay false and
                            // no play intent. Live streams and non-downloadable items fall through
                            // and are ignored.
                            case 12:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Cancelling works only through a bound cache service; there is no
                            // intent route for it.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Both groups select and play the row. The inner break then leads to
                            // the analytics calls and returns true.
                            case 14:
                            case 15:
                                loadMedia(itemId);
                                break;
                            // Pause applies only when this row is the service's current track of
                            // the same playlist. Auto-play is turned off first.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            // Resetting progress: on the service's current track, playback is also
                            // stopped. On any other row only the cached progress is set back to 0,
                            // which needs a bound cache service.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean handled = false;
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                        }
                                        handled = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                        handled = true;
                                    }
                                    if (handled) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuSwitch;
                            // Deleting a cached file goes through the bound cache service when
                            // there is one, otherwise through a DELETE intent carrying the uri.
                            case 19:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    gettingTrackInfo = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart, which registers all receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio242317_activity_title);
        // The controls stub takes the radio_controls layout. setInflatedId(-1), View.NO_ID, leaves
        // the inflated root with its own id, which onToolbarSwatchReady looks up as
        // music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        // Buttons are looked up only when still null and then get this activity as click listener.
        // updateControlButtons uses the same lazy lookup.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // setHasFixedSize tells RecyclerView that content changes never change its own size, so
        // notifyDataSetChanged does not force a relayout of the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app label id as not yet resolved.
        if (appLabelId == -1)
            appLabelId = ThemeColors.appLabelRes(this);
        boolean restoringTrackInfo;
        // Restores the state written by onSaveInstanceState under the same keys. A saved
        // gettingTrackInfo means a track-info fetch was running, so it also counts as restoring
        // track info.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved status text is put back into the title view at once, before any service
            // connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 means no track was requested. A value of 0 or more is played once when the
            // service and playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of the first track happens only on a fresh launch that did not come from the
        // notification.
        autoPlayOnStart = bundle == null && !fromNotification;
        // When the manager is idle, expandable track types load the saved JSON with a maximum age
        // of 86,400,000 ms, which is 24 hours. A max age of 0 is used while the track-info dialog
        // is open or being restored. Plain resource lists are built in place.
        if (!Radio242317_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242317_track_types,
                    R.array.Radio242317_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageName = "Radio242317/radio_playlist_848985_666623_242317";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Radio242317_track_files,
                        R.array.Radio242317_track_titles,
                        R.array.Radio242317_track_descriptions,
                        R.array.Radio242317_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistView();
            }
        } else {
            // The manager is still busy from an earlier instance, so the flags are recomputed only
            // on a fresh start; after recreation the restored values stand.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this, R.array.Radio242317_track_types,
                        R.array.Radio242317_track_files);
            }
            // The manager is still expanding from an earlier instance, so the spinner
            // is shown again.
            if (Radio242317_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // -1 makes applyThemeColor take the primary color of the toolbar theme;
        // onToolbarSwatchReady later passes a real color.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track-info dialog; its inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate
     * progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not open the dialog again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes
                        // dialog 3, so the next showDialog(3) builds a new one and onPrepareDialog
                        // starts a new fetch. With no running task the dialog just closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an action-bar icon (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh
     * item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Keeping refreshMenuItem lets startRefreshAnimation expand it. An animation asked for
            // before the menu existed was flagged in startProgressWhenActionReady and starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled so its callback does not post to a destroyed activity. The
        // blinker is stopped so it does not keep toggling the time view.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (progressBlinker != null)
            progressBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // No current-track lookup takes place here: this item only shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild, so updatePlaylistView scrolls
                // back to it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist. Without one the item is not handled here and goes
                // on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // While the service is not stopped, the text comes from its now-playing text, with
                // the current item's uri appended after a space when it is shareable. For example,
                // "Tune" with a shareable uri u gives listening_to("Tune") followed by " u". The
                // no_track text is never shared.
                if (audioService != null && !audioService.isStopped()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the scroll position, player state and current index on every pause.
     * configurationChanging goes back to false here after onRetainCustomNonConfigurationInstance
     * set it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each field is filled only while the dialog is meant to show. Empty fields hide their
            // heading, rule and text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout.
                        // trackInfoScrollY holds the restored position after recreation and 0
                        // after a new fetch.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Starts the fetch for the item chosen in the context menu. currentTask keeps the
            // running task so the dialog's cancel and onDestroy can cancel it.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams use MetadataTask2 unless the uri equals lastBadUrl. In that case no
                // request is made and the dialog opens with StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        gettingTrackInfo = item;
                        MetadataTask2 shoutcastTask = new MetadataTask2(new Radio242317$15(this, item));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                gettingTrackInfo = item;
                InfoCallback trackInfoListener = new Radio242317$16(this, item);
                // Assets are opened from the APK through an AssetFileDescriptor; all other items
                // go to StreamInfoTask with their uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder "radio" and uri "a.mp3" give "radio/a.mp3". A null or empty
                        // folder leaves the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Radio242317$17(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(trackInfoListener);
                currentTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is dismissed in a post, after the current
            // show has finished, and the failure is shown.
            if (handler != null) {
                handler.post(new Radio242317$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from applyMediaAction and map to ringtone types 1, 2 and 4, as
     * there. 0 in grantResults is PERMISSION_GRANTED. An empty result array, which a cancelled
     * request gives, runs nothing. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setMediaAs(pendingPermissionAction, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setMediaAs(pendingPermissionAction, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setMediaAs(pendingPermissionAction, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Only expandable playlists are checked again on restart. EXPANDED status triggers a new
     * expansion; SAVED reloads the JSON if it is no older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio242317_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration-change recreation; onPause sets it back to false.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved so a recreated activity treats a running fetch as track info
        // being restored.
        if (gettingTrackInfo != null)
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read and stored only while it is open. Otherwise no offset
        // is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from PodcastPreferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // The requested flag stops a second bind while the first connection is still pending. Flag
        // 1 is BIND_AUTO_CREATE, so binding creates the service if needed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev666623.app848985.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }
        if (!audioCacheBound) {
            // The boolean that bindService returns is kept so onStop unbinds even if the
            // connection never completed.
            audioCacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }
        // Receivers are created only when null. onStop unregisters them and sets them back to
        // null, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Updates title, time and buttons from the service when one is already bound and playing
        // this list; otherwise playerConnection does it on connect.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, so this save
        // does not overlap the manager's own write.
        if (playlistExpandable && !Radio242317_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The cache task is cancelled before unbinding, so its loop stops at the next item instead
        // of using a service that is no longer bound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
        // Stops the once-a-second time updates queued on the time view.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        // Setting the cached views to null makes refreshPlayerUi rewrite the title and the
        // receivers look the seek bar up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the controls bar unchanged. The text color goes to
     * applyThemeColor, where -1 likewise means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        loadMedia(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries use the row position as item id and the group ids that onContextItemSelected
     * dispatches on: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. Track info needs
     * a non-null item; ringtone also needs isGsmPhone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isGsmPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True whenever the bound service's playlist matches this one, whatever the playback state,
     * including stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved JSON with the given maximum age. PlaylistManagerReceiver
     * takes the answer, and PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.action.LOAD", null,
                this, Radio242317_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242317_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Entry point for the fetch callbacks. Task state is cleared at once, and the dialog switch
     * runs on the main handler: progress dialog 3 is removed, the fields are filled, the scroll is
     * reset, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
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

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String details;
        // StreamInfo.empty() is compared by identity, so only that exact instance takes the plain
        // branch. Title "Station" with song "Tune" gives "Station", two line separators, then
        // "Tune". The details list status, listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            details = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        // Artist, album and year are always blanked, so onPrepareDialog hides those rows; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to this playlist and to the service's, which may be a different object,
     * then stores its name under PLAYLIST_MODE. commit writes synchronously. A null or empty
     * message, as from the options menu, gives no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setShuffleMode: the service gets the mode through setRepeatMode, and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is given to OK and Cancel, so the listener must branch on which.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service is on this playlist; in
     * every other case the play button is shown. The stop button is not touched.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // The stored path is resolved through the cache service before the file check. A null or
        // empty path, or no bound cache service, counts as not available.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private boolean isNewUrl(String uri) {
        // False for a null uri or for one equal to lastBadUrl, so a stream whose uri equals
        // lastBadUrl skips the metadata request.
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this package.
     * Request code 50 brings the result back to onActivityResult, which resumes the action.
     */
    private void requestWriteSettingsAndAct(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionAction = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist loaded) {
        // The service's playlist is compared with equals against the playlist field, which both
        // callers have already set to loaded. When the two differ but match, the service's current
        // track is located in the loaded list. If the service's index still points at its current
        // item that index is kept; otherwise the item is searched for first by identity and then
        // by uri. For example, with current item at 5 in loaded, index 5 is selected.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A differing service playlist that does not match loaded means the service is on
                // another list, so it keeps that list and nothing is handed over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(loaded))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                                index = loaded.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The loaded list takes the service's playback state, so savePlaylistState records
                // the right playerState.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast instance is created and reused, with only its text changed on each call. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int color) {
        // With -1 the toolbar theme's primary color is used. If the attribute does not resolve,
        // controlsColor keeps its earlier value.
        if (color == -1) {
            int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                color = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, style));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }
        // The secondary color falls back to controlsColor and is tinted only when the toolbar
        // theme attribute resolves.
        controlsSecondaryColor = controlsColor;
        int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (style != 0)
            controlsSecondaryColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, style), controlsColor);
        // The same color tints the play, pause and stop icons and colors the title and time text.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(controlsColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(controlsColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks that external storage is "mounted" (Environment.MEDIA_MOUNTED), rejects live streams,
     * and rejects type 1 (ringtone) when isGsmPhone is false. It then sends the item, the playlist
     * folder and the type to SetRingtoneService. Each refusal shows its own toast.
     */
    private void setMediaAs(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up only once and cached; progressUpdater and the blinker reuse the
     * cached reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The cursor moves even without a service. Playback starts only when the adapter has an item
     * at the position and a service is bound, with auto-play off and this playlist handed over
     * first.
     */
    private void loadMedia(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi fetch the now-playing text
            // again for the new track.
            trackTitleView = null;
            // When the service is not bound yet, binding is requested with the same play intent
            // and the UI refresh is left to playerConnection.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setTrackTitle(String text) {
        // Kept in statusText so onSaveInstanceState stores it and the Stopped and
        // NOW_PLAYING_TEXT_CHANGED branches can compare against it.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Type 4 names the alarm, 1 the ringtone and 2 the notification sound. Any other value
        // throws IllegalArgumentException, for example 3, which callers convert to 4 before
        // getting here.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String eventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void updatePlaylistView() {
        if (recyclerView == null)
            return;
        // The adapter is created once; later calls only swap its playlist, so scroll position and
        // row views survive a reload.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242317));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls to the first fully visible row that savePlaylistState stored in this activity's
        // preferences, or to 0 if nothing was stored.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play runs only once a service is bound. An explicit track from the intent wins and
        // is used once; otherwise the first track plays once on a fresh launch. Without a service
        // the flags are left for playerConnection to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A paused track of this same list is
                // not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    loadMedia(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Returns before autoPlayOnStart is cleared, so a later call can still auto-play
                // the first track.
                if (!autoPlayOnStart)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    loadMedia(0);
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist's mode comes first, then the service's, then SEQUENTIAL. No stored
        // preference is read here, although setShuffleMode writes one.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current index are stored only when a playlist exists;
                    // listIndex is always written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // API 23 and above need the WRITE_SETTINGS grant checked at runtime; earlier levels always
        // count as allowed.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Counts as a phone when there is no TelephonyManager or the phone type is anything other
        // than 0, PHONE_TYPE_NONE. So every radio type, not only GSM, returns true.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshAnimation() {
        boolean pending;
        // If the menu item does not exist yet, the request is recorded in
        // startProgressWhenActionReady and onCreateOptionsMenu starts the animation once the menu
        // is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenActionReady = false;
    }

    private void refreshPlayerUi() {
        // Does nothing unless the service is bound and on this playlist. A position of -1 shows
        // 0:00. The time updater is removed before it is posted again, so only one once-a-second
        // chain runs.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (!audioService.isStopped()) {
                // The title is fetched only when the cached view is null, which onStop and
                // loadMedia arrange.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev666623.app848985.Radio242317.PlaylistManager.action.SAVE", null,
                this, Radio242317_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242317_playlist.json");
        // The manager service reads the list to save from its shared slot, so the slot is filled
        // before the SAVE intent starts.
        Radio242317_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean enabledByDefault = true;
    /**
     * One static helper is shared by every instance and used only for isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    private int controlsBackgroundColor;
    protected String statusText;
    protected AudioService audioService;
    protected AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Holds the result of bindService. Together with audioCacheBound it decides whether onStop
     * must unbind.
     */
    private boolean audioCacheBinding;
    protected AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LocalBroadcastManager broadcastManager;
    protected CacheSyncTask cacheSyncTask;
    protected View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and it is saved across recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask currentTask;
    /**
     * Uri that isNewUrl compares against; only onCreate assigns it, from the saved state.
     */
    volatile String lastBadUrl;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
     * consumes it.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    protected Playlist playlist;
    private CacheHelper cacheHelper;
    protected SeekBar seekBar;
    protected TextView currentTimeView;
    protected TextView trackTitleView;
    protected ImageButton playButton;
    protected ImageButton pauseButton;
    protected ImageButton stopButton;
    /**
     * -1 means not resolved yet. onCreate fills it from ThemeColors.
     */
    int appLabelId = -1;
    /**
     * Request code of the action waiting for a permission, or -1 when nothing is waiting; it is
     * paired with pendingPermissionAction.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position for the waiting action, or -1. onActivityResult retries the action only
     * when both pending fields are set.
     */
    private int pendingPermissionAction = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int controlsColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    private boolean timeBlinkOn = false;
    /**
     * Created when the activity object is built, so it posts to the thread that builds it. The
     * fetch callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track from the AutoPlayTrack intent extra, or -1. It is reset to -1 after its single use.
     */
    private int autoPlayTrack = -1;
    /**
     * Connects the player service. The service's playlist object is adopted when it is non-empty
     * and matches this one, so both sides share one instance; a service with no or an empty
     * playlist receives this one; a non-empty non-matching list is left alone. Then the pending
     * auto-play, if any, runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Same rule as in updatePlaylistView: play when the service is stopped, or when it
                // is paused on another list.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track takes precedence and clears both auto-play flags, so the first
                // track is not also played.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        loadMedia(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay)
                        loadMedia(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connects the cache service, selects its cache files, and starts a new CacheSyncTask. The
     * activity field is set before execute because doInBackground reads everything through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchCache("Radio242317_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio242317.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioCacheService itself is not cleared here, so code that checks it for null still
            // sees the old reference after a disconnect.
            audioCacheBound = false;
            cacheHelper = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    protected BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // INVISIBLE, so the time text keeps its space while blinking.
                if (timeBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping after each run alternates the time view between visible and invisible.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and time once a second while the service plays. It posts itself on the
     * seek bar when there is one, otherwise on the time view. The chain ends as soon as isPlaying
     * is false.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00; the seek bar still receives the raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio242317.this.progressUpdater, 1000L);
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(Radio242317.this.progressUpdater, 1000L);
            }
        }
    };
}
